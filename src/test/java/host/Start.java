package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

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
public class Start {

    @Test
    public void start() throws Exception {
        String program = System.getProperty("program", "launcher");
        Host.media();
        Host.grant();
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            scanFolder(new File(pictures));
        }
        Class<? extends Activity> type = activity(program);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        settle();
        Activity activity = controller.get();
        System.out.println("== " + type.getName() + " (title: " + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "");
        File png = new File(System.getProperty("out", System.getProperty("build.dir", "target")
                + "/" + program + ".png"));
        save(activity.getWindow().getDecorView(), png);
        System.out.println("== screen saved to " + png.getPath());
    }

    private static Class<? extends Activity> activity(String program) throws ClassNotFoundException {
        switch (program) {
            case "launcher":
                return Class.forName("kx.photo.editor.effect.activity.NewLauncherActivity")
                        .asSubclass(Activity.class);
            case "oldlauncher":
                return Class.forName("kx.photo.editor.effect.activity.LauncherActivity")
                        .asSubclass(Activity.class);
            case "gallery":
                return Class.forName("net.ralnelio.gallery.CCGallery").asSubclass(Activity.class);
            default:
                throw new IllegalArgumentException("Unknown program " + program
                        + "; expected launcher, oldlauncher, camera or gallery");
        }
    }

    /** Enters every picture below dir in MediaStore, as the media scanner would. */
    private static void scanFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("No folder " + dir);
        }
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
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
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

    static void save(View decor, File png) throws IOException {
        int w = decor.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
