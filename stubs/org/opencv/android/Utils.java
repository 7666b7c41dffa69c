/*
 * Stands in for org.opencv.android.Utils of the OpenCV Android package, which Debian's OpenCV jar
 * lacks and whose native code does not load on the JVM. Only the conversions the app uses, for
 * ARGB_8888 bitmaps, copying the pixels in Java.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills mat (made CV_8UC4 of the bitmap's size) with the bitmap's RGBA pixels. Without
     * unPremultiplyAlpha the colours stay multiplied by alpha, as the bitmap stores them.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            int factor = unPremultiplyAlpha ? 255 : a;
            rgba[i * 4] = (byte) (((pixels[i] >> 16) & 0xff) * factor / 255);
            rgba[i * 4 + 1] = (byte) (((pixels[i] >> 8) & 0xff) * factor / 255);
            rgba[i * 4 + 2] = (byte) ((pixels[i] & 0xff) * factor / 255);
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /**
     * Copies a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into it.
     * Without premultiplyAlpha the mat's colours are taken as already multiplied by alpha.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int channels = mat.channels();
        if (mat.cols() != width || mat.rows() != height || mat.depth() != CvType.CV_8U
                || (channels != 1 && channels != 3 && channels != 4)) {
            // A mat that does not fit the bitmap raises IllegalArgumentException here, whereas
            // OpenCV reports it through an exception from its native code.
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap " + width + "x" + height);
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels == 1 ? r : data[i * channels + 1] & 0xff;
            int b = channels == 1 ? r : data[i * channels + 2] & 0xff;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 255;
            if (!premultiplyAlpha && a > 0 && a < 255) {
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }
}
