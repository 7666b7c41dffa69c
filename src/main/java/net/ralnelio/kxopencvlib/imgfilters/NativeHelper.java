/*
 * Static bindings to native image routines. Each one takes Mat native addresses (nativeObj) rather
 * than Mat objects. The static block loads both native libraries when the class is first
 * initialized, so the class cannot be used if either load throws.
 */
package net.ralnelio.kxopencvlib.imgfilters;

public class NativeHelper {
    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("kximgproc");
    }

    public static native void generateGradient(long nativeObj);

    public static native void vignette(long nativeObjIn, long nativeObjOut, long nativeObjMask);

    public static native void pencilSketch(long nativeObjGrayIn, long nativeObjGrayOut);

    public static native void equalizeHist(long nativeObj, long nativeObj2);

    public static native void beauty(long nativeObjIn);

    public native static void negative(long nativeObjIn);
    public native static void relief(long nativeObjIn);
    public native static void lomo(long nativeObjIn);
    public native static void old(long nativeObjIn);
    public native static void contrast(long nativeObj, float factor);
}
