/*
 * Implements IFrameFilter with no behaviour: both process overloads and getLocalizeName return
 * null, and close and setParam do nothing. Callers using it must cope with a null output frame.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.Mat;

public class Contrast implements IFrameFilter {
    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame frame) {
        return null;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public String getLocalizeName(Context context) {
        return null;
    }
}
