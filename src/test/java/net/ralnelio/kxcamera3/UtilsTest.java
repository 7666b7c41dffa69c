/*
 * Pins down three Utils helpers. The first is how a rounded device turn and a camera's mounting
 * give the JPEG rotation. The second is which supported size a preview shape picks, and the third
 * is that picture names stay distinct within one second. Cameras are registered with Robolectric's
 * ShadowCamera before the rotation checks read them.
 */
package net.ralnelio.kxcamera3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class UtilsTest {

    /**
     * Registers a CameraInfo under the given id; the callers reuse the facing constants as ids, 0
     * for back and 1 for front.
     */
    private static void addCamera(int id, int facing, int orientation) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void jpegRotationFollowsTheRoundedDeviceTurn() {
        addCamera(CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(CameraInfo.CAMERA_FACING_FRONT, CameraInfo.CAMERA_FACING_FRONT, 270);
        // Unknown until the first reading; then rounded, with 5 degrees of hysteresis.
        assertEquals(0, Utils.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, -1));
        int orientation = Utils.roundOrientation(80, -1);
        assertEquals(90, orientation);
        // Starting from 90, 139 stays at 90 while 141 moves to 180. The halfway point of 135 is
        // pushed 5 degrees further out.
        assertEquals(90, Utils.roundOrientation(139, orientation));
        assertEquals(180, Utils.roundOrientation(141, orientation));
        // Rounding wraps past 360: a reading of 10 starting from 270 lands on 0.
        assertEquals(0, Utils.roundOrientation(10, 270));

        // The back camera is mounted at 90 and the device is at 90, so 90 + 90 gives 180. With the
        // device at 0, the mounting alone gives 90.
        assertEquals(180, Utils.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, orientation));
        assertEquals(90, Utils.getJpegRotation(CameraInfo.CAMERA_FACING_BACK, 0));
        // The front camera is mounted at 270: 270 − 90 gives 180, and with the device at 0 it
        // stays 270.
        assertEquals(180, Utils.getJpegRotation(CameraInfo.CAMERA_FACING_FRONT, orientation));
        assertEquals(270, Utils.getJpegRotation(CameraInfo.CAMERA_FACING_FRONT, 0));
    }

    @Test
    public void pictureSizeMatchesThePreviewShape() {
        Camera camera = Camera.open();
        List<Size> sizes = Arrays.asList(camera.new Size(4000, 3000), camera.new Size(1920, 1080),
                camera.new Size(1280, 720), camera.new Size(640, 480));
        // CameraActivity passes the portrait preview's height first.
        assertEquals(1920, Utils.getOptimalPreviewSize(sizes, 1920, 1080).width);
        // 960x720 is 4:3, so 640x480 is chosen over the larger 16:9 sizes.
        assertEquals(640, Utils.getOptimalPreviewSize(sizes, 960, 720).width);
        // No size of a square's shape: the nearest height.
        assertEquals(1920, Utils.getOptimalPreviewSize(sizes, 1000, 1000).width);
    }

    @Test
    public void picturesOfOneSecondGetTheirOwnNames() {
        long t = 1700000000000L;
        String first = Utils.createJpegName(t);
        // Two names 300 ms apart in the same second must still differ, and a name one second later
        // keeps the same length.
        assertNotEquals(first, Utils.createJpegName(t + 300));
        assertEquals(first.length(), Utils.createJpegName(t + 1000).length());
    }
}
