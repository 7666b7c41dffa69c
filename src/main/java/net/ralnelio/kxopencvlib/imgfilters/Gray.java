/*
 * Turns each camera frame into a four-channel grayscale image. The frame's gray plane is expanded
 * to RGBA into one Mat made at construction, and that same Mat is returned on every call. A caller
 * keeping a result must copy it before the next frame.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Gray implements IFrameFilter {
    private String name;
    private Mat mOutPutFrame;

    public Gray(int width, int height) {
        // Mat takes rows then columns, so height is passed first.
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC4);
    }

    @Override
    public String getLocalizeName(Context context) {
        if (name == null){
            name = context.getString(R.string.kx_opencv_effect_gray);
        }
        return name;
    }

    public <T> void setParam(T param) {
    }

    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        Imgproc.cvtColor(inputFrame.gray(), mOutPutFrame, Imgproc.COLOR_GRAY2RGBA, 4);
        return mOutPutFrame;
    }

    public Mat process(Mat inputFrame) {
        return null;
    }

    public void close() {
        mOutPutFrame.release();
    }

    protected void finalize() throws Throwable {
        super.finalize();
        // The null and empty checks let finalize cope with a Mat that close has already released.
        if (this.mOutPutFrame != null) {
            if (!this.mOutPutFrame.empty()) {
                this.mOutPutFrame.release();
            }

            this.mOutPutFrame = null;
        }

    }
}
