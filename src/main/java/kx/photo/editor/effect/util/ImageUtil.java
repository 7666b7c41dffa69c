/*
 * Decodes an image file at a reduced size in two passes over the same Options: the first reads
 * only the bounds, and the sample factor found from them drives the second pass, which returns the
 * bitmap.
 */
package kx.photo.editor.effect.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * <p>Picture decoding helpers.</p>
 */
public class ImageUtil {

	/**
	 * Decodes the picture at path shrunk by the smallest power of base that fits it within
	 * maxWidth by maxHeight, e.g. 64x48 within 20x20 with base 2.0 decodes at a quarter: 16x12.
	 * Returns null when the file cannot be decoded.
	 */
	public static Bitmap revitionImageSize(String path, int maxWidth, int maxHeight, double base) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int i = 0;
		int sample = 1;
		// If the bounds cannot be read, outWidth and outHeight are -1, so for non-negative limits
		// the loop ends at once and the second decode is tried at full size.
		while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
			i++;
			sample = (int) Math.pow(base, i);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
