/*
 * Exercises FilterCameraAndView against shadowed camera and screen classes. A painted scene
 * becomes Device.scene. Preview frames are pushed through the camera's preview callback for each
 * filter and read back from Screen.shown, and stills are taken for each filter and compared with
 * an unfiltered JPEG. check holds what each filter must do to the pixels, judged by counts of
 * gray, white, black, mid-tone, cool and saturated pixels. CameraHolder's static holder is cleared
 * around every test so cameras are looked up afresh, and setUp lays out, enables and sizes the
 * view before any frame is fed.
 */
package net.ralnelio.kxopencvlib.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Looper;

import net.ralnelio.kxcamera3.model.CameraHolder;
import net.ralnelio.kxopencvlib.exif.Exif;
import net.ralnelio.kxopencvlib.exif.ExifInterface;

import host.Device;
import host.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Camera preview and stills through FilterCameraAndView, for every filter EffectUtils names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Screen.class, Device.class})
public class FilterCameraAndViewTest {
    // W by H is both the scene size and the preview size passed to surfaceChanged, so input and
    // output pixel arrays line up index for index in check.
    static final int W = 320, H = 240;
    // CURVES_VELVIA has no case of its own in check; it is judged by the default branch, a rise in
    // saturation.
    static final String[] EFFECTS = {EffectUtils.NONE, EffectUtils.PENCIL_SKETCH,
            EffectUtils.PEN_SKETCH, EffectUtils.PIXELIZE, EffectUtils.POSTERIZE, EffectUtils.GRAY,
            EffectUtils.NEGATIVE, EffectUtils.RELIEF, EffectUtils.CURVES_COLD,
            EffectUtils.CURVES_WARM, EffectUtils.CURVES_VELVIA};

    private FilterCameraAndView view;
    private Bitmap picture;

    /** CameraHolder keeps the cameras it found first; each test starts it afresh. */
    static void forgetCameras() throws Exception {
        // Reflection reaches the static field, and setting it to null discards the cached holder.
        java.lang.reflect.Field holder = CameraHolder.class.getDeclaredField("sHolder");
        holder.setAccessible(true);
        holder.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before Device.cameras(), so the holder built when the view opens a camera starts
        // from nothing cached.
        forgetCameras();
        Device.cameras();

        // A scene: grey ramp, blue sky, an orange block, a dark round and a light patch.
        picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(picture);
        // The sky colour averages 156 in gray, so only the cream patch, averaging 223, and the
        // ramp's bright end count as light pixels (over 180) in check.
        c.drawColor(0xff6496dc);
        Paint p = new Paint();
        // A black-to-white ramp across the top 30 rows gives a full range of gray levels.
        p.setShader(new LinearGradient(0, 0, W, 0, 0xff000000, 0xffffffff, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, 30, p);
        p.setShader(null);
        p.setColor(0xffe68c3c);
        c.drawRect(160, 120, W, H, p);
        p.setColor(0xff283c28);
        c.drawCircle(90, 150, 50, p);
        p.setColor(0xfff0e6c8);
        c.drawRect(200, 50, 300, 100, p);
        Device.scene = picture;

        // A fresh W by H target for each test; the front-camera test replaces it with an H by W
        // one to fit the turned frame.
        Screen.shown = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view = new FilterCameraAndView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, W, H);
        view.setCameraIndex(CameraBridgeViewBase2.CAMERA_ID_BACK);
        view.enableView();
        view.surfaceChanged(view.getHolder(), 0, W, H);
    }

    @After
    public void tearDown() throws Exception {
        view.disableView();
        // Cleared again after disableView, so no later test sees this test's holder.
        forgetCameras();
    }

    @Test
    public void previewFramesShowEachFilter() {
        assertTrue(view.isCameraEnable());
        byte[] nv21 = Device.frame();
        // NV21 holds a full Y plane and a half-height interleaved VU plane, hence a byte Mat of
        // H*3/2 rows by W columns.
        Mat yuv = new Mat(H * 3 / 2, W, CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        Mat rgba = new Mat();
        // Converting the same frame gives the unfiltered reference that each filter's output is
        // compared with.
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
        int[] in = pixels(rgba);
        for (String effect : EFFECTS) {
            view.setFilter(effect);
            // Cleared to transparent black, so a frame that is never drawn can't pass with the
            // previous filter's pixels.
            Screen.shown.eraseColor(0);
            // The bytes go through the camera's own preview callback, and the screen is read right
            // after with no looper idling.
            shadowOf(view.mCamera).invokePreviewCallback(nv21);
            check(effect, in, pixels(Screen.shown));
        }

        // The effect view draws its filter alike after its worker stops.
        EffectMatView effects = new EffectMatView(RuntimeEnvironment.getApplication(), null);
        effects.layout(0, 0, W, H);
        effects.surfaceCreated(effects.getHolder());
        effects.setEffect(EffectUtils.PEN_SKETCH);
        int[][] drawn = new int[2][];
        for (int i = 0; i < 2; i++) {
            // The second pass runs after stopRecyleThread and must match the first pixel for
            // pixel.
            effects.onCameraPreviewFrame(new RGBACameraFrame(rgba, W, H), false);
            drawn[i] = pixels(Screen.shown);
            effects.stopRecyleThread();
        }
        assertArrayEquals(drawn[0], drawn[1]);
    }

    @Test
    public void stillsCarryFilterAndExif() throws Exception {
        Camera.Parameters params = view.mCamera.getParameters();
        // The picture size is set to W by H so the still's pixels line up with check's W-based
        // indexing.
        params.setPictureSize(W, H);
        // Rotation 90 must come back as EXIF orientation 90 on every filtered still, and as tag 6
        // in the written file.
        params.setRotation(90);
        params.setGpsLatitude(48.5);
        params.setGpsLongitude(9.25);
        view.mCamera.setParameters(params);
        final byte[][] jpeg = new byte[1][];
        // A direct camera shot gives the unfiltered JPEG, decoded once as the reference for every
        // filter.
        view.mCamera.takePicture(null, null, (data, camera) -> jpeg[0] = data);
        int[] in = pixels(BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length));

        // Slot 0 gets the filtered Mat and slot 1 its EXIF; the arrays let the anonymous callback
        // write them.
        final Object[] got = new Object[2];
        CameraAndView.FilteredPictureCallback cb = new CameraAndView.FilteredPictureCallback() {
            @Override
            public void onPictureTaken(Mat pic, ExifInterface exif, Camera camera) {
                got[0] = pic;
                got[1] = exif;
            }
        };
        for (String effect : EFFECTS) {
            view.setFilter(effect);
            // Reset so the wait loop below waits for this filter's result, not the previous one's.
            got[0] = null;
            view.takePicture(null, null, cb);
            // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper so the result can
            // be delivered.
            for (int i = 0; got[0] == null && i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            check(effect, in, pixels((Mat) got[0]));
            assertEquals(90, Exif.getOrientation((ExifInterface) got[1]));
        }

        // The effect switched off while a filtered still waits: it comes filtered all the same.
        List<Runnable> waiting = new ArrayList<>();
        // Queued async tasks are collected in the list instead of running, so the filter can
        // change before the work starts.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        view.setFilter(EffectUtils.NEGATIVE);
        view.takePicture(null, null, cb);
        // Switched off after takePicture but before the queued task runs.
        view.setFilter(EffectUtils.NONE);
        // Running the held task and then idling the looper delivers the result to cb.
        waiting.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        check(EffectUtils.NEGATIVE, in, pixels((Mat) got[0]));

        // The filtered picture, saved as a new JPEG, gets the camera's orientation and place.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Re-encoded as a JPEG, as a saved picture would be, before the still's EXIF is written
        // with it.
        Bitmap.createBitmap(pixels((Mat) got[0]), W, H, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, saved);
        File file = File.createTempFile("still", ".jpg");
        ((ExifInterface) got[1]).writeExif(saved.toByteArray(), file.getPath());
        android.media.ExifInterface written = new android.media.ExifInterface(file.getPath());
        // The rotation of 90 set on the camera appears as orientation tag 6.
        assertEquals(6, written.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(written.getLatLong(latLong));
        // A tolerance of 1e-4 allows for EXIF storing coordinates as degree, minute and second
        // rationals.
        assertEquals(9.25, latLong[1], 1e-4);
        // An EXIF parsed from empty bytes reports orientation 0, which MediaSaveServiceTest relies
        // on.
        assertEquals(0, Exif.getOrientation(Exif.getExif(new byte[0])));
    }

    @Test
    public void frontCameraIsMirroredAndTurned() {
        // switchCamera returns the id now in use: front here, and back again at the end.
        assertEquals(CameraBridgeViewBase2.CAMERA_ID_FRONT, view.switchCamera());
        view.setDisplayOrientation(90);
        // Turned a quarter, the frame is H wide and W tall, so the target is H by W.
        Screen.shown = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        shadowOf(view.mCamera).invokePreviewCallback(Device.frame());
        // Mirrored, then turned a quarter clockwise: the frame's top left shows at the bottom right.
        int[] shown = pixels(Screen.shown);
        // Index (W − 3) * H + H − 3 is row W − 3, column H − 3, near the bottom right. The frame's
        // black top-left ramp end must land there: mirroring moves it to the top right, and the
        // quarter turn moves it to the bottom right.
        assertTrue(gray(shown[(W - 3) * H + H - 3]) < 20);
        // Row 2, column H − 3, near the top right, must be bright. It is the ramp's white end,
        // which starts at the frame's top right, moves to the top left when mirrored and to the
        // top right after the turn.
        assertTrue(gray(shown[2 * H + H - 3]) > 235);
        assertEquals(CameraBridgeViewBase2.CAMERA_ID_BACK, view.switchCamera());
    }

    /** What each filter must have made of the picture. */
    static void check(String effect, int[] in, int[] out) {
        // Tallies over all pixels, where a is the input and b the output. mid counts pixels whose
        // red and blue lie within 8 of 128. The boolean flags stay true only if every pixel meets
        // them.
        int same = 0, white = 0, black = 0, dark = 0, mid = 0, light = 0, coolIn = 0, coolOut = 0, satIn = 0, satOut = 0;
        boolean gray = true, negative = true, posterized = true, blocks = true;
        for (int i = 0; i < in.length; i++) {
            int a = in[i], b = out[i];
            same += a == b ? 1 : 0;
            // Here gray is the all-pixels flag; gray(b) on the next lines is the channel-average
            // helper.
            gray &= r(b) == g(b) && g(b) == bl(b);
            white += gray(b) >= 250 ? 1 : 0;
            black += gray(b) == 0 ? 1 : 0;
            dark += gray(b) < 160 ? 1 : 0;
            mid += Math.abs(r(b) - 128) < 8 && Math.abs(bl(b) - 128) < 8 ? 1 : 0;
            // A negative sums with its input to 255 in red and blue, with 1 of slack for rounding.
            negative &= Math.abs(r(b) + r(a) - 255) <= 1 && Math.abs(bl(b) + bl(a) - 255) <= 1;
            for (int v : new int[] {r(b), g(b), bl(b)}) {
                // Posterized channels must be multiples of 16, or 255 for the top level.
                posterized &= v % 16 == 0 || v == 255;
            }
            int x = i % W, y = i / W;
            // Each 10x10 block must equal its top-left pixel; for example, pixel (23, 47) must
            // equal (20, 40).
            blocks &= b == out[(y - y % 10) * W + x - x % 10];
            // The colour shift is measured only on light pixels, gray above 180.
            if (gray(a) > 180) {
                light++;
                coolIn += bl(a) - r(a);
                coolOut += bl(b) - r(b);
            }
            // Saturation is the highest channel minus the lowest; for example, the orange block
            // gives 230 − 60 = 170.
            satIn += Math.max(r(a), Math.max(g(a), bl(a))) - Math.min(r(a), Math.min(g(a), bl(a)));
            satOut += Math.max(r(b), Math.max(g(b), bl(b))) - Math.min(r(b), Math.min(g(b), bl(b)));
        }
        int n = in.length;
        boolean ok;
        switch (effect) {
            // NONE must leave every pixel unchanged.
            case EffectUtils.NONE: ok = same == n; break;
            case EffectUtils.PENCIL_SKETCH: ok = gray && white > n / 2 && dark > 0; break;
            // Pen sketch must be pure black and white, more than half white, with at least one
            // black pixel.
            case EffectUtils.PEN_SKETCH: ok = gray && white + black == n && black > 0 && white > n / 2; break;
            // Blocks alone aren't enough: at least one pixel must differ from the input.
            case EffectUtils.PIXELIZE: ok = blocks && same < n; break;
            case EffectUtils.POSTERIZE: ok = posterized && same < n / 2; break;
            case EffectUtils.GRAY: ok = gray && same < n / 2; break;
            case EffectUtils.NEGATIVE: ok = negative; break;
            // Relief must bring over three quarters of the picture near mid-gray.
            case EffectUtils.RELIEF: ok = mid > n * 3 / 4; break;
            // Cold must raise the light pixels' blue-minus-red by more than 20 each on average;
            // warm must lower it by more than 10.
            case EffectUtils.CURVES_COLD: ok = coolOut > coolIn + 20 * light; break;
            case EffectUtils.CURVES_WARM: ok = coolOut < coolIn - 10 * light; break;
            // The default branch requires average saturation to rise by more than 5 per pixel.
            default: ok = satOut > satIn + 5 * n; break;
        }
        assertTrue(effect, ok);
    }

    static int r(int c) {
        return (c >> 16) & 0xff;
    }

    static int g(int c) {
        return (c >> 8) & 0xff;
    }

    static int bl(int c) {
        return c & 0xff;
    }

    // Integer mean of the three colour channels; alpha is ignored.
    static int gray(int c) {
        return (r(c) + g(c) + bl(c)) / 3;
    }

    static int[] pixels(Mat mat) {
        Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        // Going through a Bitmap lets Mat results and screen bitmaps be compared as the same ARGB
        // ints.
        Utils.matToBitmap(mat, bmp, true);
        return pixels(bmp);
    }

    static int[] pixels(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        // Row-major with the width as stride, so index i is pixel (i % W, i / W), as check
        // assumes.
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }
}
