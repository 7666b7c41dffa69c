/*
 * A LinearLayout panel with five SeekBarRadioGroup bars (focus mode, ISO, white balance, scene,
 * exposure) that lets the user pick camera settings and passes each pick to a listener. After
 * inflation the bars are looked up and routed to this panel. setCameraSupportParams posts a
 * message, and its handler intersects the preset resource arrays with what the camera reports,
 * stores the resulting item lists and refreshes the bars. setParamters then moves each bar to the
 * position of the camera's current value, and onCheckedChanged maps a chosen position back through
 * the same lists. Both index into those lists, so the lists must be loaded before either runs.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.ralnelio.kxcamera3.model.CameraParamItem;
import net.ralnelio.kxcamera3.model.CameraSupportParams;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * 此控件用于解释ISO, Scene Mode, Exposure Compensation, White Balance, Focus Mode
 * .设计方法: 以配置文件的值为基准, Camera值为筛选标准. 所以: 1. 如果出现取值Camera支持, 但配置文件没设置, 则显示会缺项, 及外观效果上会缺少按钮 2.
 * 如果出现取值配置文件设置, Camera不支持, 则此配置项被去除. 3. 已经确定了的指示物顺序和取值顺序
 * 4. 更新显示效果的方法updataView() 5. 结构按 R.id.focus_mode, R.id.iso, R.id.scene_mode,
 * R.id.exposure_compensation, R.id.white_balance进行构建. 6.
 * 内部ParamsPanel.OnCameraParamsChangedListener接口为外围监听事件
 */
public class ParamsPanel extends LinearLayout implements SeekBarRadioGroup.OnCheckedChangeListener {

	private static final String TAG = ParamsPanel.class.getCanonicalName();

	/** 聚焦模式选择 */
	private SeekBarRadioGroup mFocusModeBar;

	/** ISO选择 */
	private SeekBarRadioGroup mISOBar;

	/** 白平衡选择 */
	private SeekBarRadioGroup mWhiteBalanceBar;

	/** 场景选择 */
	private SeekBarRadioGroup mSceneModeBar;

	/** 曝光选择 */
	private SeekBarRadioGroup mExposureCompensationBar;

	/**
	 * Holds the camera's supported values. It is null until setCameraSupportParams, and while it
	 * is null onCheckedChanged ignores every pick.
	 */
	private CameraSupportParams mCameraSupportParams;

	/**
	 * 根据配置文件及Camera Support取值, 获得确定后的取值及提示列表.
	 */
	private List<CameraParamItem<String>> mAvailableWBParams;
	/**
	 * Index i of each list matches position i on its bar, because the indicators are built from
	 * the list in order. The ISO list is null when the camera gives no ISO list.
	 */
	private List<CameraParamItem<String>> mAvailableISOParams;
	private List<CameraParamItem<String>> mAvailableSCEParams;
	private List<CameraParamItem<String>> mAvailableFocusParams;
	/**
	 * Null when the exposure range has a zero bound, which hides the exposure bar.
	 */
	private List<CameraParamItem<Integer>> mAvailableExposureParams;

	/**
	 * 是否需要显示聚焦模式按钮
	 */
	private boolean isFocusModeBarAvailable = false;

	/**
	 * May be null, in which case picks are dropped silently.
	 */
	private OnCameraParamsChangedListener mListener;

	/** iso是否支持 */
	private boolean isISOSupported = false;

	/** 是否处于按下状态 */
	private boolean isTouched = false;

	/**
	 * True from a DOWN event on the panel until the following UP or CANCEL, so callers can tell
	 * whether a gesture is in progress.
	 */
	public boolean isTouched() {
		return isTouched;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// isTouched is true between DOWN and UP or CANCEL on the panel, and stays so across the
		// moves in between.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			isTouched = true;
		else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
			isTouched = false;
		// The flag is recorded before dispatch, and the super result is returned unchanged, so
		// child bars still receive every event.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The bars are not usable here; they are looked up only after inflation.
	 */
	public ParamsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children exist only once inflation has finished, so looking them up any earlier would
		// find nothing.
		initView();
	}

	/**
	 * All five ids must be present in the inflated layout, since each bar is used without a null
	 * check.
	 */
	private void initView() {
		mFocusModeBar = (SeekBarRadioGroup) findViewById(R.id.focus_mode);
		mISOBar = (SeekBarRadioGroup) findViewById(R.id.iso);
		mWhiteBalanceBar = (SeekBarRadioGroup) findViewById(R.id.white_balance);
		mSceneModeBar = (SeekBarRadioGroup) findViewById(R.id.scene_mode);
		mExposureCompensationBar = (SeekBarRadioGroup) findViewById(R.id.exposure_compensation);

		// One listener serves all five bars, and onCheckedChanged tells them apart by view id.
		mFocusModeBar.setOnCheckedChangeListener(this);
		mISOBar.setOnCheckedChangeListener(this);
		mWhiteBalanceBar.setOnCheckedChangeListener(this);
		mSceneModeBar.setOnCheckedChangeListener(this);
		mExposureCompensationBar.setOnCheckedChangeListener(this);
	}

	/**
	 * ISO is shown only when isISOSupported is true, and exposure only when its list is non-null.
	 * Focus uses INVISIBLE rather than GONE, so it keeps its layout space. White balance and scene
	 * are always shown, so their lists must be non-null.
	 */
	private void updataView() {

		if (isISOSupported) {
			mISOBar.setIndicators(getDrawableList(mAvailableISOParams));
			mISOBar.setVisibility(View.VISIBLE);
		} else {
			mISOBar.setVisibility(View.GONE);
		}

		mWhiteBalanceBar.setIndicators(getDrawableList(mAvailableWBParams));
		mSceneModeBar.setIndicators(getDrawableList(mAvailableSCEParams));
		if (mAvailableExposureParams != null) {
			mExposureCompensationBar.setIndicators(getDrawableList(mAvailableExposureParams));
			mExposureCompensationBar.setVisibility(View.VISIBLE);
		} else {
			mExposureCompensationBar.setVisibility(View.GONE);
		}

		if (isFocusModeBarAvailable) {
			mFocusModeBar.setIndicators(getDrawableList(mAvailableFocusParams));
			mFocusModeBar.setVisibility(View.VISIBLE);
		} else {
			mFocusModeBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * fromUser is not consulted, so every change the bar reports reaches the listener, whatever
	 * its source. checkedPos must lie within the list for that bar.
	 */
	@Override
	public void onCheckedChanged(SeekBarRadioGroup sbRadioGroup, int checkedPos, boolean fromUser) {
		if (mCameraSupportParams == null) {
			return;
		}

		int id = sbRadioGroup.getId();
		switch (id) {
		case R.id.focus_mode:
			CameraParamItem<String> focusModeParam = mAvailableFocusParams.get(checkedPos);
			if (mListener != null) {
				mListener.setFocusMode(focusModeParam.getValue(), focusModeParam.getDetails());
			}
			break;
		case R.id.iso:
			// Guards the ISO list, which can be null or hold a single item while the bar is
			// hidden.
			if (isISOSupported) {
				CameraParamItem<String> isoParam = mAvailableISOParams.get(checkedPos);
				if (mListener != null) {
					mListener.setISO(isoParam.getValue(), isoParam.getDetails());
				}
			}
			break;

		case R.id.white_balance:
			CameraParamItem<String> wbParam = mAvailableWBParams.get(checkedPos);
			if (mListener != null) {
				mListener.setWhiteBalance(wbParam.getValue(), wbParam.getDetails());
			}
			break;

		case R.id.scene_mode:
			CameraParamItem<String> sceParam = mAvailableSCEParams.get(checkedPos);
			if (mListener != null) {
				mListener.setSceneMode(sceParam.getValue(), sceParam.getDetails());
			}
			break;

		// The value passed on is a step count, not EV, as built by buildExposureCompensation.
		case R.id.exposure_compensation:
			CameraParamItem<Integer> exposureParam = mAvailableExposureParams.get(checkedPos);
			if (mListener != null) {
				mListener.setExposureCompensation(exposureParam.getValue(), exposureParam.getDetails());
			}
			break;
		default:
			break;
		}
	}

	public interface OnCameraParamsChangedListener {
		/**
		 * 设置iso
		 * 
		 * @param s
		 *            iso值
		 * @param details
		 *            iso的提示
		 */
		void setISO(String s, String details);

		/**
		 * 设置场景
		 * 
		 * @param s
		 *            场景参数
		 * @param details
		 *            场景提示
		 */
		void setSceneMode(String s, String details);

		/**
		 * 设置白平衡
		 * 
		 * @param s
		 *            白平衡参数
		 * @param details
		 *            白平衡提示
		 */
		void setWhiteBalance(String s, String details);

		/**
		 * 设置曝光度
		 * 
		 * @param value
		 *            曝光度参数
		 * @param details
		 *            曝光度提示
		 */
		void setExposureCompensation(int value, String details);

		/**
		 * 设置聚焦模式
		 * 
		 * @param s
		 *            聚焦模式参数
		 * @param details
		 *            聚焦模式提示
		 */
		void setFocusMode(String s, String details);
	}

	/**
	 * Replaces any earlier listener; passing null turns reporting off.
	 */
	public void setParamsChangedListener(OnCameraParamsChangedListener listener) {
		this.mListener = listener;

	}

	/**
	 * 此方法用于接收Camera的取值.
	 */
	public void setCameraSupportParams(CameraSupportParams supportParams) {
		// Building the lists is posted rather than done inline, so this returns before the lists
		// exist. Calls to setParamters made right after this can still see the old or null lists.
		mCameraSupportParams = supportParams;
		mHandler.sendEmptyMessage(WHAT_LOAD_PRESET_VALUES);
	}

	/**
	 * Read once at construction, from the view's context.
	 */
	private Resources mRes = getResources();

	/**
	 * 设置拍照参数
	 */
	public void setParamters(Camera.Parameters parameters) {
		// Camera.Parameters has no ISO getter, so ISO is read by its raw key and may be null.
		String iso = parameters.get("iso");
		// Exposure compensation is an index in steps, matching the values stored by
		// buildExposureCompensation.
		int exposure = parameters.getExposureCompensation();
		String focusMode = parameters.getFocusMode();
		String scene = parameters.getSceneMode();
		String whiteBalance = parameters.getWhiteBalance();

		String log = "iso = " + iso + " exposure = " + exposure + " flashMode = " + focusMode + " scene = " + scene
				+ " whiteBalance = " + whiteBalance;
		Log.d(TAG, " setParamters " + log);

		/** 聚焦模式为continuous-picture或continuous-video时, 按auto处理 */
		if (focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
				|| focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
			focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		}

		// Each lookup returns -1 when the value is absent, the list is null or the value is null.
		int isoPos = findParamInAvailablePos(mAvailableISOParams, iso);
		int exposurePos = findParamInAvailablePos(mAvailableExposureParams, exposure);
		int focusModePos = findParamInAvailablePos(mAvailableFocusParams, focusMode);
		int scenePos = findParamInAvailablePos(mAvailableSCEParams, scene);
		int wbPos = findParamInAvailablePos(mAvailableWBParams, whiteBalance);

		// Focus moves only on a real match. The other bars receive their position as is, including
		// -1.
		if (isFocusModeBarAvailable && focusModePos >= 0) {
			mFocusModeBar.setCheckedPos(focusModePos);
		}
		if (isISOSupported) {
			mISOBar.setCheckedPos(isoPos);
		}
		if (mAvailableExposureParams != null) {
			mExposureCompensationBar.setCheckedPos(exposurePos);
		}
		mSceneModeBar.setCheckedPos(scenePos);
		mWhiteBalanceBar.setCheckedPos(wbPos);
	}

	/**
	 * 根据传入的参数寻找所在的位置, 未找到时返回-1.
	 */
	private <T> int findParamInAvailablePos(List<CameraParamItem<T>> availableList, T value) {
		// Matching uses equals, so the boxed exposure value compares by number. The first match
		// wins, for example exposure 3 against values [-9,-6,-3,0,3,6,9] gives 4.
		if (availableList != null && value != null) {
			for (int i = 0; i < availableList.size(); i++) {
				CameraParamItem<T> item = availableList.get(i);
				if (value.equals(item.getValue())) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * The only message code the handler acts on.
	 */
	private static final int WHAT_LOAD_PRESET_VALUES = 1;
	/**
	 * Created during construction, so messages run on the looper of the thread that built the
	 * panel.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (WHAT_LOAD_PRESET_VALUES == msg.what) {
				/** 加载预定义参数, 并去除无效参数值 */
				mAvailableWBParams = wbFilter(mRes, mCameraSupportParams.getSupportedWhiteBalance());
				mAvailableSCEParams = sceFilter(mRes, mCameraSupportParams.getSupportedSceneModes());
				// Arguments are passed as max, min, step in that order.
				mAvailableExposureParams = buildExposureCompensation(mRes,
						mCameraSupportParams.getMaxExposureCompensation(),
						mCameraSupportParams.getMinExposureCompensation(),
						mCameraSupportParams.getExposureCompensationStep());
				mAvailableISOParams = isoFilter(mRes, mCameraSupportParams.getSupportISO());
				if (mAvailableISOParams!=null &&mAvailableISOParams.size()>1) { //2个以上可用ISO， 才显示
					isISOSupported = true;
				} else {
					isISOSupported = false;
				}
				// Unlike ISO, a null focus-mode list throws here, and the exception is not caught
				// in this handler.
				mAvailableFocusParams = focusModeFilter(mRes,mCameraSupportParams.getSupportedFocusModes());
				// The bar needs at least three focus modes. With two, for example auto and
				// infinity, it stays invisible.
				if ( mAvailableFocusParams.size() > 2) {
					isFocusModeBarAvailable = true;
				} else {
					isFocusModeBarAvailable = false;
				}

				// Called only after every list is assigned, since updataView reads all of them.
				updataView();
			}
		}

	};

	/**
	 * 按照聚焦模式参数进行筛选
	 * 
	 * @param res
	 *            app本身支持的预设取值来源
	 * @param supportFocusParams
	 *            手机支持
	 */
	private List<CameraParamItem<String>> focusModeFilter(Resources res, List<String> supportFocusParams ) {

		// Null input throws instead of returning null, which stops the whole load.
		if ((res == null)|| (supportFocusParams == null)) {
			throw new NullPointerException("CameraParamsPanel wbFilter(Resources res, List<String> support)");
		}

		// The three arrays are parallel: index i of values, details and indicators describes the
		// same option.
		String[] presetFocusModeValues = res.getStringArray(R.array.focus_mode_values);
		String[] presetDetails = res.getStringArray(R.array.focus_mode_details);
		TypedArray presetFocusModeIndicaters = res.obtainTypedArray(R.array.focus_mode_indicaters);

		List<CameraParamItem<String>> result = paramFilter(presetFocusModeValues, presetFocusModeIndicaters, presetDetails,
				supportFocusParams);

		// Recycled only after paramFilter has pulled its drawables out.
		presetFocusModeIndicaters.recycle();
		return result;
	}

	/**
	 * 按照白平衡参数进行筛选.
	 */
	private List<CameraParamItem<String>> wbFilter(Resources res, List<String> support) {
		// Same contract as focusModeFilter, using the white-balance arrays.
		if ((res == null) || (support == null)) {
			throw new NullPointerException("CameraParamsPanel wbFilter(Resources res, List<String> support)");
		}

		String[] presetWBValues = res.getStringArray(R.array.white_balance_values);
		String[] presetDetails = res.getStringArray(R.array.white_balance_details);
		TypedArray presetWBIndicaters = res.obtainTypedArray(R.array.white_balance_indicaters);

		List<CameraParamItem<String>> result = paramFilter(presetWBValues, presetWBIndicaters, presetDetails, support);

		presetWBIndicaters.recycle();
		return result;
	}

	/**
	 * 按照场景参数进行筛选.
	 */
	private List<CameraParamItem<String>> sceFilter(Resources res, List<String> support) {
		// Same contract, using the scene arrays.
		if ((res == null) || (support == null)) {
			throw new NullPointerException("CameraParamsPanel sceFilter(Resources res, List<String> support)");
		}

		String[] presetSCEValues = res.getStringArray(R.array.sce_values);
		String[] presetDetails = res.getStringArray(R.array.sce_details);
		TypedArray presetSCEIndicaters = res.obtainTypedArray(R.array.sce_indicaters);

		List<CameraParamItem<String>> result = paramFilter(presetSCEValues, presetSCEIndicaters, presetDetails, support);

		presetSCEIndicaters.recycle();
		return result;
	}

	/**
	 * iso筛选<br>
	 * 与其他筛选不同, res或support为null时不抛出异常, 而是返回null.
	 */
	private List<CameraParamItem<String>> isoFilter(Resources res, List<String> support) {

		// Stays null when either input is null, which the handler treats as no ISO support.
		List<CameraParamItem<String>> result = null;

		if ((res != null) && (support != null)) {
			String[] presetISOValues = res.getStringArray(R.array.iso_values);
			String[] presetDetails = res.getStringArray(R.array.iso_details);
			TypedArray presetISOIndicaters = res.obtainTypedArray(R.array.iso_indicaters);

			result = paramFilter(presetISOValues, presetISOIndicaters, presetDetails, support);

			presetISOIndicaters.recycle();
		}

		return result;
	}

	/**
	 * 构筑曝光度, 取值范围限制在-3到3之间.
	 */
	private List<CameraParamItem<Integer>> buildExposureCompensation(Resources res, int max, int min, float step) {

		List<CameraParamItem<Integer>> result = null;

		// Built only when both bounds are non-zero; otherwise this returns null.
		if ((max != 0) && (min != 0)) {
			result = new ArrayList<CameraParamItem<Integer>>();

			// Example: max 12, min -12, step 1/3 gives 12*step = 4, floor 4, capped to 3. Likewise
			// min becomes -3, so the loop runs over EV -3 to 3.
			int maxValue = Math.min(3, (int) Math.floor(max * step));
			int minValue = Math.max(-3, (int) Math.ceil(min * step));
			String[] presetDetails = res.getStringArray(R.array.exposure_compensation_details);
			TypedArray presetExposureIndicaters = res.obtainTypedArray(R.array.exposure_compensation_indicaters);

			CameraParamItem<Integer> item;
			for (int i = minValue; i <= maxValue; i++) {
				item = new CameraParamItem<Integer>();
				// i+3 maps EV -3..3 to index 0..6, so the details and indicator arrays need seven
				// entries in that order.
				item.setIndicater(presetExposureIndicaters.getDrawable(i + 3));
				item.setDetails(presetDetails[i + 3]);
				// The camera counts exposure in steps, not in EV.
				item.setValue(Math.round(i / step));

				result.add(item);
			}
		}

		return result;
	}

	/**
	 * One drawable is added per item in list order, so bar position matches list index. A null
	 * list throws.
	 */
	private <T> List<Drawable> getDrawableList(List<CameraParamItem<T>> list) {
		List<Drawable> result = new ArrayList<Drawable>();

		for (CameraParamItem<T> item : list) {
			result.add(item.getIndicater());
		}

		return result;
	}

	/**
	 * Output order follows the preset arrays, not the camera's list, and a value supported twice
	 * is added twice. Example: presets [auto, macro, infinity] with support [infinity, auto] give
	 * [auto, infinity], with indicators 0 and 2.
	 */
	private <T> List<CameraParamItem<T>> paramFilter(T[] presetValues, TypedArray presetDrawables,
			String[] presetDetails, List<T> support) {

		List<CameraParamItem<T>> result = new ArrayList<CameraParamItem<T>>();

		for (int i = 0, length = presetValues.length; i < length; i++) {

			T pv = presetValues[i];
			for (T sv : support) {
				// Comparing from the supported side means a null entry in support throws.
				if (sv.equals(pv)) {
					CameraParamItem<T> item = new CameraParamItem<T>();
					item.setValue(pv);
					item.setIndicater(presetDrawables.getDrawable(i));
					item.setDetails(presetDetails[i]);

					result.add(item);
				}
			}
		}

		return result;
	}
}
