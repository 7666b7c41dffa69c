/*
 * Computes the inSampleSize for a decode from the bounds already read by a first, bounds-only
 * decode.
 */
package net.ralnelio.kxcamera3.cache;

import android.graphics.BitmapFactory;

/**
 * Sizing of pictures decoded for the camera's thumbnails.
 */
public class LruCacheLoadingImage {

    /**
     * The largest power of two that keeps both sides of the decoded picture at least as large as
     * requested, from the bounds in options (outWidth, outHeight). For example 4000x3000 to 100x100
     * gives 16 (250x187).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // A picture no larger than the request keeps factor 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Halving the sides first stops the doubling one step before either side would drop
            // below the request, e.g. 400x300 to 100x100 gives 2 (200x150), because 150/2 is 75.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
