/*
 * Drives touch focus and metering for the camera: a tap on the preview becomes focus and metering
 * areas in driver coordinates, which go to the Listener and are followed by an auto-focus run
 * where supported. A small state machine (idle, focusing, success, fail) chooses what FocusUI
 * shows and whether the focus sound plays; onAutoFocus moves focusing to success or fail. A
 * delayed RESET_TOUCH_FOCUS message on the main looper cancels the focus and puts the areas back
 * at the centre. Tap coordinates pass through an inverted matrix that is rebuilt when the preview
 * rect, orientation or mirroring changes, and taps are ignored until a non-empty preview rect is
 * set.
 */
package net.ralnelio.kxcamera3.control;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.AutoFocusMoveCallback;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.ralnelio.kxcamera3.Utils;
import net.ralnelio.kxcamera3.model.CameraParamsHelper;
import net.ralnelio.kxcamera3.model.data.ComboPreferences;
import net.ralnelio.kxcamera3.ui.FocusOverlay;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * Focus Manager is responsible for focus, include: auto/continuous/touch focus mode
 *
 */
public class FocusManager implements AutoFocusCallback, FaceDetectionListener, AutoFocusMoveCallback, FocusOverlay.OnSingleTapListener {
	
	private static final String TAG = "KXCAM_" + FocusManager.class.getSimpleName();
	
	/**
	 * Implemented by the camera side; setFocusParameters gets the current area lists, which can be
	 * null when an area type was never set or was reset, and autoFocus returns a time stored in
	 * mAutoFocusTime.
	 */
	public interface Listener {
		public boolean capture();   
		public void setFocusParameters(boolean aFAreaSupported, List<Area> aFocusArea, boolean aMAreaSupported, List<Area> aMeteringArea);
		public long autoFocus();
		public void cancelAutoFocus();
	}
	
	// Constants that are used in message passing.
    private static final int RESET_TOUCH_FOCUS = 0;

    // Auto focus mode.
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_SUCCESS = 3;
    private static final int STATE_FAIL = 4;
	
    private Listener mListener;
    private int mState = STATE_IDLE;
    private FocusUI mUI;
    private Handler mHandler;
    private boolean mInitialized;
    private boolean mMirror;
    private int mDisplayOrientation;
    private Parameters mParameters;
    private boolean mAutoFocusSupported = false;

    /**
     * Empty until setPreviewSize or setPreviewRect is called; setMatrix and onSingleTap do nothing
     * while its width or height is zero.
     */
    private final Rect mPreviewRect = new Rect(0, 0, 0, 0);

    private boolean mFocusAreaSupported;
    private boolean mMeteringAreaSupported;
    
    // the focus area and metering area for focus sharpness and metering 
    private List<Area> mFocusArea;
    private List<Area> mMeteringArea;
    
    /**
     * True while focus is at the default centre; a tap clears it and only resetTouchFocus sets it
     * again, so a second tap is ignored until the reset.
     */
    private boolean mFocusDefault;
    
    private long mFocusStartTime;
    private long mAutoFocusTime; 

    private boolean mPreviousMoving = false;
    private static final int RESET_TOUCH_FOCUS_DELAY = 1000;
    
    private SoundPool mSoundPool;
    private int mFocusCompleteSound;
    private ComboPreferences mPrefs;
    
    // A helper to transform coordinates.
    private Matrix mMatrix = new Matrix();

	public FocusManager(Context context, Parameters parameters, Listener listener, 
			boolean mirror, FocusUI ui, ComboPreferences prefs) {
		// These run before the listener and UI are assigned; setMatrix finds the preview rect
		// still empty here, so no matrix is built yet.
		setParameters(parameters);
		setMirror(mirror);
        mListener = listener;
        mUI = ui;
        mFocusDefault = true;
        mHandler = new MainHandler();
        
        mPrefs = prefs;
        
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mFocusCompleteSound = mSoundPool.load(context, R.raw.focus_complete, 1);
	}
	
	
    /**
     * A null argument is ignored and the earlier values stay; when the camera reports no
     * focus-mode list, mAutoFocusSupported keeps its previous value.
     */
    public void setParameters(Camera.Parameters parameters) {
        if (parameters != null) {
        	mParameters = parameters;
        	mFocusAreaSupported = CameraParamsHelper.isFocusAreaSupported(parameters);
        	mMeteringAreaSupported = CameraParamsHelper.isMeteringAreaSupported(parameters);
        	List<String> supportedFocusModes = mParameters.getSupportedFocusModes();
        	if (supportedFocusModes != null) {
        		mAutoFocusSupported = supportedFocusModes.contains(Parameters.FOCUS_MODE_AUTO);
        	}
        }
    }
    
    public void setPreviewSize(int previewWidth, int previewHeight) {
        // Only a real size change rebuilds the matrix; the rect always starts at the origin.
        if (mPreviewRect.width() != previewWidth
                || mPreviewRect.height() != previewHeight) {
        	setPreviewRect(new Rect(0, 0, previewWidth, previewHeight));
        }
    }

    public void setPreviewRect(Rect previewRect) {
        if (!mPreviewRect.equals(previewRect)) {
        	mPreviewRect.set(previewRect);
            setMatrix();
        }
    }

    public Rect getPreviewRect() {
        // Returns a copy so callers cannot change the stored preview rect.
        return new Rect(mPreviewRect);
    }
    
    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        setMatrix();
    }
	
    public List getFocusAreas() {
        return mFocusArea;
    }

    public List getMeteringAreas() {
        return mMeteringArea;
    }
    
	public void setMirror(boolean mirror) {
        mMirror = mirror;
        setMatrix();
    }
    
    private void setMatrix() {
        // Skipped while the preview is empty, so mInitialized stays false until a real size
        // arrives.
        if (mPreviewRect.width() != 0 && mPreviewRect.height() != 0) {
        	Matrix matrix = new Matrix();
        	Utils.prepareMatrix(matrix, mMirror, mDisplayOrientation, getPreviewRect());
            // In face detection, the matrix converts the driver coordinates to UI
            // coordinates. In tap focus, the inverted matrix converts the UI
            // coordinates to driver coordinates.
            matrix.invert(mMatrix);
            mInitialized = true;
        }
    }
	
    public void onSingleTap(int x, int y) {
        if (!mInitialized || !mFocusDefault || mState == STATE_FOCUSING || mPreviewRect.width() == 0 || mPreviewRect.height() == 0) {
        	return;
        }
        
        // Cleared before the areas are built, so further taps are rejected until the touch focus
        // is reset.
        mFocusDefault = false;

        // Initialize variables.
        if (mFocusAreaSupported) {
        	initializeFocusAreas(x, y);
        }
        if (mMeteringAreaSupported) {
        	initializeMeteringAreas(x, y);
        }
        mUI.setFocusPosition(x, y);
        mListener.setFocusParameters(mFocusAreaSupported, mFocusArea, mMeteringAreaSupported, mMeteringArea);

        // An auto-focus run needs both focus-area and auto-mode support; otherwise only the
        // indicator moves, and the areas go back to the centre after one second.
        if (mFocusAreaSupported && mAutoFocusSupported) {
            autoFocus();
        } else {  // Just show the indicator in all other cases.
        	updateFocusUI();
            // Reset the touch focus after the delay.
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
        }
    }

    private class MainHandler extends Handler {
        public MainHandler() {
            // Bound to the main looper, so the reset runs on the main thread whichever thread
            // built the manager.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESET_TOUCH_FOCUS: {
                    // cancelAutoFocus also re-centres the areas and returns the state to idle.
                    cancelAutoFocus();
                    break;
                }
            }
        }
    }
	
	/*
     * Face detection and auto focus move callback
     */
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
    }

    public void onAutoFocusMoving(boolean start, Camera camera) {
    	// Ignore unless we are in idle state.
        if (mInitialized && mState == STATE_IDLE) {
            // A start is signalled only on the change from not moving, while every stop is
            // signalled; both play the focus sound.
            if (start && !mPreviousMoving) {
            	mUI.onFocusStarted();
            	playFocusCompleteSound();
            } else if (!start) {
            	mUI.onFocusSucceeded(true);
            	playFocusCompleteSound();
            }

            mPreviousMoving = start;
        }
    }
	
	
    private void initializeFocusAreas(int x, int y) {
        // The list is built once and reused; later taps overwrite its single weight-1 rect in
        // place.
        if (mFocusArea == null) {
        	mFocusArea = new ArrayList<Area>();
        	mFocusArea.add(new Area(new Rect(), 1));
        }

        // Convert the coordinates to driver format.
        calculateTapArea(x, y, 1f, mFocusArea.get(0).rect);
    }
    
    private void initializeMeteringAreas(int x, int y) {
        if (mMeteringArea == null) {
        	mMeteringArea = new ArrayList<Area>();
        	mMeteringArea.add(new Area(new Rect(), 1));
        }

        // Convert the coordinates to driver format.
        // AE area is bigger because exposure is sensitive and
        // easy to over- or underexposure if area is too small.
        calculateTapArea(x, y, 1.5f, mMeteringArea.get(0).rect);
    }
    
    private void calculateTapArea(int x, int y, float areaMultiple, Rect rect) {
        // With a 1920x1080 preview, getAreaSize gives 1920/8 = 240, so the focus square is 240
        // pixels and the metering square 360.
        int areaSize = (int) (getAreaSize() * areaMultiple);
        // The bounds are the preview's left and top edges and its right and bottom edges minus
        // areaSize, so a square of areaSize placed there fits inside the preview.
        int left = Utils.clamp(x - areaSize / 2, mPreviewRect.left, mPreviewRect.right - areaSize);
        int top = Utils.clamp(y - areaSize / 2, mPreviewRect.top, mPreviewRect.bottom - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        // The inverted matrix maps the square from view coordinates into the driver's coordinate
        // space.
        mMatrix.mapRect(rectF);

        Utils.rectFToRect(rectF, rect);
    }
    
    private int getAreaSize() {
        return Math.max(mPreviewRect.width(), mPreviewRect.height()) / 8;
    }
    

    
    private void autoFocus() {
    	// The state becomes focusing so onAutoFocus will accept the result, and the pending reset
    	// is removed so it cannot cancel the run.
    	mAutoFocusTime = mListener.autoFocus();
        mState = STATE_FOCUSING;
        updateFocusUI();
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }
    
    private void cancelAutoFocus() {
    	// The areas are re-centred before the camera is told to cancel, and the state is idle
    	// before the UI is refreshed.
    	resetTouchFocus();
    	mListener.cancelAutoFocus();
        mState = STATE_IDLE;
        updateFocusUI();
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }
    
    public void onAutoFocus(boolean focused, Camera camera) {
        long now = System.currentTimeMillis();
        mAutoFocusTime = now - mFocusStartTime;

        // A result counts only while focusing; in any other state the callback only updates
        // mAutoFocusTime.
        if (mState == STATE_FOCUSING) {
        	if (focused) {
        		mState = STATE_SUCCESS;
        	} else {
        		mState = STATE_FAIL;
        	}
        	updateFocusUI();
            if (!mFocusDefault) {  // Not place tag if it's default focus.
                // After a tap-driven result, the touch focus returns to the centre one second
                // later.
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY);
            }
        } else if (mState == STATE_IDLE) {
            // Do nothing.
        }
    }
	
    public void resetTouchFocus() {
    	if (!mInitialized) {
    		return;
    	}

        // Put focus indicator to the center.
    	mUI.clearFocus();

        if (mFocusAreaSupported) {
        	// The focus area moves back to the preview centre, while the metering list becomes
        	// null, so the camera side no longer receives a metering area.
        	initializeFocusAreas(mPreviewRect.centerX(), mPreviewRect.centerY());
        }
        if (mMeteringAreaSupported) {
        	resetMeteringAreas();
        }
        
        mFocusDefault = true;
    }

    public void updateFocusUI() {
        if (!mInitialized) return;
        // Show only focus indicator or face indicator.
        if (mState == STATE_IDLE) {
            if (mFocusDefault) {
                mUI.clearFocus();
            } else {
                mUI.onFocusStarted();
            }
        } else if (mState == STATE_FOCUSING) {
            mUI.onFocusStarted();
        } else if (mState == STATE_SUCCESS) {
            // Both results play the focus sound; timeout is false because these come from an
            // auto-focus run, not from continuous-focus movement.
            mUI.onFocusSucceeded(false);
            playFocusCompleteSound();
        } else if (mState == STATE_FAIL) {
        	mUI.onFocusFailed(false);
        	playFocusCompleteSound();
        }
    }
    
    private void resetMeteringAreas() {
    	mMeteringArea = null;
    }
    
    public void playFocusCompleteSound() {
    	if (mPrefs != null) {
            // The sound is off unless the preference is set; without preferences it never plays.
            boolean playFocusSound = mPrefs.getBoolean("pref_camera_focus_sound_key", false);
            if (playFocusSound) {
                mSoundPool.play(mFocusCompleteSound, 0.5f, 0.5f, 0, 0, 1.0f);
            }
        }
    }
    
    /**
     * Implemented by the view that draws the indicator; timeout is true only when continuous-focus
     * movement ends.
     */
    public interface FocusUI {
        void clearFocus();
        void onFocusStarted();
        void onFocusSucceeded(boolean timeout);
        void onFocusFailed(boolean timeout);
        void setFocusPosition(int x, int y);
    }
}
