// Stand-in for the promotion SDK, an ad service that is not rebuilt here.
package net.ralnelio.android.xmlparser;

import android.app.Activity;
import android.os.Environment;

import java.util.ArrayList;

/**
 * Stand-in for the promotion SDK (a cross-promotion ad service, not rebuilt here). It loads the
 * gift feed through NetMusicXmlParseTask and keeps the lists; it shows nothing of its own, and
 * every exit flow finishes the activity or hands it to its ShowExitAdListener.
 */
public class PromotionSDK {
	public static final String DOWNLOAD_ICON_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/.promotion/icon/";
	public static final String DOWNLOAD_INTERSITITAL_AD_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/.promotion/interstitial/";

	/** The gift InterstitialAdActivity shows; set before that activity starts. */
	public static GiftEntity interstitialGift_info;

	static ArrayList<GiftEntity> appInfoList;
	static ArrayList<GiftEntity> flashInfoList;

	private static Activity mActivity;
	private static LoadAppInfoListener mListener;
	private static String mUrl;

	public static void init(Activity activity, LoadAppInfoListener listener, String url) {
		mActivity = activity;
		mListener = listener;
		mUrl = url;
	}

	/** Downloads the feed given to init; the gifts go to the listener given to init. */
	public static void startAppInfoLoadTask() {
		new NetMusicXmlParseTask(DOWNLOAD_ICON_PATH, mListener, mActivity).execute(mUrl);
	}

	/** The stand-in shows no gift icon, so the flag changes nothing. */
	public static void set_Is_Show_Gift_Icon_When_No_New(boolean show) {
	}

	public static void onResume() {
	}

	public static void onDes() {
		mActivity = null;
		mListener = null;
	}

	public static void InitAppInfoList(ArrayList<GiftEntity> list) {
		appInfoList = list;
	}

	/** The stand-in shows no count of new gifts. */
	public static void UpdateNewcount() {
	}

	public static void InitFlashInfoList(ArrayList<GiftEntity> list) {
		flashInfoList = list;
	}

	/** No rating prompt: the activity finishes. */
	public static void exitWithRate() {
		mActivity.finish();
	}

	/** No progress screen: the activity finishes. */
	public static void exitWithProgress() {
		mActivity.finish();
	}

	/** The activity's own exit ad decides when it is a ShowExitAdListener; else it finishes. */
	public static void exitWithRateOrIterstitialAd() {
		if (mActivity instanceof ShowExitAdListener) {
			((ShowExitAdListener) mActivity).showExitAdListener();
		} else {
			mActivity.finish();
		}
	}
}
