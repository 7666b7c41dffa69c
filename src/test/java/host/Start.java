/*
 * Prepares the host in a fixed order before the activity is built: the MediaStore provider,
 * permissions, an optional picture scan, and for the camera program the two cameras and a bindable
 * save service. It then runs the activity through setup and drains the main looper. For the camera
 * program it also creates the preview surface and pushes frames through the view. Last it prints
 * the visible view tree and renders the window, with the preview bitmap laid in, to a PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import net.ralnelio.kxcamera3.CameraActivity;
import net.ralnelio.kxcamera3.MediaSaveService;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Starts one program's real activity on Robolectric, its host, prints what its first screen
 * shows and saves a PNG of it. Not picked up by the default test run; see the README:
 * mvn -q test -Dtest=Start -Dprogram=launcher|oldlauncher|camera|gallery -Dpictures=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Screen.class, Device.class})
public class Start {
    @Test
    public void start() throws Exception {
        String program = System.getProperty("program", "launcher");
        // The provider comes first because scanFolder's inserts go to it.
        Host.media();
        Host.grant();
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            scanFolder(new File(pictures));
        }
        if (program.equals("camera")) {
            // Done before the activity is built, so a camera opened while it starts finds both
            // cameras and the service.
            cameras();
        }
        Class<? extends Activity> type = activity(program);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        // Lets work posted during setup finish before the screen is read.
        settle();
        Activity activity = controller.get();
        if (program.equals("camera")) {
            preview(activity, pictures);
        }
        System.out.println("== " + type.getName() + " (title: " + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
        // The out property wins; otherwise the PNG goes to build.dir, or target, named after the
        // program.
        File png = new File(System.getProperty("out", System.getProperty("build.dir", "target")
                + "/" + program + ".png"));
        save(activity, png);
        System.out.println("== screen saved to " + png.getPath());
    }

    private static Class<? extends Activity> activity(String program) throws ClassNotFoundException {
        switch (program) {
            case "launcher":
                // Looked up by name, so a missing class throws ClassNotFoundException only at run
                // time.
                return Class.forName("kx.photo.editor.effect.activity.NewLauncherActivity")
                        .asSubclass(Activity.class);
            case "oldlauncher":
                return Class.forName("kx.photo.editor.effect.activity.LauncherActivity")
                        .asSubclass(Activity.class);
            case "gallery":
                return Class.forName("net.ralnelio.gallery.CCGallery").asSubclass(Activity.class);
            case "camera":
                return CameraActivity.class;
            default:
                throw new IllegalArgumentException("Unknown program " + program
                        + "; expected launcher, oldlauncher, camera or gallery");
        }
    }

    /** The device's back and front cameras, and MediaSaveService ready to be bound. */
    private static void cameras() {
        Device.cameras();
        Application app = RuntimeEnvironment.getApplication();
        MediaSaveService service = Robolectric.setupService(MediaSaveService.class);
        // A bindService call for MediaSaveService is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaSaveService.class), service.onBind(null));
    }

    /**
     * Creates the preview surface and feeds the camera preview frames: the first picture of the
     * folder (or a plain grey scene) as the camera would see it.
     */
    private static void preview(Activity activity, String pictures) throws InterruptedException {
        // The activity must contain one such view with a non-zero size, or the calls below fail.
        CameraBridgeViewBase2 view = find(activity.getWindow().getDecorView());
        // Created before surfaceChanged so the first lockCanvas already has a bitmap to draw into.
        Screen.shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Marks the surface as existing; if the view is enabled, this connects the camera.
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        settle();
        // Device.previewing is set only if the preview started while the looper was settling.
        Camera.Size size = Device.previewing.getParameters().getPreviewSize();
        System.out.println("== preview " + size.width + "x" + size.height);
        Device.scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        // Opaque mid grey, used when no picture is found.
        Device.scene.eraseColor(0xff808080);
        File first = pictures == null ? null : firstPicture(new File(pictures));
        if (first != null) {
            // A decoded picture keeps its own size, since frame() rescales it to the preview size.
            Device.scene = BitmapFactory.decodeFile(first.getPath());
        }
        byte[] nv21 = Device.frame();
        // The same buffer is fed five times, with a settle after each, so frames processed in the
        // background reach the surface.
        for (int i = 0; i < 5; i++) {
            shadowOf(Device.previewing).invokePreviewCallback(nv21);
            settle();
        }
    }

    // Depth-first in child order; the first match wins.
    private static CameraBridgeViewBase2 find(View v) {
        if (v instanceof CameraBridgeViewBase2) {
            return (CameraBridgeViewBase2) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CameraBridgeViewBase2 found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File firstPicture(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            // Takes the first file in sorted, depth-first order that ImageIO can read, whatever
            // its extension, unlike scanFolder.
            File found = f.isDirectory() ? firstPicture(f) : Host.size(f) != null ? f : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Enters every picture below dir in MediaStore, as the media scanner would. */
    private static void scanFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("No folder " + dir);
        }
        // Sorted so runs scan pictures in a fixed order.
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (f.isDirectory()) {
                scanFolder(f);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                int[] size = Host.size(f);
                if (size != null) {
                    Host.scan(f, size[0], size[1]);
                }
            }
        }
    }

    /** Lets the main looper and the background tasks that post to it run for a while. */
    static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give background threads about two seconds of real time, and a final
        // idle runs whatever they posted last.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(View v, String indent) {
        // Both INVISIBLE and GONE views are skipped, together with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // For ids without a resource entry, the number itself is printed.
                line.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) {
            line.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
        }
        if (v instanceof ImageView) {
            line.append(((ImageView) v).getDrawable() != null ? " image" : " no image");
        }
        if (v instanceof AdapterView) {
            line.append(" items=").append(((AdapterView<?>) v).getCount());
        }
        if (v.getClass().getSimpleName().equals("ViewPager")) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) v;
            line.append(" page=").append(pager.getCurrentItem()).append(" of ")
                    .append(pager.getAdapter() == null ? 0 : pager.getAdapter().getCount());
        }
        if (!v.isEnabled()) {
            line.append(" disabled");
        }
        if (v.isSelected()) {
            line.append(" selected");
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    static void save(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The window is laid out at the display's size, independently of any earlier layout.
        int w = decor.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The SurfaceView's surface is not part of this drawing, so the preview bitmap is laid in
        // separately below.
        decor.draw(canvas);
        CameraBridgeViewBase2 preview = find(decor);
        if (preview != null && Screen.shown != null) {
            // The preview's surface lies over the window's content, under the views that follow
            // its SurfaceView.
            int[] at = new int[2];
            preview.getLocationInWindow(at);
            canvas.drawBitmap(Screen.shown, at[0], at[1], null);
            ViewGroup parent = (ViewGroup) preview.getParent();
            // Only siblings after the preview in the same parent are drawn again over it.
            for (int i = parent.indexOfChild(preview) + 1; i < parent.getChildCount(); i++) {
                View above = parent.getChildAt(i);
                if (above.getVisibility() == View.VISIBLE) {
                    above.getLocationInWindow(at);
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    above.draw(canvas);
                    canvas.restore();
                }
            }
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
