/*
 * Two helpers that lead from a picture's JPEG bytes to its upright rotation: getExif reads the
 * tags, and getOrientation turns the orientation tag into degrees.
 */
package net.ralnelio.kxopencvlib.exif;

import android.util.Log;

import java.io.IOException;

public class Exif {
    private static final String TAG = "CameraExif";

    /**
     * The EXIF of a JPEG. A JPEG without readable EXIF gives an ExifInterface with no tags.
     */
    public static ExifInterface getExif(byte[] jpegData) {
        ExifInterface exif = new ExifInterface();
        try {
            exif.readExif(jpegData);
        } catch (IOException e) {
            // An IOException is logged, not thrown, and the empty ExifInterface is still returned.
            Log.w(TAG, "Failed to read EXIF data", e);
        }
        return exif;
    }

    /**
     * Degrees clockwise the picture must be turned to stand upright: 0, 90, 180 or 270. No
     * orientation tag gives 0.
     */
    public static int getOrientation(ExifInterface exif) {
        Integer value = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
        if (value == null) {
            return 0;
        }
        // Every orientation code fits in a short.
        return ExifInterface.getRotationForOrientationValue(value.shortValue());
    }
}
