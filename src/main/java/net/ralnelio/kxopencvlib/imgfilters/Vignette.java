/*
 * Builds a one-channel double-precision mask once at frame size, filled by the native
 * generateGradient routine. For each frame, it passes the frame's Lab image, a reused four-channel
 * output Mat and that mask to the native vignette routine, then returns the output.
 * getLocalizeName and the Mat-only process return null.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Vignette implements IFrameFilter {
    private Mat mMask;

    private Mat mOutPutFrame;

    public Vignette(int width, int height) {
        mMask = new Mat(height, width, CvType.CV_64FC1);
        NativeHelper.generateGradient(mMask.nativeObj);
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC4);
    }

    @Override
    public String getLocalizeName(Context context) {
        return null;
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        // The Lab image from lab() is the input here, not rgba().
        NativeHelper.vignette(inputFrame.lab().nativeObj, mOutPutFrame.nativeObj, mMask.nativeObj);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        mMask.release();
        mOutPutFrame.release();
    }
}
