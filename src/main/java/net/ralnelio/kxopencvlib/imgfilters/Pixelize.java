/*
 * Pixelates camera frames by shrinking each RGBA copy to a tenth of its size with
 * nearest-neighbour sampling, then scaling it back up. Each block of about 10×10 pixels ends up
 * with one pixel's colour. Both Mats are preallocated and reused, and the same output Mat is
 * returned on every call.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Pixelize implements IFrameFilter {

    private String name;

    private Mat mTempFrame;
    private Mat mOutPutFrame;
    private Size mSize0;

    public Pixelize(int width, int height){
        mTempFrame = new Mat(height, width, CvType.CV_8UC4);
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC4);
        mSize0 = new Size();
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public String getLocalizeName(Context context) {
        if (name == null){
            name = context.getString(R.string.kx_opencv_effect_pixelize);
        }
        return name;
    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame frame) {
        frame.rgba().copyTo(mOutPutFrame);
        // An empty Size makes resize derive the target from the 0.1 factors. For example, 640×480
        // becomes 64×48.
        Imgproc.resize(mOutPutFrame, mTempFrame, mSize0,0.1,0.1, Imgproc.INTER_NEAREST);
        // Here the explicit target size is used and the zero factors are ignored, which restores
        // the full frame size.
        Imgproc.resize(mTempFrame, mOutPutFrame, mOutPutFrame.size(),0.,0., Imgproc.INTER_NEAREST);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        mOutPutFrame.release();
        mTempFrame.release();
    }
}
