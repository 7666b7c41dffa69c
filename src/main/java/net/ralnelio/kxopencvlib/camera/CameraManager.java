/*
 * Holds only the callback through which preview frames are handed on, along with a flag for the
 * effect.
 */
package net.ralnelio.kxopencvlib.camera;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2.CvCameraViewFrame;

public class CameraManager {

    /**
     * Receives preview frames. doEffect asks for the frame to be filtered before it is drawn.
     */
    public interface CameraPreviewCallback {
        void onCameraPreviewFrame(CvCameraViewFrame inputFrame, boolean doEffect);
    }
}
