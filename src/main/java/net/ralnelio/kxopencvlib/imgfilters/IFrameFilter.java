/*
 * Contract for frame effects: turn a camera frame or a Mat into an output Mat, accept a parameter,
 * release resources, and give a localized name.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.Mat;

public interface IFrameFilter {
    Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame);

    Mat process(Mat inputFrame);

    void close();

    <T> void setParam(T param);

    String getLocalizeName(Context context);
}
