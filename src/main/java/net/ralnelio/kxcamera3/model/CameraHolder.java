/*
 * Process-wide lazy singleton that lists the device's cameras once, notes the first back-facing
 * and first front-facing id, and holds at most one open Camera with its Parameters. openCamera
 * reuses the open device when the id matches and reapplies the cached Parameters. A different id
 * releases the old device first. release() closes the device and resets the id to -1, so
 * getCurrentCameraId reports -1 whenever nothing is held.
 */
package net.ralnelio.kxcamera3.model;

import android.hardware.Camera;

public class CameraHolder {

	private static CameraHolder sHolder;

	private Camera mCameraDevice;

	private int mCameraId = -1;

	private int mBackCameraId = -1;

	private int mFrontCameraId = -1;

	private final int mNumberOfCameras;

	private final Camera.CameraInfo[] mInfo;

	private boolean mCameraOpened;

	private Camera.Parameters mParameters;

	private CameraHolder() {
		mNumberOfCameras = Camera.getNumberOfCameras();
		mInfo = new Camera.CameraInfo[mNumberOfCameras];
		for (int i = 0; i < mNumberOfCameras; i++) {
			mInfo[i] = new Camera.CameraInfo();
			Camera.getCameraInfo(i, mInfo[i]);
		}
		// The first camera of each facing wins; an id stays -1 if no camera faces that way.
		for (int i = 0; i < mNumberOfCameras; i++) {
			if (mBackCameraId == -1 && mInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mBackCameraId = i;
			} else if (mFrontCameraId == -1 && mInfo[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mFrontCameraId = i;
			}
		}
	}

	public synchronized static CameraHolder instance() {
		if (sHolder == null) {
			sHolder = new CameraHolder();
		}
		return sHolder;
	}

	public int getNumberOfCameras() {
		return mNumberOfCameras;
	}

	/**
	 * Returns the internal array itself, so changes a caller makes to it are seen by every user of
	 * the holder.
	 */
	public Camera.CameraInfo[] getCameraInfo() {
		return mInfo;
	}

	public int getBackCameraId() {
		return mBackCameraId;
	}

	public int getFrontCameraId() {
		return mFrontCameraId;
	}

	public int getCurrentCameraId() {
		return mCameraId;
	}

	public synchronized Camera openCamera(int cameraId) {
		// Only one device is held, so switching ids releases the old one before opening the new
		// one.
		if (mCameraDevice != null && mCameraId != cameraId) {
			mCameraDevice.release();
			mCameraDevice = null;
			mCameraId = -1;
		}
		if (mCameraDevice == null) {
			mCameraDevice = Camera.open(cameraId);
			if (mCameraDevice != null) {
				mCameraId = cameraId;
				mParameters = mCameraDevice.getParameters();
			} else {
				mCameraId = -1;
				mParameters = null;
			}
		} else {
			// Same id already open: no reopen; the Parameters captured at first open are pushed
			// back to the device.
			mCameraDevice.setParameters(mParameters);
		}
		mCameraOpened = true;
		return mCameraDevice;
	}

	/**
	 * Does nothing when no device is held, so calling it twice is harmless.
	 */
	public synchronized void release() {
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
			mParameters = null;
			mCameraId = -1;
			mCameraOpened = false;
		}
	}
}
