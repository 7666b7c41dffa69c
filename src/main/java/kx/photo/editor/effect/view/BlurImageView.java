/*
 * Turns every non-null bitmap handed to setImageBitmap into a blurred ARGB_8888 copy before the
 * ImageView shows it. blur copies the pixels into an int array and runs boxPass twice, once along
 * the rows into a scratch array and once along the columns back into the first array. The view
 * keeps no state between calls, so each new bitmap is blurred from scratch.
 */
package kx.photo.editor.effect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a blurred copy of the bitmap it is given; the given bitmap itself is left unchanged.
 */
public class BlurImageView extends ImageView {
	/**
	 * Box radius in pixels of the given bitmap, e.g. 12 on the launcher's 250 by 250 picture.
	 */
	private static final int RADIUS = 12;

	public BlurImageView(Context context) {
		super(context);
	}

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Null passes through unblurred, so clearing the view still works.
		super.setImageBitmap(bm != null ? blur(bm, RADIUS) : null);
	}

	/**
	 * Two box passes, first along the rows and then along the columns; each pixel becomes the mean
	 * of the pixels within radius of it, edges clamped.
	 */
	private static Bitmap blur(Bitmap src, int radius) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// Rows first: line length w, h lines, neighbours 1 apart, lines w apart.
		boxPass(pixels, tmp, w, h, 1, w, radius);
		boxPass(tmp, pixels, h, w, w, 1, radius);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * Blurs lines of length len (count of them: lines), stepping step inside a line and lineStep
	 * from one line to the next.
	 */
	private static void boxPass(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
		// Window size, 25 for radius 12; every sum below is divided by it.
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Starts the running sum for pixel 0; indices before the line are clamped to pixel 0,
			// so with radius 12 the edge pixel counts 13 times.
			for (int i = -radius; i <= radius; i++) {
				int c = in[base + Math.min(Math.max(i, 0), len - 1) * step];
				// The unsigned shift keeps alpha in 0..255 even when its top bit is set.
				a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window one pixel: the pixel radius behind leaves and the one radius+1
				// ahead enters, both clamped to the line, so the sum stays the window's and each
				// pixel costs a constant amount of work.
				int cOut = in[base + Math.max(i - radius, 0) * step];
				int cIn = in[base + Math.min(i + radius + 1, len - 1) * step];
				a += (cIn >>> 24) - (cOut >>> 24);
				r += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
				g += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
				b += (cIn & 0xFF) - (cOut & 0xFF);
			}
		}
	}
}
