/*
 * Runs a full-screen camera screen that connects a PhotoUI view layer to a CameraProxy and turns
 * each UI request (shutter, focus, scene, white balance, exposure, flash, ISO, zoom, filters) into
 * a fetch, change and write-back of Camera.Parameters. Readiness arrives through onPreviewUIReady,
 * which posts CAMERA_READY to a main-looper handler; the handler stores the camera id, builds the
 * FocusManager and publishes the camera's supported values to the UI. A shutter press sets
 * mIsTakingPicture, may count down, then sets rotation, GPS and picture size and takes a filtered
 * picture. The callback queues a file name, and PictureGotTask turns the OpenCV Mat into JPEG
 * bytes off the main thread and hands them to the bound MediaSaveService, whose saved callback
 * broadcasts new-picture intents. Service binding follows onStart/onStop, and orientation tracking
 * follows onResume/onPause.
 */
package net.ralnelio.kxcamera3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.ralnelio.android.xmlparser.GiftEntity;
import net.ralnelio.android.xmlparser.LoadAppInfoListener;
import net.ralnelio.android.xmlparser.PromotionSDK;
import net.ralnelio.kxcamera3.control.FocusManager;
import net.ralnelio.kxcamera3.control.PhotoController;
import net.ralnelio.kxcamera3.model.CameraErrorCallback;
import net.ralnelio.kxcamera3.model.CameraParamsHelper;
import net.ralnelio.kxcamera3.model.CameraSupportParams;
import net.ralnelio.kxcamera3.model.LocationManager;
import net.ralnelio.kxcamera3.model.data.ComboPreferences;
import net.ralnelio.kxcamera3.settings.SettingsFragment;
import net.ralnelio.kxcamera3.ui.AnimPressedView;
import net.ralnelio.kxcamera3.ui.PhotoUI;
import net.ralnelio.kxopencvlib.camera.CameraAndView;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;
import net.ralnelio.kxopencvlib.camera.CameraProxy;
import net.ralnelio.kxopencvlib.exif.Exif;
import net.ralnelio.kxopencvlib.exif.ExifInterface;

import org.opencv.core.Mat;

import net.ralnelio.gallery.CCGallery;

import professionellcamera.camera.hd.filter.effect.R;

@SuppressWarnings("deprecation")
public class CameraActivity extends ActionBarActivity implements PhotoController,
        MediaSaveService.Listener, LoadAppInfoListener {
    /**
     * Message code handled by MainHandler; arg1 carries the camera id whose setup should run.
     */
    private static final int CAMERA_READY = 101;
    public static final String PIXEL_FORMAT_JPEG = "jpeg";
    /**
     * Raw parameter key read in takePicture; a location is attached only when this reports the
     * jpeg format.
     */
    private static final String KEY_PICTURE_FORMAT= "picture-format";

    private static final String TAG = CameraActivity.class.getCanonicalName();

    /**
     * View layer; it also owns the preview and hands out the CameraProxy through getCamera.
     */
    private PhotoUI mUI;
    private int mCameraId;
    /**
     * Assigned from mUI in onPreviewUIReady, so it stays null until the first preview is ready.
     */
    private CameraProxy mCameraProxy;
    private SharedPreferences mPreference;


    /**
     * True between onPause and onResume; the shutter and countdown paths refuse to capture while
     * it is set.
     */
    private boolean mPaused;

    private ContentResolver mContentResolver;
    /**
     * Preview size from onPreviewUIReady; it feeds FocusManager and the picture-size choice in
     * takePicture.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Set only when the proxy reports the camera enabled, cleared in onPreviewUIDestroyed.
     */
    private boolean mIsCameraReady = false;
    private Handler mHandler;
    private int mCameraDisplayOrientation;
    /**
     * FIFO of file names shared by JpegPictureCallback, which adds, and PictureGotTask, which
     * removes.
     */
    private NamedImages mNamedImages;
    private LocationManager mLocationManager;
    /**
     * Last fetched parameters; each setter refetches before changing one value, and PictureGotTask
     * reads the picture size from it when it is built.
     */
    private Camera.Parameters mParameters;
    /**
     * True for the front camera, set in initializeFocusManager and later read by
     * initUIByCameraParams and the capture animation.
     */
    private boolean mMirror;
    private FocusManager mFocusManager;
    private ComboPreferences mPreferences;
    private MediaSaveService mMediaSaveService;
    private boolean mIsTakingPicture = false;
    /**
     * Capture timestamp, turned into the image file name in JpegPictureCallback.
     */
    private long mCaptureStartTime;
    /**
     * Built on CAMERA_READY; takePicture needs its picture-size list, so it must exist before the
     * first capture.
     */
    private CameraSupportParams mSupportParams;
    /**
     * Rounded device orientation, -1 until the first orientation event arrives.
     */
    private int mOrientation = -1;
    /**
     * Rotation written into the capture parameters, copied by PictureGotTask to size the saved
     * image.
     */
    private int mJpegRotation;
    /**
     * Defaults only; onCreate overwrites both from preferences.
     */
    private String mCurrentFilterType = "effect_none";
    private String mCurrentFilterLevel = "level_global";
    private FrameLayout mCameraRootView;
    /**
     * Non-null while the settings action mode is shown; onBackPressed closes it first.
     */
    private ActionMode mActionMode;
    private ActionBar mActionBar;
    private final CameraErrorCallback mErrorCallback = new CameraErrorCallback();
    private MyOrientationEventListener mOrientationListener;
    

    @SuppressLint({ "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are set before setContentView so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);
        mActionBar = getSupportActionBar();
        // The action bar stays hidden; only the settings action mode appears in its place.
        mActionBar.hide();
        mCameraRootView = (FrameLayout) findViewById(R.id.camera_root);
        // PhotoUI receives this activity as its PhotoController, so UI events come back through
        // the overridden controller methods.
        mUI = new PhotoUI(this, mCameraRootView, this);

        mNamedImages = new NamedImages();
        mHandler = new MainHandler();

        mPreferences = ComboPreferences.getPreference(this);
        // Restores the last used camera; changedCameraPrefLocalId writes it on every CAMERA_READY.
        mCameraId = mPreferences.readPreferredCameraId();
        mUI.initCameraId(mCameraId);

        // The stored filter is only handed to the UI here; it reaches the camera in
        // onPreviewUIReady once a proxy exists.
        mCurrentFilterLevel = mPreferences.getString("pref_filter_key",
                "level_global");
        mCurrentFilterType = mPreferences.getString("pref_filter_type",
                "effect_none");
        mUI.initFilterCategory(mCurrentFilterLevel, mCurrentFilterType);
        // A single fragment instance is reused by every settings action mode session.
        mSettingsFragment = new SettingsFragment();

        mContentResolver = getContentResolver();

        mLocationManager = new LocationManager(this, mUI);

        mOrientationListener = new MyOrientationEventListener(this);
        
        // Uses the same SDK test as playShutterSound, so the sound object is always loaded before
        // it can be played.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mMediaActionSound = new MediaActionSound();
            mMediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
        }
        
        // Prepare ad start
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
		
		// Starts the promotion data load; results return through onAppInfoLoaded.
		PromotionSDK.init(CameraActivity.this, CameraActivity.this,"http://promo.example/promotion/mediagift/");
		PromotionSDK.startAppInfoLoadTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shown-once flag so the next launch may show the interstitial again.
        mPreferences.edit().putBoolean("ADshowen", false).commit();
        PromotionSDK.onDes();
        if (mMediaActionSound != null) {
            mMediaActionSound.release();
        }
    }

    private Fragment mSettingsFragment;

    @Override
    protected void onPause() {
        // Orientation updates stop while paused and resume in onResume.
        mOrientationListener.disable();
        mPaused = true;
        super.onPause();
        mUI.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        mPaused = false;
        super.onResume();
        mUI.onResume();
        mOrientationListener.enable();
        PromotionSDK.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindMediaSaveService in onStart, so the service is bound only while the
        // activity is visible.
        unbindMediaSaveService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindMediaSaveService();
    }

    @Override
    public void onBackPressed() {
        // Back first closes settings, then lets the UI consume it (for example to close a panel),
        // and only then runs the promotion exit flow.
        if (mActionMode != null) {
            mActionMode.finish();
        } else if (!mUI.onBackPressed()) {
        	PromotionSDK.exitWithRate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The UI sees every touch, even ones a child view consumed, while the framework's result
        // is still returned.
        boolean isCatchTouchEvent = super.dispatchTouchEvent(ev);
        mUI.onTouchEvent(ev);
        return isCatchTouchEvent;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys act as the shutter only when the hard-key preference is on; otherwise they
        // keep their normal handling.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            boolean isHardKeyShutter = mPreferences.getBoolean("pref_camera_hard_key_shutter_key",
                    false);
            if (isHardKeyShutter) {
                onShutterButtonClick();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onPreviewUIReady(int previewWidth, int previewHeight) {
        // The UI creates the camera, so the proxy is fetched anew each time a preview becomes
        // ready.
        mCameraProxy = mUI.getCamera();
        if (mCameraProxy.isCameraEnable()) {
            mIsCameraReady = true;
            mCameraProxy.setErrorCallback(mErrorCallback);
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            // If this runs on the main thread, the message is handled only after this method
            // returns, by which point preview size and display orientation, which
            // initializeFocusManager reads, are already set.
            mHandler.sendMessage(mHandler.obtainMessage(CAMERA_READY,
                    mCameraId, 0));
            // Passes 0 for the back camera and 1 for any other id to compute and apply the display
            // orientation.
            if (mCameraId == CameraBridgeViewBase2.CAMERA_ID_BACK) {
                mCameraDisplayOrientation = Utils
                        .setCameraDisplayOrientation(
                                this, 0, mCameraProxy);
            } else {
                mCameraDisplayOrientation = Utils
                        .setCameraDisplayOrientation(
                                this, 1, mCameraProxy);
            }
            // Reapplies the stored filter now that a proxy exists to receive a hardware color
            // effect.
            onFilterChanged(mCurrentFilterLevel, mCurrentFilterType);
        }
    }

    @Override
    public void onPreviewUIDestroyed() {
        // Later camera calls check this flag, so they stop reaching a torn-down preview.
        mIsCameraReady = false;
    }

    @Override
    public void onShutterButtonClick() {
        // Blocks re-entry. mIsTakingPicture is cleared when JpegPictureCallback receives the frame,
        // or when a countdown ends while paused.
        if (mPaused || !mIsCameraReady || mIsTakingPicture) {
            return;
        }
        mIsTakingPicture = true;
        mUI.enableShutter(false);
        boolean playSound = mPreferences.getBoolean("pref_camera_shutter_sound_key",
                true);
        int countDownTime = mPreferences.getInt("pref_camera_timer_key",
                0);
        if (countDownTime > 0) {
            mUI.startCountDown(countDownTime, playSound);
        } else {
            takePicture(playSound);
        }
    }

    /**
     * Each capture rebuilds parameters: location, rotation and picture size are written to the
     * camera before takePicture is called.
     */
    private void takePicture(boolean withSound) {
        mCaptureStartTime = System.currentTimeMillis();
        mParameters = mCameraProxy.getParameters();
        String pictureFormat = mParameters.get(KEY_PICTURE_FORMAT);
        Location loc = null;
        // Location is requested only for jpeg output; for any other format loc stays null and
        // setGpsParameters receives null.
        if (pictureFormat != null && PIXEL_FORMAT_JPEG.equalsIgnoreCase(pictureFormat)) {
            loc = mLocationManager.getCurrentLocation();
        }
        CameraParamsHelper.setGpsParameters(mParameters, loc);
        if (mCameraId == CameraBridgeViewBase2.CAMERA_ID_BACK) {
            // Rotation depends on lens facing and the last rounded device orientation, so a
            // picture taken upside down is rotated to match.
            mJpegRotation = Utils.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, mOrientation);
        } else {
            mJpegRotation = Utils.getJpegRotation(CameraInfo.CAMERA_FACING_FRONT, mOrientation);
        }
        mParameters.setRotation(mJpegRotation);
        // Picks from the supported picture sizes using the preview dimensions, passed height
        // first, then width.
        Size optimalSize = Utils
                .getOptimalPreviewSize(mSupportParams.getSupportedPictureSizes(), mPreviewHeight,
                        mPreviewWidth);
        mParameters.setPictureSize(optimalSize.width, optimalSize.height);

        mCameraProxy.setParameters(mParameters);

        // With sound the activity plays its own click; without it, the camera's built-in shutter
        // sound is turned off (API 17 and up only).
        if (withSound) {
            playShutterSound();
        } else {
            enableShutterSound(false);
        }
        if (mCameraProxy != null) {
            // The location travels with the callback so the saved image gets the same position
            // that was written to the parameters.
            mCameraProxy.takePicture(null, null, new JpegPictureCallback(loc));
        }
        // Show the splash screen when shutter.
        mUI.splashScreen();
    }

    @Override
    public long autoFocus() {
        long focusStartTime = System.currentTimeMillis();
        // Skips only when paused and the camera is not ready; the start time is returned either
        // way for FocusManager timing.
        if (!mPaused || mIsCameraReady) {
            mParameters = mCameraProxy.getParameters();
            // Forces auto mode because continuous modes may be active; the autofocus result goes
            // to FocusManager.
            mParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            mCameraProxy.setParameters(mParameters);
            mCameraProxy.autoFocus(mFocusManager);
        }
        return focusStartTime;
    }

    @Override
    public void cancelAutoFocus() {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mCameraProxy.cancelAutoFocus();
            	// After cancelling, continuous-picture mode is restored when supported; the
            	// support test uses the cached parameters, but fresh ones are fetched before
            	// changing.
            	if (mParameters.getSupportedFocusModes()
                        .contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParameters = mCameraProxy.getParameters();
                    mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    mCameraProxy.setParameters(mParameters);
                }
            }
        }
    }

    @Override
    public boolean capture() {
        // Returns false; captures go through onShutterButtonClick and takePicture instead.
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void setFocusParameters(boolean focusAreaSupport, List<Area> focusArea,
            boolean meteringAreaSupport, List<Area> meteringArea) {
        if (!mPaused || mIsCameraReady) {
            mParameters = mCameraProxy.getParameters();
            // Focus areas are applied only when supported and above JELLY_BEAN; metering areas
            // need only support.
            if (focusAreaSupport && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                mParameters.setFocusAreas(focusArea);
            }
            if (meteringAreaSupport) {
                mParameters.setMeteringAreas(meteringArea);
            }
            mCameraProxy.setParameters(mParameters);
        }
    }

    @Override
    public void setSceneMode(String scene, String value) {
        // Each setter below follows one pattern: refetch parameters, change one value, write back,
        // then show a hint string in the UI.
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                mParameters.setSceneMode(scene);
                mCameraProxy.setParameters(mParameters);
                mUI.hint(value);
            }
        }
    }

    @Override
    public void setWhiteBalance(String value, String showString) {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                mParameters.setWhiteBalance(value);
                mCameraProxy.setParameters(mParameters);
                mUI.hint(showString);
            }
        }
    }

    @Override
    public void setExposureCompensation(int value, String description) {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                mParameters.setExposureCompensation(value);
                mCameraProxy.setParameters(mParameters);
                mUI.hint(getResources().getString(R.string.exposure)+" "+description);
            }
        }
    }


    @Override
    public void setFocusMode(String value, String showString) {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                // A request for auto is upgraded to continuous-picture when supported, e.g. a list
                // of [auto, continuous-picture] yields continuous-picture; otherwise the mode is
                // set as given.
                if (value.equals(Parameters.FOCUS_MODE_AUTO)) {
                    if (mParameters.getSupportedFocusModes().contains(
                            Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else {
                        mParameters.setFocusMode(value);
                    }
                } else {
                    mParameters.setFocusMode(value);
                }

                mCameraProxy.setParameters(mParameters);
                mUI.hint(showString);
            }
        }
    }

    @Override
    public void setISO(String value, String showString) {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                // ISO uses the raw "iso" key; the allowed values come from "iso-values" in
                // initUIByCameraParams.
                mParameters.set("iso", value);
                mCameraProxy.setParameters(mParameters);
                mUI.hint("ISO "+showString);
            }
        }
    }

    @Override
    public void onFilterChanged(String level, String filterName) {
        mCurrentFilterLevel = level;
        mCurrentFilterType = filterName;
        // Filters at "level_other" are hardware color effects; every other level is drawn by the
        // UI, and any active hardware effect is reset to none so the two do not stack.
        if ("level_other".equals(level)) {
            mUI.onFilterChanged(level, null);
            setColorEffect(filterName);
        } else {
            mParameters = mCameraProxy.getParameters();
            if (mParameters != null) {
                String cameraEffect = mParameters.getColorEffect();
                if (cameraEffect != null
                        && !Camera.Parameters.EFFECT_NONE.equals(cameraEffect)) {
                    setColorEffect(Camera.Parameters.EFFECT_NONE);
                }
            }
            mUI.onFilterChanged(level, filterName);
        }
        // Persisted so onCreate can restore the same filter on the next launch.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_filter_key", level);
        editor.putString("pref_filter_type", filterName);
        editor.commit();
    }

    @Override
    public void onCountDownFinished() {
        // A countdown that ends while paused takes no picture and frees the shutter again.
        if (!mPaused && mIsCameraReady) {
            boolean playSound = mPreferences.getBoolean("pref_camera_shutter_sound_key",
                    true);
            takePicture(playSound);
        } else {
            mIsTakingPicture = false;
            mUI.enableShutter(true);
        }
    }

    @Override
    public void onCountDownNum(int second) {
    }

    @Override
    public void onQueueStatus(boolean full) {
        // MediaSaveService reports when its queue is full; the shutter stays disabled until it is
        // not.
        mUI.enableShutter(!full);
    }

    @Override
    public void setFlashLight(String value, String showString) {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                mParameters.setFlashMode(value);
                mCameraProxy.setParameters(mParameters);
                mUI.hint(showString);
            }
        }
    }

    @Override
    public void switchCamera() {
        if (!mPaused || mIsCameraReady) {
            // The proxy returns the id now in use; setup is posted again only if it actually
            // changed.
            int id = mCameraProxy.switchCamera();
            if (mCameraId != id) {
                mCameraId = id;
                mHandler.sendMessage(mHandler.obtainMessage(CAMERA_READY, mCameraId,
                        0));
            }
        }
    }

    @Override
    public void switchCamera(int id) {
    }

    @Override
    public void setPreviewSize(int width, int height) {
    }

    @Override
    public int setZoom(int zoomLevel) {
        // Reads the zoom back after setting it and returns what the camera reports; without a
        // usable camera or parameters the requested level is returned.
        if (mCameraProxy != null && mCameraProxy.isCameraEnable()) {
            mParameters = mCameraProxy.getParameters();
            mParameters.setZoom(zoomLevel);
            mCameraProxy.setParameters(mParameters);
            Camera.Parameters p = mCameraProxy.getParameters();
            if (p != null) {
                return p.getZoom();
            }
        }
        return zoomLevel;
    }

    @Override
    public void setGpsOnOff(boolean enable) {
    }

    @Override
    public void setColorEffect(String value) {
        if (!mPaused || mIsCameraReady) {
            if (mCameraProxy != null) {
                mParameters = mCameraProxy.getParameters();
                mParameters.setColorEffect(value);
                mCameraProxy.setParameters(mParameters);
            }
        }
    }

    @Override
    public void setTimer(int sec) {
        // Only stored; onShutterButtonClick reads it on the next press.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("pref_camera_timer_key", sec);
        editor.commit();
    }

    @Override
    public void setGuideLine(boolean on) {
        mUI.setGuideLine(on);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("pref_camera_guide_line", on);
        editor.commit();
    }

    @Override
    public void goToGallery() {
        // The gallery opens only when the UI reports saved photos; otherwise a short toast is
        // shown.
        if (mUI.isGalleryHasPhotos()) {
            Intent galleryIntent = new Intent(this, CCGallery.class);
            galleryIntent.putExtra("Navigate", "image/*");
            startActivity(galleryIntent);
            // The interstitial is shown at most once per launch: the flag set here is cleared in
            // onDestroy.
            boolean canshow = mPreferences.getBoolean("ADshowen", false);
        	if(interstitial!=null&&interstitial.isLoaded()&&!canshow){
        		interstitial.show();
        		mPreferences.edit().putBoolean("ADshowen", true).commit();
        	}
        } else {
            Toast.makeText(this, R.string.hint_no_picture, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void goToPreference() {
        // Starting the action mode runs mSettingsActionMode, which adds the settings fragment.
        mActionMode = startSupportActionMode(mSettingsActionMode);
    }

    @Override
    public void openFilterCategorys() {
        if (!mPaused || mIsCameraReady) {
            mUI.openFilter(getSupportFragmentManager());
        }
    }

    @Override
    public void openParamsPanel() {
        if (!mPaused || mIsCameraReady) {
            // The panel receives freshly fetched parameters, so it shows current camera values.
            mUI.openParamPanel(mCameraProxy.getParameters());
        }
    }

    /**
     * Runs once per capture. The name is queued before the task starts so PictureGotTask dequeues
     * the matching entry; the shutter is freed at once while saving continues in the background.
     */
    private final class JpegPictureCallback implements CameraAndView.FilteredPictureCallback {
        private JpegPictureCallback(Location loc) {
            location = loc;
        }

        private Location location;

        @Override
        public void onPictureTaken(final Mat pic, ExifInterface thumExif, Camera camera) {
            mNamedImages.nameNewImage(mCaptureStartTime);

            PictureGotTask task = new PictureGotTask(thumExif, location);
            task.execute(pic);
            mIsTakingPicture = false;
            mUI.enableShutter(true);
        }
    }

    /**
     * Converts the filtered Mat to a bitmap, compresses it to JPEG, passes it to the save service
     * and then plays the capture animation.
     */
    private class PictureGotTask extends AsyncTask<Mat, Void, byte[]> {
        private ExifInterface exif;
        private Location location;
        private int orientation;
        // Read at the capture, before the next one overwrites them.
        private int jpegRotation = mJpegRotation;
        /**
         * Captured when the task is built, like jpegRotation, so later parameter fetches do not
         * change this capture's size.
         */
        private Size s = mParameters.getPictureSize();

        public PictureGotTask(ExifInterface exif, Location loc) {
            this.exif = exif;
            location = loc;
        }

        @Override
        protected byte[] doInBackground(Mat... pics) {
            Mat mat = pics[0];
            // The ARGB_8888 bitmap matches the Mat's width and height before conversion.
            Bitmap pic = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(mat, pic, true);
            byte[] datas = null;
            String title = null;
            long date;
            // Takes the oldest queued name, pairing captures and names in FIFO order.
            NamedImages.NamedEntity name = mNamedImages.getNextNameEntity();
            if (name != null) {
                date = name.date;
            }
            title = name.title;
            orientation = Exif.getOrientation(exif);

            int width;
            int height;

            // When rotation plus EXIF orientation is a multiple of 180 the size is kept, otherwise
            // swapped; e.g. rotation 90, orientation 0 and a 1600x1200 picture give width 1200,
            // height 1600.
            if ((jpegRotation + orientation) % 180 == 0) {
                width = s.width;
                height = s.height;
            } else {
                width = s.height;
                height = s.width;
            }
            if (title == null) {
                Log.e(TAG, "Unbalanced name/data pair");
                pic.recycle();
            } else {
                // Storage directory from preferences, null when none was chosen.
                String dir = mPreferences.getString("pref_camera_storage_key", null);
                datas = Utils.bitmap2Bytes(pic, Bitmap.CompressFormat.JPEG);
                // The save result comes back through mOnMediaSavedListener, which broadcasts the
                // new picture.
                getMediaSaveService().addImage(datas, dir, title, location, width,
                        height, orientation, exif, mOnMediaSavedListener, mContentResolver);
                // The bitmap is recycled once compressed; only the byte array lives on.
                pic.recycle();
            }
            return datas;
        }

        @Override
        protected void onPostExecute(byte[] data) {
            // Runs on the main thread; data is null when no name was available.
            mUI.animateCapture(data, orientation, mMirror);
        }
    }

    /**
     * FIFO of file names. The Vector is synchronized, and removal also locks the queue so the
     * empty check and removal happen together.
     */
    public static class NamedImages {
        private Vector<NamedEntity> mQueue;

        public NamedImages() {
            mQueue = new Vector<NamedEntity>();
        }

        public void nameNewImage(long date) {
            NamedEntity r = new NamedEntity();
            // Title derives from the capture start time set in takePicture.
            r.title = Utils.createJpegName(date);
            r.date = date;
            mQueue.add(r);
        }

        public NamedEntity getNextNameEntity() {
            synchronized (mQueue) {
                if (!mQueue.isEmpty()) {
                    return mQueue.remove(0);
                }
            }
            return null;
        }

        public static class NamedEntity {
            public String title;
            public long date;
        }
    }

    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown orientation (device lying flat) is skipped so the last rounded value
            // remains.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            // Rounding receives the previous value, so the result can depend on the current one,
            // not just the raw angle.
            mOrientation = Utils.roundOrientation(orientation, mOrientation);
        }
    }

    private class MainHandler extends Handler {
        public MainHandler() {
            // Bound to the main looper no matter which thread builds it, so camera setup and UI
            // updates run there.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CAMERA_READY: {
                    int cameraId = msg.arg1;
                    // Order matters: initializeFocusManager sets mMirror, which
                    // initUIByCameraParams then passes to the support params.
                    changedCameraPrefLocalId(cameraId);
                    mParameters = mCameraProxy.getParameters();
                    initializeFocusManager(mParameters);
                    initUIByCameraParams(mParameters);
                    break;
                }
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service becomes usable here; until then getMediaSaveService returns null.
            mMediaSaveService = ((MediaSaveService.LocalBinder) service)
                    .getService();
            // Registers the activity so onQueueStatus can enable or disable the shutter.
            mMediaSaveService.setListener(CameraActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mMediaSaveService != null) {
                mMediaSaveService.setListener(null);
                mMediaSaveService = null;
            }
        }
    };

    private MediaSaveService.OnMediaSavedListener mOnMediaSavedListener = new MediaSaveService.OnMediaSavedListener() {
        @Override
        public void onMediaSaved(Uri uri) {
            // A null uri means nothing was saved, so no broadcast is sent.
            if (uri != null) {
                notifyNewMedia(uri);
            }
        }
    };

    private void bindMediaSaveService() {
        Intent intent = new Intent(this, MediaSaveService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMediaSaveService() {
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

    /**
     * Used by PictureGotTask from its background thread.
     */
    private MediaSaveService getMediaSaveService() {
        return mMediaSaveService;
    }

    private void notifyNewMedia(Uri uri) {
        ContentResolver cr = getContentResolver();
        String mimeType = cr.getType(uri);
        // Only image types send the two new-picture broadcasts; anything else is logged.
        if (mimeType.startsWith("image/")) {
            sendBroadcast(new Intent(
                    "android.hardware.action.NEW_PICTURE", uri));
            sendBroadcast(new Intent(
                    "com.android.camera.NEW_PICTURE", uri));
        } else {
            Log.w(TAG,
                    "Unknown new media with MIME type:" + mimeType + ", uri:"
                            + uri);
        }
    }

    private void initUIByCameraParams(Parameters params) {
        // The object is reused across camera switches and cleared so values from the previous
        // camera do not remain.
        if (mSupportParams == null) {
            mSupportParams = new CameraSupportParams();
        } else {
            mSupportParams.clear();
        }
        mSupportParams.setFrontCamera(mMirror);
        mSupportParams.setSupportedColorEffects(params.getSupportedColorEffects());
        mSupportParams.setSupportedFlashModes(params.getSupportedFlashModes());
        mSupportParams.setSupportedFocusModes(params.getSupportedFocusModes());
        mSupportParams.setSupportedJpegThumbnailSizes(params.getSupportedJpegThumbnailSizes());
        mSupportParams.setSupportedPictureFormats(params.getSupportedPictureFormats());
        mSupportParams.setSupportedPreviewSizes(params.getSupportedPreviewSizes());
        mSupportParams.setSupportedSceneModes(params.getSupportedSceneModes());
        mSupportParams.setSupportedWhiteBalance(params.getSupportedWhiteBalance());

        mSupportParams.setExposureCompensationStep(params.getExposureCompensationStep());
        mSupportParams.setMaxExposureCompensation(params.getMaxExposureCompensation());
        mSupportParams.setMinExposureCompensation(params.getMinExposureCompensation());
        // ISO values come from a raw parameter string split into a list.
        mSupportParams.setSupportISO(Utils.split(params
                .get("iso-values")));
        mSupportParams.setSupportedPictureSizes(params.getSupportedPictureSizes());
        mSupportParams.setMaxZoomValue(params.getMaxZoom());
        mSupportParams.setZoomRatios(params.getZoomRatios());
        mUI.initUIBySupportParams(mSupportParams);
    }

    private void changedCameraPrefLocalId(int cameraId) {
        // Scopes preferences to this camera id, then stores it as preferred so onCreate reopens
        // the same camera.
        mPreferences.setLocalId(this, cameraId);
        mPreferences.writePreferredCameraId(cameraId);
        initCameraBySharedPrefs(mCameraProxy, mPreferences);
    }

    private void initCameraBySharedPrefs(CameraProxy camera, ComboPreferences pre) {
        if (pre != null) {
            // Applies stored preferences to the UI only when preferences exist.
            mUI.initUIByPreferences(pre);
        }
    }

    private void initializeFocusManager(Camera.Parameters params) {
        // Front camera means mirrored preview, passed to FocusManager and used for capture
        // animation.
        mMirror = (mCameraId == CameraBridgeViewBase2.CAMERA_ID_FRONT);
        mFocusManager = new FocusManager(
                this,
                params, this, mMirror, mUI, mPreferences);
        mUI.setFocusManager(mFocusManager);
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        // Focus-move callbacks are registered only when a continuous mode is supported.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || supportedFocusModes.contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mCameraProxy.setAutoFocusMoveCallback(mFocusManager);
        }

        // FocusManager receives preview size and display orientation after construction, both
        // taken from onPreviewUIReady.
        mFocusManager.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mFocusManager.setDisplayOrientation(mCameraDisplayOrientation);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void enableShutterSound(boolean enable) {

        // Camera shutter sound control exists from API 17, so older devices do nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (null != mCameraProxy) {
            mCameraProxy.enableShutterSound(enable);
        }

    }

    private MediaActionSound mMediaActionSound;

    @SuppressLint("NewApi")
    private void playShutterSound() {
        // Same SDK test as in onCreate, so mMediaActionSound is non-null whenever this plays.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mMediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
        }

    }
    
private InterstitialAd interstitial ;
    
    /**
     * The settings action mode hosts the settings fragment: creation shows it with an enter
     * animation, and destruction removes it and clears mActionMode so back presses reach the UI
     * again.
     */
    private ActionMode.Callback mSettingsActionMode = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(0, R.anim.settings_fragment_exit);
            ft.remove(mSettingsFragment);
            ft.commit();
            // Clearing this lets onBackPressed skip straight to the UI on the next press.
            mActionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            View v = CameraActivity.this.getLayoutInflater().inflate(R.layout.settings_action_mode,
                    null);
            mode.setCustomView(v);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.settings_fragment_enter, 0);
            // Replaces whatever is in the settings container with the shared fragment instance.
            ft.replace(R.id.settings, mSettingsFragment);
            ft.commit();
            
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
    };

    @Override
    public void setBlockFocus(boolean focus) {
        mUI.setBlockFocus(focus);
    }


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startTouchAnimation(final View v) {

        // Centers the indicator over v in its parent's coordinates: screen position difference
        // plus half-size offset, e.g. v at x=300, width 100, parent at x=0, indicator width 40
        // gives dx 30 and translationX 330.
        final AnimPressedView selectedIndicator = (AnimPressedView)findViewById(R.id.selectedIndicator);
        int [] location = new int[2];
        v.getLocationOnScreen(location);

        int [] hintLoc = new int[2];
        ((View)selectedIndicator.getParent()).getLocationOnScreen(hintLoc);

        int dx = v.getWidth() / 2 - selectedIndicator.getWidth() / 2;
        int dy = v.getHeight() / 2 - selectedIndicator.getHeight() / 2;

        selectedIndicator.setTranslationX(location[0] - hintLoc[0] + dx);
        selectedIndicator.setTranslationY(location[1] - hintLoc[1] + dy);

        selectedIndicator.setVisibility(View.VISIBLE);
        // Above JELLY_BEAN the indicator grows and fades out; on older versions it is only shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            selectedIndicator.animate().scaleX(2f).scaleY(2f).alpha(0f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Resetting scale and alpha leaves the indicator ready for the next
                            // tap.
                            selectedIndicator.setVisibility(View.INVISIBLE);
                            selectedIndicator.setScaleX(1f);
                            selectedIndicator.setScaleY(1f);
                            selectedIndicator.setAlpha(1f);
                        }
                    });
        }


	}
	
    @Override
    public void onAppInfoLoaded(ArrayList<GiftEntity> retultList) {
    	// Receives the result of startAppInfoLoadTask and passes it back to the promotion SDK.
    	PromotionSDK.InitAppInfoList(retultList);
		PromotionSDK.UpdateNewcount();
    }

}
