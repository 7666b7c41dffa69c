/*
 * Static helpers shared by the two launcher tests: the pictures folder, waiting for asynchronous
 * loads, finding a pager page by file path, running the real editor, counting MediaStore rows and
 * reading the next intent started for a result. settle ties the tests together. A test triggers an
 * action, then settles until a view or fragment condition holds, because loads finish off the main
 * thread and post back to the main looper.
 */
package kx.photo.editor.effect.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore.Images;
import android.support.v4.view.ViewPager;
import android.view.View;

import net.ralnelio.kxopencvlib.camera.EffectUtils;
import net.ralnelio.kximagefilter.filtershow.FilterShowActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import professionellcamera.app.photo.editor.effect.photo.R;

/** Shared steps of the launcher tests. */
final class Pics {
    /** The pictures' folder in this test's external storage. */
    static File dir() {
        // DCIM under the external storage root; the launcher tests write their pictures here.
        return new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    /** Runs the main looper, letting background loads post to it, until done holds. */
    static void settle(Callable<Boolean> done) throws Exception {
        // At most 300 rounds of idle plus a 10 ms sleep, about three seconds; on timeout it
        // returns without failing, leaving the caller's assertion to catch it.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One final idle drains work posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager page showing path. */
    static View page(ViewPager pager, String path) {
        // Only attached pager children are searched, so a page outside the pager's kept range
        // gives null even when its path is in the adapter.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View img = pager.getChildAt(i).findViewById(R.id.eidt_pic);
            // Each page stores its file path as the tag_data1 tag of its eidt_pic view; calling
            // equals on path means a missing tag simply fails to match.
            if (path.equals(img.getTag(R.id.tag_data1))) {
                return img;
            }
        }
        return null;
    }

    /** Runs the real editor on the launcher's intent: gray filter, save; returns its result. */
    static Intent edit(Intent request) {
        // Built with the launcher's request intent, so the editor loads the same data uri the
        // launcher sent.
        FilterShowActivity editor = Robolectric.buildActivity(FilterShowActivity.class, request)
                .setup().get();
        // Clicks the filter view tagged EffectUtils.GRAY, then save. The result is whatever the
        // editor passed to setResult, and it must not be null.
        editor.findViewById(R.id.editor_filters).findViewWithTag(EffectUtils.GRAY).performClick();
        editor.findViewById(R.id.editor_save).performClick();
        assertNotNull(shadowOf(editor).getResultIntent());
        return shadowOf(editor).getResultIntent();
    }

    /** MediaStore rows whose file is path. */
    static int rows(String path) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI, null, Images.Media.DATA + "=?",
                new String[] {path}, null)) {
            // Counts rows whose DATA column equals the exact path; 0 after a delete means the row
            // is gone along with the file.
            return c.getCount();
        }
    }

    /** Android's rule for the app's target SDK: from 24 on, a file uri leaving the app throws. */
    static void fileUriRule(Activity a) {
        if (a.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            StrictMode.enableDeathOnFileUriExposure();
        }
    }

    static Intent next(Activity a) {
        // Pops the next activity started for a result; if none was started, the null record makes
        // this throw NullPointerException.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }
}
