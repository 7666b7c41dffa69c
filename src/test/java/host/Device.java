package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The device's camera: it remembers the camera that runs the preview. */
@Implements(Camera.class)
public class Device extends ShadowCamera {
    /** The camera the preview runs on. */
    public static Camera previewing;

    @RealObject
    protected Camera real;

    @Implementation
    @Override
    protected void startPreview() {
        previewing = real;
        super.startPreview();
    }
}
