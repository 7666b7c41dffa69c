/*
 * Switches an activity's status bar between a translucent bar with a transparent tint and an
 * opaque bar with a black tint. Both switches run only on KitKat and later. Each records the tint
 * library's top inset in the shared statusBarHeight. The SCREEN_ fields are only declared here and
 * start at 0.
 */
package net.ralnelio.android.xmlparser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

@SuppressLint("NewApi")
public class SystemUtil {
	/**
	 * Stays 0 below KitKat, because neither method assigns it there.
	 */
	public static int statusBarHeight;
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	public static float SCREEN_DENSITY = 0;

	public static void initSystemBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(activity, true);
			SystemBarTintManager tintManager = new SystemBarTintManager(
					activity);
			tintManager.setStatusBarTintEnabled(true);
			int color = android.R.color.transparent;
			tintManager.setStatusBarTintResource(color);
			// The inset is read after the window flag has been changed in this call.
			statusBarHeight = tintManager.getConfig().getPixelInsetTop(false);
		}

	}

	public static void RedoSystemBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(activity, false);
			SystemBarTintManager tintManager = new SystemBarTintManager(
					activity);
			tintManager.setStatusBarTintEnabled(true);
			int color = android.R.color.black;
			tintManager.setStatusBarTintResource(color);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

			statusBarHeight = config.getPixelInsetTop(false);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets only the translucent-status bit and leaves the other window flags as they
			// are.
			winParams.flags |= bits;
		} else {
			// AND with the complement clears just that bit.
			winParams.flags &= ~bits;
		}
		// The changed params take effect only when written back to the window.
		win.setAttributes(winParams);
	}

}
