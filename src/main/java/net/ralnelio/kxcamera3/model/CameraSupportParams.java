/*
 * Serializable record of what one camera supports: flash, color effect, white balance, scene,
 * focus and ISO modes; preview, picture and thumbnail sizes; picture formats; zoom ratios and
 * maximum; the exposure compensation range and step; and whether the camera faces front. Most list
 * setters copy the given items into a list this object owns and reuses, so later changes to the
 * source list don't show here, and a null argument leaves an empty list. ISO and zoom ratios are
 * the exception: their setters keep the caller's list itself. clear() empties every list in place
 * and resets the front flag, leaving the exposure and maximum-zoom numbers as they were.
 */
package net.ralnelio.kxcamera3.model;

import android.hardware.Camera;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CameraSupportParams implements Serializable {
	private static final long serialVersionUID = -8611158653756452575L;

	private List<String> mSupportedFlashModes;
	
	private List<String> mSupportedColorEffects;
	
	private List<String> mSupportedWhiteBalance;
	
	private List<String> mSupportedSceneModes;
	
	private List<String> mSupportedFocusModes;
	
	private List<String> mSupportedISO;
	
	/**
	 * Each copied list stays null until its setter first runs, so a getter can return null on a
	 * fresh object.
	 */
	private List<Camera.Size> mSupportedPreviewSizes;
	
	private List<Camera.Size> mSupportedPictureSizes;
	
	private List<Camera.Size> mSupportedJpegThumbnailSizes;
	
	private List<Integer> mSupportedPictureFormats;
	
	private List<Integer> mZoomRatios;
	
	/**
	 * Exposure bounds are kept as integers alongside a separate float step; nothing here converts
	 * between them.
	 */
	private int mMinExposureCompensation;

	private int mMaxExposureCompensation;

	private float mExposureCompensationStep;
	
	/**
	 * Maximum zoom value; clear() does not reset it.
	 */
	private int mMaxZoom;
	
	/**
	 * Reset to false by clear(); the only other writer is setFrontCamera.
	 */
	private boolean isFrontCamera;
	
	public boolean isFrontCamera() {
		return isFrontCamera;
	}
	
	public void setFrontCamera(boolean isFrontCamera) {
		this.isFrontCamera = isFrontCamera;
	}

	public int getMaxExposureCompensation() {
		return mMaxExposureCompensation;
	}

	public void setMaxExposureCompensation(int max) {
		mMaxExposureCompensation = max;
	}

	public int getMinExposureCompensation() {
		return mMinExposureCompensation;
	}
	
	public void setMinExposureCompensation(int min) {
		mMinExposureCompensation = min;
	}
	
	public float getExposureCompensationStep() {
		return mExposureCompensationStep;
	}

	public void setExposureCompensationStep(float step) {
		mExposureCompensationStep = step;
	}

	/**
	 * Creates the list once, then empties and refills it, so a list obtained earlier from the
	 * getter sees the new contents. Passing null or an empty list leaves it empty rather than
	 * null.
	 */
	public void setSupportedColorEffects(List<String> supportedColorEffects) {
		if (mSupportedColorEffects == null) {
			mSupportedColorEffects = new ArrayList<String>();
		}
		mSupportedColorEffects.clear();
		if (supportedColorEffects != null) {
			mSupportedColorEffects.addAll(supportedColorEffects);
		}
	}

	/**
	 * Returns the internal list, not a copy; edits through it change this object.
	 */
	public List<String> getSupportedColorEffects() {
		return mSupportedColorEffects;
	}
	
	/**
	 * Same copy pattern as the color effects: the list is created once and refilled in place, and
	 * null becomes empty.
	 */
	public void setSupportedFlashModes(List<String> supportedFlashModes) {
		if (mSupportedFlashModes == null) {
			mSupportedFlashModes = new ArrayList<String>();
		}
		mSupportedFlashModes.clear();
		if (supportedFlashModes != null) {
			mSupportedFlashModes.addAll(supportedFlashModes);
		}
	}

	public List<String> getSupportedFlashModes() {
		return mSupportedFlashModes;
	}

	public void setSupportedFocusModes(List<String> supportedFocusModes) {
		if (mSupportedFocusModes == null) {
			mSupportedFocusModes = new ArrayList<String>();
		}
		mSupportedFocusModes.clear();
		if (supportedFocusModes != null) {
			mSupportedFocusModes.addAll(supportedFocusModes);
		}
	}

	public List<String> getSupportedFocusModes() {
		return mSupportedFocusModes;
	}

	/**
	 * Copies the given Camera.Size references; the Size objects themselves are shared with the
	 * caller.
	 */
	public void setSupportedJpegThumbnailSizes(List<Camera.Size> supportedJpegThumbnailSizes) {
		if (mSupportedJpegThumbnailSizes == null) {
			mSupportedJpegThumbnailSizes = new ArrayList<Camera.Size>();
		}
		mSupportedJpegThumbnailSizes.clear();
		if (supportedJpegThumbnailSizes != null) {
			mSupportedJpegThumbnailSizes.addAll(supportedJpegThumbnailSizes);
		}
	}

	public List<Camera.Size> getSupportedJpegThumbnailSizes() {
		return mSupportedJpegThumbnailSizes;
	}

	public void setSupportedPictureFormats(List<Integer> supportedPictureFormats) {
		if (mSupportedPictureFormats == null) {
			mSupportedPictureFormats = new ArrayList<Integer>();
		}
		mSupportedPictureFormats.clear();
		if (supportedPictureFormats != null) {
			mSupportedPictureFormats.addAll(supportedPictureFormats);
		}
	}

	public List<Integer> getSupportedPictureFormats() {
		return mSupportedPictureFormats;
	}

	public void setSupportedPictureSizes(List<Camera.Size> supportedPictureSizes) {
		if (mSupportedPictureSizes == null) {
			mSupportedPictureSizes = new ArrayList<Camera.Size>();
		}
		mSupportedPictureSizes.clear();
		if (supportedPictureSizes != null) {
			mSupportedPictureSizes.addAll(supportedPictureSizes);
		}
	}

	public List<Camera.Size> getSupportedPictureSizes() {
		return mSupportedPictureSizes;
	}

	/**
	 * Preview sizes follow the same pattern: created once, emptied, then refilled from the
	 * argument unless it is null.
	 */
	public void setSupportedPreviewSizes(List<Camera.Size> supportedPreviewSizes) {
		if (mSupportedPreviewSizes == null) {
			mSupportedPreviewSizes = new ArrayList<Camera.Size>();
		}
		mSupportedPreviewSizes.clear();
		if (supportedPreviewSizes != null) {
			mSupportedPreviewSizes.addAll(supportedPreviewSizes);
		}
	}

	public List<Camera.Size> getSupportedPreviewSizes() {
		return mSupportedPreviewSizes;
	}

	public void setSupportedSceneModes(List<String> supportedSceneModes) {
		if (mSupportedSceneModes == null) {
			mSupportedSceneModes = new ArrayList<String>();
		}
		mSupportedSceneModes.clear();
		if (supportedSceneModes != null) {
			mSupportedSceneModes.addAll(supportedSceneModes);
		}
	}

	public List<String> getSupportedSceneModes() {
		return mSupportedSceneModes;
	}

	public void setSupportedWhiteBalance(List<String> supportedWhiteBalance) {
		if (mSupportedWhiteBalance == null) {
			mSupportedWhiteBalance = new ArrayList<String>();
		}
		mSupportedWhiteBalance.clear();
		if (supportedWhiteBalance != null) {
			mSupportedWhiteBalance.addAll(supportedWhiteBalance);
		}
	}

	public List<String> getSupportedWhiteBalance() {
		return mSupportedWhiteBalance;
	}
	
	/**
	 * Unlike the other list setters, this keeps the caller's list itself; passing null makes the
	 * getter return null.
	 */
	public void setSupportISO(List<String> supportedIso) {
		mSupportedISO = supportedIso;
	}
	
	public List<String> getSupportISO() {
		return mSupportedISO;
	}
	
	public void setMaxZoomValue(int maxZoom) {
		this.mMaxZoom = maxZoom;
	}
	
	public int getMaxZoomValue() {
		return mMaxZoom;
	}
	
	/**
	 * Also keeps the caller's list by reference, so clear() below empties the caller's own list.
	 */
	public void setZoomRatios(List<Integer> zoomRatios) {
		mZoomRatios = zoomRatios;
	}
	
	public List<Integer> getZoomRatios() {
		return mZoomRatios;
	}
	
	/**
	 * Empties lists in place instead of dropping them, so references obtained from the getters
	 * become empty rather than stale. Null and already-empty lists are skipped. The exposure
	 * bounds, step and maximum zoom keep their values.
	 */
	public void clear() {
		if (mSupportedColorEffects != null && !mSupportedColorEffects.isEmpty()) {
			mSupportedColorEffects.clear();
		}
		if (mSupportedFlashModes != null && !mSupportedFlashModes.isEmpty()) {
			mSupportedFlashModes.clear();
		}
		if (mSupportedFocusModes != null && !mSupportedFocusModes.isEmpty()) {
			mSupportedFocusModes.clear();
		}
		if (mSupportedJpegThumbnailSizes != null && !mSupportedJpegThumbnailSizes.isEmpty()) {
			mSupportedJpegThumbnailSizes.clear();
		}
		if (mSupportedPictureFormats != null && !mSupportedPictureFormats.isEmpty()) {
			mSupportedPictureFormats.clear();
		}
		if (mSupportedPictureSizes != null && !mSupportedPictureSizes.isEmpty()) {
			mSupportedPictureSizes.clear();
		}
		if (mSupportedPreviewSizes != null && !mSupportedPreviewSizes.isEmpty()) {
			mSupportedPreviewSizes.clear();
		}
		if (mSupportedSceneModes != null && !mSupportedSceneModes.isEmpty()) {
			mSupportedSceneModes.clear();
		}
		if (mSupportedWhiteBalance != null && !mSupportedWhiteBalance.isEmpty()) {
			mSupportedWhiteBalance.clear();
		}
		// mSupportedISO is the caller's list, so this clears it at its source.
		if (mSupportedISO != null && !mSupportedISO.isEmpty()) {
			mSupportedISO.clear();
		}
		if (mZoomRatios != null && !mZoomRatios.isEmpty()) {
			mZoomRatios.clear();
		}
		isFrontCamera = false;
	}
}
