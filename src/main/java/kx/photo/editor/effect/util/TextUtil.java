/*
 * Applies the DroidSans font from the app's assets to one TextView, creating a new Typeface on
 * every call.
 */
package kx.photo.editor.effect.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * <p>text tools</p>
 */
public class TextUtil {

	public static void textType(AssetManager ass,TextView tv) {
		//更改字体样式
		Typeface tf = Typeface.createFromAsset(ass, "font/DroidSans.ttf");
		tv.setTypeface(tf);
	}
}
