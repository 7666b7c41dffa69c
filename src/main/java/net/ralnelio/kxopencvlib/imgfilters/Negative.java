package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Negative implements IFrameFilter {
    private String name;
    private Mat mOutPutFrame;

    public Negative(int width, int height) {
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC4);
    }

    @Override
    public String getLocalizeName(Context context) {
        if (name == null) {
            name = context.getString(R.string.kx_opencv_effect_negative);
        }

        return name;
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        // The rgba() Mat is copied into the filter's own buffer, and the native call takes only
        // that Mat, so its result is written there and returned.
        inputFrame.rgba().copyTo(mOutPutFrame);
        NativeHelper.negative(mOutPutFrame.nativeObj);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        mOutPutFrame.release();
    }
}
