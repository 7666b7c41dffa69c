/*
 * Lays out and drives the photo-mode control overlay, turning button taps, flings and pinch zoom
 * into calls on a PhotoController. Clicks go through onClick, which cycles the local timer, flash
 * and guide-line states and then tells the controller the new value. The filter panel is a
 * fragment swapped into the filter container, and the isFilterCtlOpen flag gates panel navigation
 * and back handling. The zoom seek bar and ZoomRender share the camera's zoom range and update
 * each other, and a Handler message hides the bar after a delay. initFilterCategory must run
 * before initCtlBySupportParams, and openFilter must run before closeFilter.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.List;

import net.ralnelio.kxcamera3.control.CountDownListener;
import net.ralnelio.kxcamera3.control.PhotoController;
import net.ralnelio.kxcamera3.model.CameraParamsHelper;
import net.ralnelio.kxcamera3.model.CameraSupportParams;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * 照相模式的UI总控制器
 *
 */
public class PhotoCtlOverlay extends RelativeLayout implements View.OnClickListener,
		OnFiltChange, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = PhotoCtlOverlay.class.getCanonicalName();
	
	/**
	 * Message code handled by mHandler. It is posted 4000 ms after inflation and 3000 ms after
	 * each zoom gesture ends, and removed when a zoom gesture starts, so the bar stays up while
	 * zooming.
	 */
	private static final int HIDE_ZOOM_BAR = 1;
	private ShutterButton mShutterBtn;
	private LinearLayout mSetting_Choose;
	private ImageButton mFilterBtn;//滤镜
	private ThumbnailView mThumbnailBtn;// 缩略图
	private ImageView mParamsBtn;// 参数
	private LinearLayout mParamsllt,mSettingllt,mGuide_llt;
    private ImageButton mCameraSwitchBtn;// 切换前后摄像头
	private ImageButton mMoreBtn;// 更多
	private ImageView mSettingsBtn;// 设置，进入二级设置菜单
	private ImageButton mFlashBtn;// 闪光灯
	private VerticalSeekBar mZoomSeekBar;
	private ZoomRender mZoomRender;// 缩放框
    private ImageButton mTimerBtn;// 延时拍摄
    private FrameLayout ctl_flt;// 滤镜容器
	private ImageView mGuideLineBtn;
    /**
     * Set true only once openFilter commits the fragment and false by closeFilter; Left, Right and
     * onBackPressed read it to decide whether the filter panel is showing.
     */
    private boolean isFilterCtlOpen=false;

	private Context mContext;
	private FragmentManager mFm;

	private PhotoController mController;
	
	private PreviewFilterCategory2 mFilterCtl;//滤镜UI
	
	/**
	 * Refreshed on every layout pass; onFling compares fling coordinates against it to ignore
	 * gestures made over the filter panel.
	 */
	private int top;//滤镜容器顶端位置

	private MoreControlPanel settings_bar;
	private boolean mIsGuideLineOn = false;
    /**
     * Pressing the timer button cycles these in declaration order and wraps to OFF, matching
     * delays of 0, 3, 6 and 9 seconds.
     */
    private enum TimerState {
        OFF,
        THIRD,
        SIXTH,
        NINTH
    }
    private TimerState mTimerState = TimerState.OFF;
    private long startTime = 0;
    private long endTime = 0;
    private boolean ChangeEnable=false;
    private boolean isclick;
    private int lastX;
    private int lastY;
    private MoreControlPanel mMorePanel;
    /**
     * Localized labels, read once in the constructor, that are sent to the controller together
     * with the flash mode.
     */
    private String mON,mAuto,mOFF;
	public PhotoCtlOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		  mON = mContext.getString(R.string.on);
	        mAuto = mContext.getString(R.string.auto);
	        mOFF = mContext.getString(R.string.off);
	}

    public void Left() {
        // Only acts while the filter panel is open; sends ADDPOS, the same code as a leftward
        // fling.
        if (isFilterCtlOpen) {
            mFilterCtl.Change(PreviewFilterCategory2.ADDPOS);
        }
        Log.d(TAG,  isFilterCtlOpen ? "Y" : "N");


    }

    public void Right() {
        // Only acts while the filter panel is open; sends DESCPOS, the same code as a rightward
        // fling.
        if (isFilterCtlOpen) {
            mFilterCtl.Change(PreviewFilterCategory2.DESCPOS);
        }
        Log.d(TAG,  isFilterCtlOpen ? "Y" : "N");

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }
    
    /**
     * Returns true when the back press was used here. The more-settings panel is closed first;
     * only when it is hidden is an open filter panel closed. Returning false leaves handling to
     * the caller.
     */
    public boolean onBackPressed(){
        boolean ret = true;
        if(mSetting_Choose.isShown()){
            switchMorePanel();
        }else if(isFilterCtlOpen){
            this.closeFilter();
        }else{
            ret = false;
        }
        return ret;
    }
    
	/**
	 * Runs once after inflation. Each id must exist in the inflated layout with the cast type, and
	 * the overlay itself listens to every button and the zoom bar.
	 */
	private void initView() {
		mShutterBtn = (ShutterButton) findViewById(R.id.btn_shutter);
		mShutterBtn.enableTouch(true);
		mSetting_Choose=(LinearLayout) findViewById(R.id.setting_choose);
		mFilterBtn = (ImageButton) findViewById(R.id.btn_preview_filter);
		mThumbnailBtn = (ThumbnailView) findViewById(R.id.btn_image_thumb);
		mParamsBtn = (ImageView) findViewById(R.id.btn_params);
		mParamsllt = (LinearLayout) findViewById(R.id.llt_params);
		mGuide_llt=(LinearLayout) findViewById(R.id.llt_guide_line);
		mSettingllt = (LinearLayout) findViewById(R.id.llt_setting);
		mZoomSeekBar = (VerticalSeekBar) findViewById(R.id.sb_camera_zoom);
		mZoomRender = (ZoomRender) findViewById(R.id.zoom_render);
		settings_bar=(MoreControlPanel)findViewById(R.id.settings_bar);
		mMoreBtn = (ImageButton) findViewById(R.id.btn_more);
		mCameraSwitchBtn = (ImageButton) findViewById(R.id.btn_camera);
		mGuideLineBtn = (ImageView) findViewById(R.id.btn_guide_line);
		mFlashBtn = (ImageButton) findViewById(R.id.btn_flash);
		mTimerBtn = (ImageButton) findViewById(R.id.btn_timer);
		mSettingsBtn = (ImageView) findViewById(R.id.btn_setting);
		ctl_flt = (FrameLayout) findViewById(R.id.filter_container);
		mFilterBtn.setOnClickListener(this);
		mThumbnailBtn.setOnClickListener(this);
		mParamsllt.setOnClickListener(this);
		mSettingllt.setOnClickListener(this);
		mCameraSwitchBtn.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mGuide_llt.setOnClickListener(this);
		mFlashBtn.setOnClickListener(this);
		mTimerBtn.setOnClickListener(this);
		mZoomSeekBar.setOnSeekBarChangeListener(this);
		// The zoom bar first hides 4000 ms after inflation.
		mHandler.sendEmptyMessageDelayed(HIDE_ZOOM_BAR, 4000);
		gestureDetector = new GestureDetector(mContext, onGestureListener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	/**
	 * 这是计算 ctl_flt 到顶端的距离
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The filter container's top edge from getTop, which is relative to its parent, is cached
		// here so onFling can compare it with touch y values without querying the view on each
		// gesture.
		top= ctl_flt.getTop();
	}

	/**
	 * Needs mFilterCtl from initFilterCategory, since the supported color effects are passed to it
	 * at the end. The seek bar and ZoomRender get the same maximum so their progress values line
	 * up.
	 */
	public void initCtlBySupportParams(CameraSupportParams supportParams) {
		mSupportParams = supportParams;
		mZoomSeekBar.setMax(mSupportParams.getMaxZoomValue());
		mZoomRender.setZoomMax(mSupportParams.getMaxZoomValue());
		mZoomRender.setOnZoomChangeListener(new ZoomChangeListener());
		// The front camera gets a disabled flash button with the closed icon, and the flash state
		// goes back to off.
		if (mSupportParams.isFrontCamera()) {
			mFlashState = "off";
			mFlashBtn.setImageResource(R.drawable.btn_icon_flashlight_close);
			mFlashBtn.setEnabled(false);
		} else {
			mFlashBtn.setEnabled(true);
		}
		
		mFilterCtl.setCameraColorEffectList(supportParams.getSupportedColorEffects());

	}

	/**
	 * Obtains the filter fragment from PreviewFilterCategory2.getInstance. openFilter does nothing
	 * until this has run.
	 */
	public void initFilterCategory(String effect,String shortcut){
		mFilterCtl = PreviewFilterCategory2
				.getInstance(effect,shortcut);
	}
	/**
	 * The shutter button reports straight to the controller; all other handlers check mController
	 * for null and do nothing before this call.
	 */
	public void setController(PhotoController controller) {
		mController = controller;
		mShutterBtn.setOnShutterButtonListener(mController);
	}

	public void enableShutter(boolean enable) {
		mShutterBtn.enableTouch(enable);
	}
	
	public CountDownListener getShutterCountDownListener() {
		return mShutterBtn;
	}
	
    public boolean isFilterCtlPanelOpened() {
        return (this.isFilterCtlOpen );
    }
	
	/**
	 * Keeps the most recent FragmentManager for closeFilter. The fragment replaces whatever is in
	 * the filter container with a slide-in animation. If mFilterCtl is null nothing happens and
	 * the flag stays false.
	 */
	public void openFilter(FragmentManager fm){
		if(mFm!=fm){
			mFm = fm;
		}
		if(mFilterCtl!=null){
			FragmentTransaction trans = mFm.beginTransaction();
			trans.setCustomAnimations(R.anim.slide_in_bottom, 0);
			trans.replace(R.id.filter_container,mFilterCtl);
			trans.commit();
			isFilterCtlOpen = true;
		}
	}
	
	/**
	 * Uses the FragmentManager stored by openFilter, so it must come after at least one openFilter
	 * call. Removing the fragment plays the slide-out exit animation.
	 */
	public void closeFilter(){
		FragmentTransaction trans = mFm.beginTransaction();

		trans.setCustomAnimations(0,
				R.anim.slide_out_bottom);
		trans.remove(mFilterCtl);
		trans.commit();
		isFilterCtlOpen = false;
	}

	/**
	 * A null bitmap leaves the current thumbnail image in place.
	 */
	public void updataThumbnail(Bitmap bm, boolean animate) {
		if (bm != null) {
			mThumbnailBtn.setImageBitmap(bm);
		}
	}

	public void beginThumbnailProcess() {
		mThumbnailBtn.beginProcess();
	}

	public void finishThumbnailProgress() {
		mThumbnailBtn.finishProgress();
	}

	private void setShutterTimer(int second) {
		mShutterBtn.setTime(second);
	}

	/**
	 * Restores the timer state and icon without notifying the controller. Any value other than 0,
	 * 3, 6 or 9 leaves both unchanged.
	 */
	public void initTimer(int time) {
		switch (time) {
		case 0:
			mTimerState = TimerState.OFF;
			mTimerBtn.setImageResource(R.drawable.btn_icon_time_normal);
			break;
		case 3:
			mTimerState = TimerState.THIRD;
			mTimerBtn.setImageResource(R.drawable.btn_icon_time3_normal);
			break;
		case 6:
			mTimerState = TimerState.SIXTH;
			mTimerBtn.setImageResource(R.drawable.btn_icon_time6_normal);
			break;
		case 9:
			mTimerState = TimerState.NINTH;
			mTimerBtn.setImageResource(R.drawable.btn_icon_time9_normal);
			break;
		default:
			break;
		}
	}

	public ZoomRender getZoomRender() {
		return mZoomRender;
	}

	/**
	 * Unlike the guide-line click path, this only updates the local flag and icon and does not
	 * call the controller.
	 */
	public void setGuideLineState(boolean enable) {
		mIsGuideLineOn = enable;
		if(mIsGuideLineOn){
			mGuideLineBtn.setImageResource(R.drawable.kx_guide_line_on);
		}else{
			mGuideLineBtn.setImageResource(R.drawable.kx_guide_line_off);
		}
	}

	private CameraSupportParams mSupportParams;
	
	private GestureDetector gestureDetector;
	

	/**
	 * While the more panel is shown, an ACTION_DOWN outside settings_bar closes it and returns
	 * false. Events with two or more pointers are consumed without going to the gesture detector,
	 * so pinch input never counts as a fling. Everything else is left to the detector.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
	    boolean consume = false;
        if(mSetting_Choose.isShown() && event.getAction()==MotionEvent.ACTION_DOWN && !(settings_bar.isTouched())) {
            switchMorePanel();
        } else {
          if(event.getPointerCount() >= 2){//多指操作时直接消费事件
            consume = true;
          } else {
            consume = gestureDetector.onTouchEvent(event);
          }
        }
	    
	    return consume;
	}

	/**
	 * Toggles on isShown. INVISIBLE keeps the panel's layout space, so hiding it does not reflow
	 * siblings.
	 */
	private void switchMorePanel() {
	    if(mSetting_Choose.isShown()) {
	        mSetting_Choose.setVisibility(View.INVISIBLE);
	    } else {
	        mSetting_Choose.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();
            // Y grows downward, so both points having y greater than top means the whole fling
            // happened over or below the filter container. It is reported as handled without
            // switching filters.
            if((e1.getY() > PhotoCtlOverlay.this.top && e2.getY() > PhotoCtlOverlay.this.top))
                return true;
			// Rightward fling sends DESCPOS and leftward sends ADDPOS, the same codes as Right()
			// and Left(); a purely vertical fling (x == 0) sends nothing.
			if (x > 0) {
				mFilterCtl.Change(PreviewFilterCategory2.DESCPOS);

			} else if (x < 0) {
				mFilterCtl.Change(PreviewFilterCategory2.ADDPOS);
			}
			return true;

		}
	};
	/**
	 * Visibility becomes INVISIBLE only in onAnimationEnd, so the bar stays visible while the exit
	 * animation plays.
	 */
	private void hideZoomBar(){
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.settings_dialog_exit);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mZoomSeekBar.setVisibility(View.INVISIBLE);
			}
		});
		mZoomSeekBar.startAnimation(anim);
	}
	
	private void showZoomBar(){
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.settings_dialog_enter);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mZoomSeekBar.setVisibility(View.VISIBLE);
			}
		});
		// Clears any animation still running on the bar, such as a pending exit, before the enter
		// animation starts.
		mZoomSeekBar.clearAnimation();
		mZoomSeekBar.startAnimation(anim);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_more:
			switchMorePanel();
			break;
		case R.id.llt_setting:
			if (mController != null) {
				mController.goToPreference();
			}
			break;
		// Example: from OFF a press sends 3 and moves to THIRD, and from NINTH a press sends 0 and
		// returns to OFF. Both the state and the icon change only when a controller is set.
		case R.id.btn_timer:
			if (mController != null) {
				int time = 0;
				if (mTimerState == TimerState.OFF) {
					time = 3;
					mTimerState = TimerState.THIRD;
					mTimerBtn
							.setImageResource(R.drawable.btn_icon_time3_normal);
                    //定时器
				} else if (mTimerState == TimerState.THIRD) {
					time = 6;
					mTimerState = TimerState.SIXTH;
					mTimerBtn
							.setImageResource(R.drawable.btn_icon_time6_normal);
				} else if (mTimerState == TimerState.SIXTH) {
					time = 9;
					mTimerState = TimerState.NINTH;
					mTimerBtn
							.setImageResource(R.drawable.btn_icon_time9_normal);
				} else if (mTimerState == TimerState.NINTH) {
					time = 0;
					mTimerState = TimerState.OFF;
					mTimerBtn.setImageResource(R.drawable.btn_icon_time_normal);
				}
				mController.setTimer(time);
			}
			break;
		// The cycle depends on the camera. If "auto" is among the supported flash modes the order
		// is off, auto, on, off. If it is not, the order is off, on, off. The mode string and its
		// label go to the controller together.
		case R.id.btn_flash:
			if (mController != null) {
			    if("off".equals(mFlashState)) {
                    if(CameraParamsHelper.isSupported("auto", mSupportParams.getSupportedFlashModes())) {
                        mFlashState = "auto";
                        mFlashBtn.setImageResource(R.drawable.btn_icon_flashlight_auto);
                        mFlashDescription = mAuto;
                    } else {
                        mFlashState = "on";
                        mFlashBtn.setImageResource(R.drawable.btn_icon_flashlight_open);
                        mFlashDescription = mON;
                    }
                } else if("on".equals(mFlashState)) {
                    mFlashState = "off";
                    mFlashBtn.setImageResource(R.drawable.btn_icon_flashlight_close);
                    mFlashDescription = mOFF;
                } else if("auto".equals(mFlashState)) {
                    mFlashState = "on";
                    mFlashBtn.setImageResource(R.drawable.btn_icon_flashlight_open);
                    mFlashDescription = mON;
                }
			    
				mController.setFlashLight(mFlashState,mFlashDescription);
			}
			break;
		case R.id.btn_camera:
			if (mController != null) {
				mController.switchCamera();
			}
			break;
		// Both the flag and the icon change only when a controller exists, so the icon always
		// matches what the controller was last told.
		case R.id.llt_guide_line:
			if (mController != null) {
				mIsGuideLineOn = !mIsGuideLineOn;
				mController.setGuideLine(mIsGuideLineOn);
				if(mIsGuideLineOn){
					mGuideLineBtn.setImageResource(R.drawable.kx_guide_line_on);
				}else{
					mGuideLineBtn.setImageResource(R.drawable.kx_guide_line_off);
				}
				
			}
			break;
		case R.id.llt_params:
			if (mController != null) {
				mController.openParamsPanel();
			}
			break;
		case R.id.btn_image_thumb:
			if (mController != null) {
				mController.goToGallery();
			}
			break;
		case R.id.btn_preview_filter:
		    
			if (mController != null) {
				mController.openFilterCategorys();
			}
			break;
		}
	}

	/**
	 * Only user drags are forwarded. Programmatic setProgress calls from onZoomValueChanged report
	 * fromUser as false, which stops the update from feeding back into setZoom.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (mController != null) {
				mController.setZoom(progress);
			}
			if (mZoomRender != null) {
				mZoomRender.setZoom(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this view, and hideZoomBar runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_ZOOM_BAR:
				hideZoomBar();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives pinch-zoom callbacks from ZoomRender and keeps focus blocking, the zoom bar's
	 * visibility and its progress in step with the gesture.
	 */
	private class ZoomChangeListener implements
			ZoomRender.OnZoomChangedListener {

		@Override
		public void onZoomStart() {
			if(mController!=null){
				mController.setBlockFocus(true);
			}
			mHandler.removeMessages(HIDE_ZOOM_BAR);
			showZoomBar();
		}

		@Override
		public void onZoomEnd() {
			if (mController != null) {
				mController.setBlockFocus(false);
			}

			// Re-arms the hide timer, so the bar disappears 3000 ms after the last gesture ends
			// unless another gesture starts first.
			mHandler.sendEmptyMessageDelayed(HIDE_ZOOM_BAR, 3000);
		}

		@Override
		public void onZoomValueChanged(int index) {
			// Requires a controller. The index returned by setZoom is looked up in getZoomRatios
			// so the render shows the ratio, while without support params it shows the raw index.
			int zoom = mController.setZoom(index);
			if (mZoomRender != null) {
			    if(mSupportParams != null) {
	                List<Integer> supportedZoomArray = mSupportParams.getZoomRatios();
	                mZoomRender.setZoomValue(supportedZoomArray.get(zoom));
			    } else {
			        mZoomRender.setZoomValue(zoom);
			    }
			}
			
			if (mZoomSeekBar != null) {
				// Moves the seek bar to the gesture's index. fromUser is false for this call, so
				// onProgressChanged ignores it.
				mZoomSeekBar.setProgress(index);
			}
		
		}

	}

    /**
     * Holds one of "off", "on" or "auto". It starts at "off" and is forced back to "off" for the
     * front camera.
     */
    private String mFlashState= "off";
    private String mFlashDescription;
    
}
