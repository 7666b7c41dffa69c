/*
 * Receives error codes for a Camera it is registered on: every code is logged, and only the
 * server-died code is turned into an exception.
 */
package net.ralnelio.kxcamera3.model;

import android.hardware.Camera;
import android.util.Log;

/**
 * Logs camera errors. When the media server has died the camera object is unusable, and closing
 * the app is safer than going on with it.
 */
@SuppressWarnings("deprecation")
public class CameraErrorCallback implements Camera.ErrorCallback {
    private static final String TAG = CameraErrorCallback.class.getSimpleName();

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "Got camera error callback. error=" + error);
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            // Unless it is caught, the exception ends the process.
            throw new RuntimeException("Media server died.");
        }
    }
}
