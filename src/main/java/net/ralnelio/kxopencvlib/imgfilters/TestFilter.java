/*
 * Applies the native beauty routine in place to a copy of each RGBA camera frame, and returns that
 * reused copy. getLocalizeName and the Mat-only process return null. close releases the output Mat
 * and four other Mats built in the constructor.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;

public class TestFilter implements IFrameFilter {
    private Mat mOutPutFrame;
    private Mat mPOIFrame;
    private Mat mTemp, mGray;
    private Mat kern;

    Size size;

    public TestFilter(int width, int height) {
        // Allocated with three channels, but copyTo from the four-channel rgba frame recreates it
        // to match, because OpenCV's copyTo reallocates a destination of a different type.
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC3);
        mPOIFrame = new Mat();
        mTemp = new Mat();
        mGray = new Mat(height, width, CvType.CV_8UC1);
        // MatOfInt stores these nine values as a 9×1 signed 32-bit column. The centre weight is 5
        // and the four neighbours are -1, so the weights sum to 1.
        kern = new MatOfInt(0, -1, 0,
                -1, 5, -1,
                0, -1, 0);
        size = new Size(5, 5);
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
        // The rgba() Mat is copied into the filter's own buffer, which the native call processes
        // and which is then returned as a four-channel Mat.
        inputFrame.rgba().copyTo(mOutPutFrame);
        NativeHelper.beauty(mOutPutFrame.nativeObj);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        mOutPutFrame.release();
        mPOIFrame.release();
        mTemp.release();
        mGray.release();
        kern.release();
    }
}
