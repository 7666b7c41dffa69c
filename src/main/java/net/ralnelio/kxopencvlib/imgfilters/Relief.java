package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Relief implements IFrameFilter {
    private String name;
    private Mat mOutPutFrame;

    public Relief(int width, int height) {
        mOutPutFrame = new Mat(width, height, CvType.CV_8UC4);
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public String getLocalizeName(Context context) {
        if (name == null){
            name = context.getString(R.string.kx_opencv_effect_relief);
        }
        return name;
    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        // The field is rebound to the rgba() Mat, and the native call takes only that Mat, so its
        // result is written there and returned.
        mOutPutFrame = inputFrame.rgba();
        NativeHelper.relief(mOutPutFrame.nativeObj);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        // Releases whichever Mat the field holds: the constructor's buffer before any frame,
        // otherwise the last rgba() result.
        mOutPutFrame.release();
    }
}
