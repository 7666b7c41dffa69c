/*
 * Static helpers for the camera screen, with no shared state apart from the picture-name counter.
 * The orientation helpers combine CameraInfo's mounting angle with the screen rotation or the
 * sensor angle. getOptimalPreviewSize picks a preview size, and prepareMatrix builds the mapping
 * from driver coordinates to the preview. createJpegName keeps the last second it named and a
 * counter, under the class lock.
 */
package net.ralnelio.kxcamera3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralnelio.kxopencvlib.camera.CameraProxy;

/**
 * Static helpers of the camera: orientation and rotation arithmetic, preview and picture sizes,
 * coordinate mapping for tap focus, and JPEG encoding and naming.
 */
@SuppressWarnings("deprecation")
public class Utils {
    /** Degrees the device must turn past a 45 degree boundary before the orientation changes. */
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Largest allowed gap between width/height ratios, e.g. 16:9 (1.78) and 1.70 pass while 4:3
     * (1.33) fails.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * 'IMG' is quoted so it stays literal; the formatter is shared and used only from the
     * synchronized createJpegName.
     */
    private static final SimpleDateFormat JPEG_NAME_FORMAT =
            new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
    private static long sLastJpegDate;
    private static int sSameSecondCount;

    /**
     * Sets the camera's display orientation from the screen rotation and the camera's mounting,
     * and returns it. cameraId is the camera's index (0 back, 1 front).
     */
    public static int setCameraDisplayOrientation(Activity activity, int cameraId,
            CameraProxy camera) {
        CameraInfo info = new CameraInfo();
        // Fills info with the camera's facing and mounting angle for cameraId.
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotation(activity);
        int result;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera mounted at 270 with an unrotated screen gives 270, and mirroring turns
            // that into 90.
            result = (info.orientation + degrees) % 360;
            // The front camera's picture is mirrored.
            result = (360 - result) % 360;
        } else {
            // Back camera mounted at 90 on a screen rotated 90 gives 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }

    private static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Covers ROTATION_0.
            default:
                return 0;
        }
    }

    /**
     * The rotation a picture needs to stand upright, from the camera's mounting and the device
     * orientation; 0 while the orientation is unknown.
     */
    public static int getJpegRotation(int cameraId, int orientation) {
        int rotation = 0;
        // While the orientation is unknown the rotation stays 0.
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                // The front camera subtracts because its picture is mirrored; mounted at 270 with
                // the device at 90 it gives 180.
                rotation = (info.orientation - orientation + 360) % 360;
            } else {
                // Back camera mounted at 90 with the device at 90 gives 180.
                rotation = (info.orientation + orientation) % 360;
            }
        }
        return rotation;
    }

    /**
     * Rounds a sensor orientation to 0, 90, 180 or 270. It changes from the previous value only
     * once the device has turned 5 degrees past the half-way point, so it does not flicker there.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            // Distance is taken the short way round the circle, e.g. 340 against 0 is 20.
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            // From a history of 0, 49 keeps 0 and 50 changes it.
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Rounds to the nearest multiple of 90 and wraps, e.g. 50 becomes 90 and 350 becomes
            // 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * The size with the aspect ratio of w:h (within 0.1) whose height is nearest h; when no size
     * has that ratio, the size whose height is nearest h. Null for a null list.
     */
    public static Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }
        double targetRatio = (double) w / h;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            // For a target of 1280x720 (1.78), 1920x1080 and 1280x720 pass and 640x480 (1.33) is
            // skipped; 1280x720 wins with a height difference of 0.
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        // No size had a matching ratio, so this pass compares heights only.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100; PNG ignores the quality value because it is lossless.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /**
     * A picture title such as IMG_20240131_154502; a second picture within the same second gets
     * _1, the next _2 and so on, so no picture overwrites another.
     */
    public static synchronized String createJpegName(long dateTaken) {
        String result = JPEG_NAME_FORMAT.format(new Date(dateTaken));
        // Compares whole seconds, e.g. 12:00:00.200 and then 12:00:00.900 give IMG_..._120000 and
        // IMG_..._120000_1.
        if (dateTaken / 1000 == sLastJpegDate / 1000) {
            sSameSecondCount++;
            result += "_" + sSameSecondCount;
        } else {
            // Only the first picture of a second is remembered, so later ones in that second keep
            // counting up.
            sLastJpegDate = dateTaken;
            sSameSecondCount = 0;
        }
        return result;
    }

    /**
     * Splits a comma-separated camera parameter value such as "auto,100,200"; null gives null.
     */
    public static List<String> split(String str) {
        if (str == null) {
            return null;
        }
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(str);
        // A new list is built on each call; pieces are kept exactly as split, with no trimming.
        List<String> substrings = new ArrayList<String>();
        for (String s : splitter) {
            substrings.add(s);
        }
        return substrings;
    }

    /**
     * Fills matrix with the mapping from camera driver coordinates (-1000..1000 on both axes) to
     * the preview rect, mirrored for the front camera and turned by the display orientation.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            Rect previewRect) {
        // Points are first mirrored, then turned; setConcat below puts the mapping after both.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        Matrix mapping = new Matrix();
        mapping.setRectToRect(new RectF(-1000, -1000, 1000, 1000), new RectF(previewRect),
                Matrix.ScaleToFit.FILL);
        // Leaves matrix equal to mapping times matrix; with no mirror or rotation, (0,0) lands on
        // the rect's centre and (1000,1000) on its bottom-right corner.
        matrix.setConcat(mapping, matrix);
    }

    public static int clamp(int x, int min, int max) {
        // max is checked first, so if min exceeds max, values above max still return max.
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        // Each edge is rounded to the nearest integer.
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /** Decodes a JPEG at 1/downSampleFactor of its size. */
    public static Bitmap downSample(byte[] data, int downSampleFactor) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // BitmapFactory rounds the factor down to a power of two; 4 on a 4000x3000 JPEG gives
        // 1000x750, and undecodable data gives null.
        opts.inSampleSize = downSampleFactor;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
