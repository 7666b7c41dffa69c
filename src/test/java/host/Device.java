/*
 * Robolectric shadow of android.hardware.Camera that acts as a phone's two cameras in tests.
 * cameras() registers their info, open adds the phone's parameter lists at the first opening, and
 * startPreview records the camera. frame() then turns the static scene bitmap into an NV21 buffer
 * of that camera's preview size, ready for the preview callback. takePicture compresses the same
 * scene to a JPEG carrying orientation and GPS tags taken from the parameters, and hands it to the
 * JPEG callback. scene must be set before either is used, and a preview must have started before
 * frame.
 */
package host;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's camera stand-in: a phone's back and front camera with the parameters the camera code
 * reads (Robolectric's own give the sizes, exposure and flash), seeing the bitmap scene.
 */
@Implements(Camera.class)
public class Device extends ShadowCamera {
    private static final String PHONE = ";whitebalance-values=auto,incandescent,daylight;whitebalance=auto"
            + ";scene-mode-values=auto,night,sports;scene-mode=auto;effect-values=none,mono,sepia,aqua"
            + ";effect=none;zoom-supported=true;max-zoom=3;zoom=0;zoom-ratios=100,150,200,300"
            + ";picture-format=jpeg;picture-size=800x600;rotation=0";
    /**
     * Indexed by camera id: the back camera gets ISO and several focus modes, the front only fixed
     * focus.
     */
    private static final String[] LENS = {
        ";iso-values=auto,100,400;iso=auto;focus-mode-values=auto,macro,infinity,continuous-picture",
        ";focus-mode-values=fixed;focus-mode=fixed"};

    /** The camera the preview runs on. */
    public static Camera previewing;
    /** What the lenses see. */
    public static Bitmap scene;

    @RealObject
    protected Camera real;

    /** Puts the back (0) and the front (1) camera into the device. */
    public static void cameras() {
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // 0 and 1 are the platform's back and front facing values; 90 and 270 are the sensor
            // orientations reported for them.
            info.facing = i;
            info.orientation = i == 0 ? 90 : 270;
            info.canDisableShutterSound = true;
            addCameraInfo(i, info);
        }
    }

    /**
     * Opens a camera; at its first opening it gets the phone's parameters (Robolectric keeps them
     * from one opening to the next). The front camera has no flash.
     */
    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        Camera.Parameters p = camera.getParameters();
        // scene-mode comes only from PHONE, so its presence shows the extras were already added
        // and a reopened camera is not given them twice.
        if (p.get("scene-mode") == null) {
            // PHONE starts with ';', so it joins the flattened list as further key=value pairs.
            p.unflatten(p.flatten() + PHONE + LENS[id]);
            if (id == 1) {
                p.remove("flash-mode-values");
                p.remove("flash-mode");
            }
        }
        return camera;
    }

    @Implementation
    @Override
    protected void startPreview() {
        // Recorded before the preview starts, so frame() and the tests can reach the camera that
        // runs it.
        previewing = real;
        super.startPreview();
    }

    /** The scene as the previewing camera's preview frame: NV21, full-size Y, then V and U. */
    public static byte[] frame() {
        Camera.Size size = previewing.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // Rescaled on every call, so the scene may be of any size.
        Bitmap b = Bitmap.createScaledBitmap(scene, w, h, true);
        // One luma byte per pixel plus half as many chroma bytes; w and h are taken to be even.
        // Example: 640x480 gives 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = b.getPixel(x, y);
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int bl = c & 0xff;
                // + binds tighter than >>, so the sum plus 128 is shifted, which rounds the
                // division by 256. Example: white gives 56228 >> 8 = 219, plus 16 = 235; black
                // gives 16.
                out[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * bl + 128 >> 8) + 16);
                // One V/U pair for each 2x2 block, taken from its top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Chroma rows are w bytes wide, so even x lands on a pair. Example: w=4, h=2,
                    // y=0, x=2 gives 10, and bytes 10 and 11 are written.
                    int uv = w * h + (y / 2) * w + x;
                    out[uv] = (byte) clamp((112 * r - 94 * g - 18 * bl + 128 >> 8) + 128);
                    out[uv + 1] = (byte) clamp((-38 * r - 74 * g + 112 * bl + 128 >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Hands over a JPEG of the scene at the picture size, with the rotation and place set. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Parameters p = real.getParameters();
        Camera.Size size = p.getPictureSize();
        try {
            // A temporary file, because the platform ExifInterface edits tags in a file.
            File f = File.createTempFile("still", ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createScaledBitmap(scene, size.width, size.height, true)
                        .compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ExifInterface exif = new ExifInterface(f.getPath());
            // Maps rotation 0, 90, 180 and 270 to the EXIF orientation codes 1, 6, 3 and 8;
            // rotation must be one of those four.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + new int[] {1, 6, 3, 8}[p.getInt("rotation") / 90]);
            // Latitude stands for the whole location, so longitude is read without a check.
            if (p.get("gps-latitude") != null) {
                gps(exif, ExifInterface.TAG_GPS_LATITUDE, p.get("gps-latitude"), "N", "S");
                gps(exif, ExifInterface.TAG_GPS_LONGITUDE, p.get("gps-longitude"), "E", "W");
            }
            exif.saveAttributes();
            byte[] data = Files.readAllBytes(f.toPath());
            f.delete();
            jpeg.onPictureTaken(data, real);
        } catch (IOException e) {
            // Wrapped because this override cannot throw IOException.
            throw new IllegalStateException(e);
        }
    }

    /** Writes one coordinate of the place set, in degrees. */
    private static void gps(ExifInterface exif, String tag, String degrees, String plus, String minus) {
        double d = Double.parseDouble(degrees);
        // Degrees as a rational with six decimals and zero minutes and seconds, with the sign
        // moved into the Ref tag. Example: -33.5 gives 33500000/1000000,0/1,0/1 and S.
        exif.setAttribute(tag, Math.round(Math.abs(d) * 1e6) + "/1000000,0/1,0/1");
        exif.setAttribute(tag + "Ref", d < 0 ? minus : plus);
    }
}
