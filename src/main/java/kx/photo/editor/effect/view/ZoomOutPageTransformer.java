/*
 * A ViewPager.PageTransformer that scales each page by its distance from the centre, pulls it
 * sideways to close the gap left by the shrinking, and fades it with the scale; pages more than
 * one width away are hidden.
 */
package kx.photo.editor.effect.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages beside the current one shrink and fade as they move away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();

		if (position < -1 || position > 1) {
			// Off screen on either side.
			ViewCompat.setAlpha(view, 0);
		} else {
			// Between -1 and 1 the page shrinks with its distance, e.g. 0.9 at a tenth of a page,
			// down to MIN_SCALE from 0.15 on.
			float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
			// Each margin is half of what scaling removes from that side, e.g. 1000 by 1600 at
			// 0.85 gives 75 across and 120 down.
			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
			float horzMargin = pageWidth * (1 - scaleFactor) / 2;
			// A page to the left moves right and one to the right moves left, by horzMargin less
			// half of vertMargin; in the example above that is 15 pixels towards the centre.
			if (position < 0) {
				ViewCompat.setTranslationX(view, horzMargin - vertMargin / 2);
			} else {
				ViewCompat.setTranslationX(view, -horzMargin + vertMargin / 2);
			}
			ViewCompat.setScaleX(view, scaleFactor);
			ViewCompat.setScaleY(view, scaleFactor);
			// The alpha follows the scale: MIN_ALPHA at MIN_SCALE, 1 at full size.
			ViewCompat.setAlpha(view, MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
}
