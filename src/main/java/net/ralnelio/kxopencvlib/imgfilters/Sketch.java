/*
 * Renders camera frames as line drawings in a mode fixed at construction. Pencil mode hands the
 * gray frame to the native pencilSketch routine. Pen mode takes a morphological gradient of the
 * gray frame and applies an inverted threshold, so strong edges come out black on white. Either
 * result is expanded to four channels in a reused output Mat.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Sketch implements IFrameFilter {
    public enum SketchType {
        PENCIL_SKETCH,
        PEN_SKETCH
    }

    private String name;

    /**
     * The constructor replaces this default. If the type passed is null, process leaves the output
     * untouched and getLocalizeName returns null.
     */
    private SketchType mType = SketchType.PENCIL_SKETCH;
    private Mat mTempGrayFrame;
    private Mat mOutPutFrame;
    private Mat element5;

    public Sketch(int width, int height, SketchType type) {
        mType = type;
        mTempGrayFrame = new Mat(height, width, CvType.CV_8UC1);
        // 5×5 all-ones structuring element. With MORPH_GRADIENT, each pixel becomes the local
        // maximum minus the local minimum over that window.
        element5 = new Mat(5, 5, CvType.CV_8U, new Scalar(1));
        mOutPutFrame = new Mat(height, width, CvType.CV_8UC4);
    }

    @Override
    public String getLocalizeName(Context context) {
        if (name == null){
            if(mType == SketchType.PEN_SKETCH){
                name = context.getString(R.string.kx_opencv_effect_pen);
            } else if(mType == SketchType.PENCIL_SKETCH) {
                name = context.getString(R.string.kx_opencv_effect_pencil);
            }
        }
        return name;
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        if (mType == SketchType.PENCIL_SKETCH) {
            // From here on the field refers to the Mat returned by gray() instead of the
            // constructor's Mat, and close releases whatever the field holds.
            mTempGrayFrame = inputFrame.gray();
            NativeHelper.pencilSketch(inputFrame.gray().nativeObj, mTempGrayFrame.nativeObj);
            Imgproc.cvtColor(mTempGrayFrame, mOutPutFrame, Imgproc.COLOR_GRAY2BGRA);
        } else if (mType == SketchType.PEN_SKETCH) {
            Imgproc.morphologyEx(inputFrame.gray(), mTempGrayFrame, Imgproc.MORPH_GRADIENT, element5);
            // A gradient above 25 becomes 0 and anything else becomes 255. For example, 40 turns
            // black and 25 turns white.
            Imgproc.threshold(mTempGrayFrame, mTempGrayFrame, 25, 255, Imgproc.THRESH_BINARY_INV);
            Imgproc.cvtColor(mTempGrayFrame, mOutPutFrame, Imgproc.COLOR_GRAY2BGRA, 4);
        }
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        if (mTempGrayFrame != null) {
            mTempGrayFrame.release();
        }

        if (mOutPutFrame != null) {
            mOutPutFrame.release();
        }

        if (element5 != null) {
            element5.release();
        }
    }
}
