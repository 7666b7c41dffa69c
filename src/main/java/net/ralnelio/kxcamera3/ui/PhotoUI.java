/*
 * Builds and drives the photo-capture screen by inflating its layout into the given root view and
 * wiring the preview, parameter panel, control overlay and focus overlay to a PhotoController.
 * User input reaches the overlay and panel, and focus callbacks are passed on to the focus
 * overlay's indicator. Capture thumbnails are decoded on a background task and then handed to the
 * overlay, while the first thumbnail is loaded through a handler message posted during
 * construction. The count-down controller and hint view are created together on first use, and
 * onResume/onPause enable or disable the preview, whose ready and destroy callbacks report to the
 * controller.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.ralnelio.kxcamera3.Utils;
import net.ralnelio.kxcamera3.control.CountDownController;
import net.ralnelio.kxcamera3.control.FocusManager;
import net.ralnelio.kxcamera3.control.IFocusIndicator;
import net.ralnelio.kxcamera3.control.PhotoController;
import net.ralnelio.kxcamera3.model.CameraSupportParams;
import net.ralnelio.kxcamera3.model.LocationManager;
import net.ralnelio.kxcamera3.model.MediaHelper;
import net.ralnelio.kxcamera3.model.data.ComboPreferences;
import net.ralnelio.kxopencvlib.camera.CameraProxy;
import net.ralnelio.kxopencvlib.camera.FilterCameraAndView;

import professionellcamera.camera.hd.filter.effect.R;

public class PhotoUI implements FocusManager.FocusUI, Camera.FaceDetectionListener, Camera.OnZoomChangeListener, LocationManager.Listener, FilterCameraAndView.OnCameraViewPreparedListener {
	@SuppressWarnings("unused")
	private static final String TAG = PhotoUI.class.getSimpleName();
	
	/**
	 * Message code handled by mMainHandler to load the first thumbnail after construction.
	 */
	private static final int INIT_THUMB_BOTTON = 2;
	/**
	 * Factor passed to Utils.downSample when turning captured JPEG bytes into a thumbnail.
	 */
	private static final int DOWN_SAMPLE_FACTOR = 4;	
	
	private PhotoController mController;
	private FilterCameraAndView mCameraView;
	
	private Context mContext;
	private LayoutInflater mInflater;
	private View mRootView;
	
	
	private View mSplashScreen;
	private ParamsPanel mParamsPanel;
	private PhotoCtlOverlay mCtlOverlay;
	private FocusOverlay mFocusOverlay;
	private HintView mHintView;
	private final Object mSurfaceTextureLock = new Object();
	private CountDownController mCountDown;
	private Matrix mMatrix = null;
	private float mAspectRatio = 4f / 3f;
	private FocusManager mFocusManager;
	
	// whether the gallery has any photos
	private boolean mDeviceHasPhotos = true;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs PhotoUI, and its messages run there later.
	 */
	private Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_THUMB_BOTTON:
				initThumbnailWhenOpen();
				break;
			default:
				break;
			}
		}
	};
	
	public PhotoUI(Context context, View rootView,  PhotoController controller) {
		mController = controller;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mRootView = rootView;

		// Attaching to the root view must come first, because every findViewById below searches
		// mRootView for these inflated children.
		mInflater.inflate(R.layout.photo_ui_2, (ViewGroup) mRootView, true);
		
		mCameraView = (FilterCameraAndView) mRootView.findViewById(R.id.preview_view);
		mSplashScreen = mRootView.findViewById(R.id.splash_screen);
		mParamsPanel = (ParamsPanel) mRootView.findViewById(R.id.param_panel);
		mParamsPanel.setParamsChangedListener(mController);
		mCtlOverlay = (PhotoCtlOverlay) mRootView.findViewById(R.id.ctl_overlay);
		mCtlOverlay.setController(mController);
		mFocusOverlay = (FocusOverlay) mRootView.findViewById(R.id.focus_overlay);	
		// Registered here so the controller learns the preview size once the camera view reports
		// it is prepared.
		mCameraView.setOnCameraViewPreparedListener(this);
		// Posting the message instead of calling directly defers the content-resolver query until
		// after the constructor returns.
		mMainHandler.sendEmptyMessage(INIT_THUMB_BOTTON);
	}

	/**
	 * Returns true when the press was consumed: an open params panel is closed first, otherwise
	 * the overlay decides.
	 */
	public boolean onBackPressed() {
		// If camera params panel is shown, close the panel first.
		if (mParamsPanel.isShown()) {
			closeParamsPanel();
			
			// handle the back press event
			return true;
		} else {
			// pass to overlay
			return mCtlOverlay.onBackPressed(); 
		}
	}
	
	/**
	 * The overlay sees every event first, and the method always reports the event as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mCtlOverlay != null) {
			mCtlOverlay.onTouchEvent(event);
		}
		
		// A touch that starts outside the shown params panel closes it; touches on the panel leave
		// it open.
		if (mParamsPanel.isShown() && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!mParamsPanel.isTouched()) {
				closeParamsPanel();
			}
		}
		return true;
	}

	public void splashScreen() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.splash_screen);
		mSplashScreen.clearAnimation();
		mSplashScreen.startAnimation(animation);
	}
	
	public void initCameraId(int cameraId) {
		mCameraView.setCameraIndex(cameraId);
	}
	
	public void initUIBySupportParams(CameraSupportParams params) {
		mCtlOverlay.initCtlBySupportParams(params);
		mParamsPanel.setCameraSupportParams(params);
	}
	
	/**
	 * The timer position defaults to 0 and the guide line to off when the preferences hold no
	 * value.
	 */
	public void initUIByPreferences(ComboPreferences prefs) {
		int timePos = prefs.getInt("pref_camera_timer_key", 0);
		mCtlOverlay.initTimer(timePos);
		// Set guide Line
		boolean isGuideLineOn = prefs.getBoolean("pref_camera_guide_line", false);
		setGuideLine(isGuideLineOn);
		// The guide line is applied both to the focus overlay drawing and to the overlay's toggle
		// state, so the two stay in step.
		mCtlOverlay.setGuideLineState(isGuideLineOn);
	}
	
	public void initFilterCategory(String preferenceKey, String filterType) {
		mCtlOverlay.initFilterCategory(preferenceKey, filterType);
	}
	
	/**
	 * The preview view itself serves as the camera proxy.
	 */
	public CameraProxy getCamera() {
		return mCameraView;
	}
	
	public void setFocusManager(FocusManager focusManager) {
		mFocusManager = focusManager;
		// Single taps on the focus overlay go to the focus manager.
		mFocusOverlay.setOnSingleTapListener(focusManager);
	}
	
	public void enableShutter(boolean enabled) {
		mCtlOverlay.enableShutter(enabled);
	}
	
	public void animateCapture(Bitmap jpeg) {
		// An already decoded bitmap is shown without the thumbnail animation.
		updataThumbnail(jpeg, false);
	}
	
	public void animateCapture(final byte[] jpegData, int orientation,
			boolean mirror) {
		// Decoding runs off the main thread, and the result comes back through onPostExecute.
		DecodeTask task = new DecodeTask(jpegData, orientation, mirror);
		task.execute();
	}
	
    private class DecodeTask extends AsyncTask<Void, Void, Bitmap> {
        private byte [] data;
        private int orientation;
        private boolean mirror;
        // decode a byte array into a downsampled/mirrored/rotated bitmap
        public DecodeTask(byte[] data, int orientation, boolean mirror) {
            this.data = data;
            this.orientation = orientation;
            this.mirror = mirror;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = Utils.downSample(data, DOWN_SAMPLE_FACTOR);
            // With no rotation and no mirroring, the down-sampled bitmap is returned unchanged.
            if (orientation != 0 || mirror) {
                Matrix m = new Matrix();
                if (mirror) {
                    m.setScale(-1f, 1f);
                }
                // preRotate puts the rotation before the mirror scale, so pixels are rotated and
                // then flipped horizontally; with orientation 90, a W×H bitmap comes out H×W.
                m.preRotate(orientation);
                bitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, and this path animates the thumbnail update.
            updataThumbnail(result, true);
        }
    }
	
	public void hideOverlay() {
		mCtlOverlay.setVisibility(View.INVISIBLE);
	}
	
	public void showOverlay() {
		mCtlOverlay.setVisibility(View.VISIBLE);
	}
	
	private void initThumbnailWhenOpen() {
		ContentResolver cv = mContext.getContentResolver();
		Bitmap bm = MediaHelper.queryNewestImageThumbnail(cv);
		// A null result marks the gallery as empty; any later thumbnail update sets the flag back
		// to true.
		if (bm == null) {
			mDeviceHasPhotos = false;
		} else {
			mDeviceHasPhotos = true;
			mCtlOverlay.updataThumbnail(bm, false);
		}
	}
	
	private void updataThumbnail(Bitmap bitmap, boolean anim) {
		// Showing any thumbnail implies the gallery now holds a photo.
		mDeviceHasPhotos = true;
		mCtlOverlay.updataThumbnail(bitmap, anim);
	}
	
	public boolean isGalleryHasPhotos() {
		return mDeviceHasPhotos;
	}

	public void showWaitingDialog() {
		mCtlOverlay.beginThumbnailProcess();
	}

	public void dismissWaitingDialog() {
		mCtlOverlay.finishThumbnailProgress();
	}
	
	public void openParamPanel(Camera.Parameters param) {
		Animation openPanelAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom);
		// Fill-after keeps the panel at its slid-in position after the animation.
		openPanelAnim.setFillAfter(true);
		openPanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// The panel becomes VISIBLE only when the slide ends, so isShown checks stay false
				// while it is still sliding in.
				mParamsPanel.setVisibility(View.VISIBLE);
			}
		});		
		mParamsPanel.setParamters(param);
		mParamsPanel.startAnimation(openPanelAnim);
		
		// The overlay is hidden at once rather than after the panel finishes opening.
		hideOverlay();
	}
	
	public void closeParamsPanel() {
		// close animation for param panel
		Animation closePanelAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_bottom);
		closePanelAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Without fill-after, the panel is marked INVISIBLE only after the slide-out
				// finishes.
				mParamsPanel.setVisibility(View.INVISIBLE);
			}
		});
		mParamsPanel.startAnimation(closePanelAnim);
		
		// show overlay
		showOverlay();
	}
	
	private void initializeHintView() {
		// Both the controller and the overlay's shutter listener receive count-down events.
		mCountDown = new CountDownController(mContext);
		mCountDown.registerCountDownListener(mController);
		mCountDown.registerCountDownListener(mCtlOverlay.getShutterCountDownListener());
		mInflater.inflate(R.layout.hint_view, (ViewGroup) mRootView, true);
		mHintView = (HintView) mRootView.findViewById(R.id.hint_msg);
		// Brings the freshly inflated hint view in front of the other root children so the
		// count-down and hints are drawn on top.
		mHintView.bringToFront();
		mCountDown.setHintView(mHintView);
	}
	
    public boolean isCountingDown() {
        // Returns false until a count-down has been started for the first time, since the
        // controller is created lazily.
        return mCountDown != null && mCountDown.isCountingDown();
    }
	
	public void cancelCountDown() {
		if (mCountDown != null)
			mCountDown.cancelCountDown();
	}

    public void startCountDown(int sec, boolean playSound) {
        if (mCountDown == null) {
            // The first count-down creates the controller and hint view, the same initializer
            // hint() uses.
            initializeHintView();
        }
        mCountDown.startCountDown(sec, playSound);
    }
	
	@Override
	public void showGpsOnScreenIndicator(boolean hasSignal) {
	}

	@Override
	public void hideGpsOnScreenIndicator() {
	}

	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
		
	}

	@Override
	public void onFaceDetection(android.hardware.Camera.Face[] faces, Camera camera) {
		
	}

	@Override
	public void clearFocus() {
		// Focus callbacks from the focus manager are forwarded unchanged to the focus overlay's
		// indicator.
		mFocusOverlay.getFocusIndicator().clear();
	}

	@Override
	public void setFocusPosition(int x, int y) {
		mFocusOverlay.getFocusIndicator().setFocusPosition(x, y);
	}

	@Override
	public void onFocusStarted() {
		mFocusOverlay.getFocusIndicator().showStart();
	}

	@Override
	public void onFocusSucceeded(boolean timeOut) {
		// The timeOut flag is passed through so the indicator can show a timed-out result
		// differently.
		mFocusOverlay.getFocusIndicator().showSuccess(timeOut);
	}

	@Override
	public void onFocusFailed(boolean timeOut) {
		mFocusOverlay.getFocusIndicator().showFail(timeOut);
	}
	
	public void onPause() {
		mCameraView.disableView();
	}
	
	/**
	 * The scale-gesture listener is attached again on every resume, linking pinch gestures on the
	 * focus overlay to the overlay's zoom renderer.
	 */
	public void onResume() {
		mCameraView.enableView();
		mFocusOverlay.setOnScaleGestureListener(mCtlOverlay.getZoomRender());
	}

	@Override
	public void onCameraViewReady() {
		// The preview size reported to the controller is the camera view's current width and
		// height.
		mController.onPreviewUIReady(mCameraView.getWidth(), mCameraView.getHeight());
	}

	@Override
	public void onCameraViewDestory() {
		mController.onPreviewUIDestroyed();
	}

	public void openFilter(FragmentManager fm) {
		// Acts as a toggle: closes the filter panel if it is open, otherwise opens it with the
		// given fragment manager.
		if (mCtlOverlay.isFilterCtlPanelOpened()) {
			mCtlOverlay.closeFilter();
		} else {
			mCtlOverlay.openFilter(fm);
		}
	}
	
	public void closeFilter() {
		mCtlOverlay.closeFilter();
	}

	/**
	 * Only the filter type reaches the preview; the preference key is not used here.
	 */
	public void onFilterChanged(String key, String filterType) {
		mCameraView.setFilter(filterType);
	}
	
	public void setGuideLine(boolean isOn) {
		mFocusOverlay.setGuidesLine(isOn);
	}
	
	public void hint(String msg) {
		// The hint view shares its lazy initialization with the count-down, so whichever is used
		// first creates both.
		if (mHintView == null) 
			initializeHintView();
		
		mHintView.showHint(msg);
	}
	
	public void setBlockFocus(boolean isBlock) {
		// Both the overlay and its indicator are null-checked, so calls made when either is
		// missing have no effect.
		if (mFocusOverlay != null) {
			IFocusIndicator focusIndicator = mFocusOverlay.getFocusIndicator();
			if (focusIndicator != null) {
				focusIndicator.setBlockFocus(isBlock);
			}
		}
	}
}
