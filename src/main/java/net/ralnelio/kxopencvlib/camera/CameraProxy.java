/*
 * The camera operations the screen needs, expressed in android.hardware.Camera's parameter and
 * callback types so that one open camera can be driven whichever way it faces.
 */
package net.ralnelio.kxopencvlib.camera;

import android.hardware.Camera;

/**
 * What the camera screen asks of the open camera. The ids are the view's own: 99 for the back
 * camera and 98 for the front one.
 */
public interface CameraProxy {
    /**
     * True while a camera is open.
     */
    boolean isCameraEnable();

    void setErrorCallback(Camera.ErrorCallback cb);

    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters params);

    /**
     * Takes a CameraAndView.FilteredPictureCallback where Camera.takePicture takes a JPEG
     * PictureCallback.
     */
    void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, CameraAndView.FilteredPictureCallback filteredPic);

    void autoFocus(Camera.AutoFocusCallback cb);

    void cancelAutoFocus();

    void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback cb);

    /**
     * Opens the camera facing the other way, when there is one, and returns the id now open.
     */
    int switchCamera();

    /**
     * Returns a boolean, as Camera.enableShutterSound does, telling whether the setting was
     * applied.
     */
    boolean enableShutterSound(boolean enabled);

    /**
     * Degrees clockwise that the frames are turned when drawn, as worked out for
     * Camera.setDisplayOrientation.
     */
    void setDisplayOrientation(int degrees);
}
