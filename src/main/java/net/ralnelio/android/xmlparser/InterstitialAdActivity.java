/*
 * Shows a full-screen interstitial promotion for the gift held in
 * PromotionSDK.interstitialGift_info, with its icon, title and description. onCreate reads that
 * static gift with no null check, so it must be set before this activity starts. Tapping the icon,
 * title, description or go view runs onClick, which opens the store page for the gift's package
 * and logs an analytics event. The close button and the back key only finish the activity.
 */
package net.ralnelio.android.xmlparser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.ralnelio.promotionsdk.R;

@SuppressLint("NewApi")
public class InterstitialAdActivity extends Activity implements View.OnClickListener {
	private AsyncGiftImageLoader loader;
	TextView app_info;
	TextView app_name;
	View go;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.interstitialad_layout);
		app_info = (TextView) findViewById(R.id.app_info);
		app_name = (TextView) findViewById(R.id.app_name);
		go = findViewById(R.id.go);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		
		
		icon.setOnClickListener(this);

		loader = new AsyncGiftImageLoader();
		// The bitmap is returned directly. When it is null the icon is hidden, so the default
		// drawable set below is never seen.
		Bitmap bm = loader.loadImage(PromotionSDK.DOWNLOAD_ICON_PATH,
				PromotionSDK.interstitialGift_info, null);

		if (bm == null) {
			icon.setImageResource(R.drawable.gift_default_icon);
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			
			icon.setImageBitmap(bm);
		}
		app_info.setText(PromotionSDK.interstitialGift_info.getApp_info());
		app_name.setText(PromotionSDK.interstitialGift_info.getTitle());

		app_info.setOnClickListener(this);
		app_name.setOnClickListener(this);
		go.setOnClickListener(this); 
		// The close view has its own listener, so it finishes the activity instead of opening the
		// store.
		findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		String packagename = PromotionSDK.interstitialGift_info.getPackagename();

		String marketUrl = "market://details?id=" + packagename;
		try {
			Uri uri = Uri.parse(marketUrl
					+ "&referrer="
					+ Uri.encode("utm_source=gift_interstitialad&utm_medium=first_click"));
			// getLaunchIntentForPackage returns null when the Play Store app is not installed.
			// setAction then throws a NullPointerException, and the catch falls back to a plain
			// ACTION_VIEW intent without the referrer.
			Intent intent = getPackageManager()
					.getLaunchIntentForPackage("com.android.vending").setAction(
							Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
			Uri uri = Uri.parse(marketUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		// The event id is the package name with dots turned into underscores, e.g. com.example.app
		// becomes com_example_app.
		MobclickAgent.onEvent(this, packagename.replace('.', '_'));

	}

}
