/*
 * Gives camera frames a poster look. Edges found by Canny are painted opaque black, then each
 * channel is reduced to 16 levels by dividing by 16 and multiplying back. Two preallocated Mats
 * are reused, and the output Mat is returned each call.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Posterize implements IFrameFilter {
    private String name;

    private Mat mTempFrame;
    private Mat mOutPutFrame;
    private Scalar mFillColor;

    public Posterize(int width, int height) {
        mTempFrame = new Mat(height, width, CvType.CV_8UC4);
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC4);
        mFillColor = new Scalar(0, 0, 0, 255);
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public String getLocalizeName(Context context) {
        if (name == null) {
            name = context.getString(R.string.kx_opencv_effect_posterize);
        }
        return name;
    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        inputFrame.rgba().copyTo(mOutPutFrame);

        Imgproc.Canny(mOutPutFrame, mTempFrame, 50, 90);
        // Canny's result is nonzero only on edge pixels, so it works as the mask selecting which
        // pixels get the fill colour.
        mOutPutFrame.setTo(mFillColor, mTempFrame);
        // convertScaleAbs rounds and saturates to 8 bits. For example, 205 × 0.0625 = 12.8 becomes
        // 13, and this overwrites the edge mask, which is no longer needed.
        Core.convertScaleAbs(mOutPutFrame, mTempFrame, 0.0625, 0.0);
        // 13 × 16 gives 208. A top value of 250 or 255 becomes 16, and 16 × 16 = 256 saturates to
        // 255, so alpha stays opaque.
        Core.convertScaleAbs(mTempFrame, mOutPutFrame, 16, 0);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        mTempFrame.release();
        mOutPutFrame.release();
    }
}
