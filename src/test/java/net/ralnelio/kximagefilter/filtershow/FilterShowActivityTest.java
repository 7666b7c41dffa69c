/*
 * Drives FilterShowActivity from an intent holding a picture's Uri. Filter buttons in the
 * editor_filters strip change the bitmap shown in editor_image. Save finishes with RESULT_OK and a
 * content Uri of a new file, and back finishes with RESULT_CANCELED. setUp writes a picture under
 * DCIM; open binds an intent to the activity class and runs it through setup, and shown pulls the
 * displayed bitmap back out.
 */
package net.ralnelio.kximagefilter.filtershow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import host.Host;

import net.ralnelio.kximagefilter.filtershow.util.Utils;
import net.ralnelio.kxopencvlib.camera.EffectUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

import professionellcamera.app.photo.editor.effect.photo.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterShowActivityTest {
    private File picture;

    @Before
    public void picture() throws Exception {
        Host.media();
        // 0x3366CC is strongly blue, so the unfiltered pixel fails the gray check.
        picture = Host.picture(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.jpg", 0x3366CC);
    }

    private static FilterShowActivity open(Intent intent) {
        // setClass sets the component, so the callers' intents only need data, action and type.
        return Robolectric.buildActivity(FilterShowActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), FilterShowActivity.class))
                .setup().get();
    }

    private static Bitmap shown(Activity a) {
        // Expects the image view to hold a BitmapDrawable; any other drawable makes the cast
        // throw.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.editor_image)).getDrawable()).getBitmap();
    }

    private static boolean gray(int c) {
        // Channels within 8 of each other count as gray, which allows for JPEG colour noise.
        int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        return Math.abs(r - g) < 8 && Math.abs(g - b) < 8;
    }

    @Test
    public void appliesAFilterAndSavesANewPictureReturningItsUri() throws Exception {
        FilterShowActivity editor = open(new Intent().setData(Uri.fromFile(picture)));
        // The same pixel (32, 40) is read before and after the GRAY click, so the change comes
        // from the filter.
        assertFalse(gray(shown(editor).getPixel(32, 40)));
        // Filter buttons are found by their tag, which is the EffectUtils name.
        editor.findViewById(R.id.editor_filters).findViewWithTag(EffectUtils.GRAY).performClick();
        assertTrue(gray(shown(editor).getPixel(32, 40)));

        editor.findViewById(R.id.editor_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri saved = shadowOf(editor).getResultIntent().getData();
        assertEquals("content", saved.getScheme());
        // getRealFilePath turns the content Uri into a file path, and the file's folder must be
        // KXPhotoEditor.
        File file = new File(Utils.getRealFilePath(editor, saved));
        assertEquals("KXPhotoEditor", file.getParentFile().getName());
        try (FileInputStream in = new FileInputStream(file)) {
            Bitmap jpeg = BitmapFactory.decodeStream(in);
            // The JPEG decoded from disk keeps the 64-pixel width and still reads as gray.
            assertEquals(64, jpeg.getWidth());
            assertTrue(gray(jpeg.getPixel(32, 40)));
        }
    }

    @Test
    public void everyOfferedFilterGivesAPictureOfTheSameSize() {
        FilterShowActivity editor = open(new Intent(Intent.ACTION_EDIT, Uri.fromFile(picture)));
        ViewGroup filters = (ViewGroup) editor.findViewById(R.id.editor_filters);
        // Eleven buttons, as many as the EFFECTS list in FilterCameraAndViewTest names.
        assertEquals(11, filters.getChildCount());
        for (int i = 0; i < filters.getChildCount(); i++) {
            filters.getChildAt(i).performClick();
            // The tag leads the failure message. Comparing the area, 64 * 48 = 3072, means a
            // filter may swap width and height but not change the pixel count.
            assertEquals(filters.getChildAt(i).getTag() + "", 64 * 48,
                    shown(editor).getWidth() * shown(editor).getHeight());
        }
    }

    @Test
    public void opensTheGallerysContentUriAndBackCancels() {
        // Row 1 of the external images table, opened by a content Uri rather than a file Uri.
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        FilterShowActivity editor = open(new Intent(Intent.ACTION_EDIT).setDataAndType(row, "image/*"));
        int c = shown(editor).getPixel(32, 40);
        // Blue must exceed red by more than 0x60; a pixel of the setUp colour passes with 0xCC −
        // 0x33 = 0x99. The hex colour is the failure message.
        assertTrue(Integer.toHexString(c), (c & 0xFF) - (c >> 16 & 0xFF) > 0x60);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Leaving by back must not report a result other than RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
