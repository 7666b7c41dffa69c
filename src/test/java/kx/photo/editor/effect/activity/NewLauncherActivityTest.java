/*
 * Runs NewLauncherActivity the way the older launcher test does, plus its blurred backdrop, a
 * refused permission, a reload after delete and an empty gallery. Only media setup runs before
 * every test. start() then writes red and blue, grants and launches, so a test can write extra
 * pictures first, or skip start() to launch with no pictures or without the grant. start() waits
 * until the pager has an adapter, the backdrop has a bitmap and the blue page exists. Each flow is
 * driven by clicks and delivered results, then settled on the main looper before asserting.
 */
package kx.photo.editor.effect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import host.Host;

import kx.photo.editor.effect.adapter.MainViewPagerAdapter;
import kx.photo.editor.effect.config;

import net.ralnelio.kximagefilter.filtershow.FilterShowActivity;
import net.ralnelio.kximagefilter.filtershow.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import professionellcamera.app.photo.editor.effect.photo.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewLauncherActivityTest {
    private File red;
    private File blue;
    /**
     * Set by start() or, in the tests that skip it, by a direct setupActivity call.
     */
    private NewLauncherActivity activity;
    private ActivityController<NewLauncherActivity> controller;
    private ViewPager pager;

    @Before
    public void media() {
        Host.media();
    }

    /**
     * Tests that call Host.picture before this get three pictures instead of two. The adapter,
     * backdrop and page are awaited together, so no test reads one of them before the others
     * exist.
     */
    private void start() throws Exception {
        red = Host.picture(Pics.dir(), "red.jpg", 0xFF0000);
        blue = Host.picture(Pics.dir(), "blue.jpg", 0x0000FF);
        Host.grant();
        controller = Robolectric.buildActivity(NewLauncherActivity.class).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.main_pager);
        Pics.settle(() -> pager.getAdapter() != null && blurred() != null
                && Pics.page(pager, blue.getPath()) != null);
    }

    private MainViewPagerAdapter adapter() {
        return (MainViewPagerAdapter) pager.getAdapter();
    }

    /**
     * Returns null until the backdrop ImageView has a drawable; the cast expects any drawable set
     * there to be a BitmapDrawable.
     */
    private Bitmap blurred() {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.blur_img_bg)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void pagesNewestFirstOverABlurredCopy() throws Exception {
        start();
        assertEquals(2, adapter().getCount());
        Bitmap bg = blurred();
        // Blue below the light band (rows 0-11 of 48); the band's edge is smeared, not kept.
        int bottom = bg.getPixel(bg.getWidth() / 2, bg.getHeight() - 1);
        // getPixel returns ARGB, so the low byte is blue and bits 16 to 23 are red; the bottom row
        // must be strongly blue and barely red.
        assertTrue(Integer.toHexString(bottom), (bottom & 0xFF) > 0xC0 && (bottom >> 16 & 0xFF) < 0x40);
        // On a 48-row bitmap, height/4 is row 12, the first row past the band. There the blur
        // mixes light into blue, so red must fall strictly between 0x40 and 0xD0.
        int top = bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 4);
        assertTrue(Integer.toHexString(top), (top >> 16 & 0xFF) > 0x40 && (top >> 16 & 0xFF) < 0xD0);

        // Moving to page 1, which is red, must redraw the backdrop from that picture; settle polls
        // until the bottom-left pixel turns red.
        pager.setCurrentItem(1);
        Pics.settle(() -> (blurred().getPixel(1, blurred().getHeight() - 1) >> 16 & 0xFF) > 0xC0);
        // Asserted again because settle returns quietly on timeout.
        assertTrue((blurred().getPixel(1, blurred().getHeight() - 1) >> 16 & 0xFF) > 0xC0);
    }

    @Test
    public void tapEditsAndASavedEditOpensTheSharePageAndLeadsThePager() throws Exception {
        start();
        Pics.page(pager, blue.getPath()).performClick();
        Intent edit = Pics.next(activity);
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(blue), edit.getData());

        // The real editor runs on the launcher's own request, so the saved file is actually
        // written before the result is delivered.
        Intent result = Pics.edit(edit);
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        // The share page is looked up by its fragment tag "Share".
        Pics.settle(() -> activity.getSupportFragmentManager().findFragmentByTag("Share") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Share"));
        // A third page appears, and page 0 must be the saved edit: a regular file under a
        // KXPhotoEditor folder.
        assertEquals(3, adapter().getCount());
        String saved = adapter().getItem(0).getData();
        assertTrue(saved, saved.contains("/KXPhotoEditor/") && new File(saved).isFile());

        // The share page's own Share closes it when the launcher comes back from the chooser.
        activity.getSupportFragmentManager().findFragmentByTag("Share").getView()
                .findViewById(R.id.share_btn).performClick();
        controller.pause().resume();
        Pics.settle(() -> activity.getSupportFragmentManager().findFragmentByTag("Share") == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Share"));
    }

    @Test
    public void deleteAfterTheConfirmRemovesFileAndRow() throws Exception {
        start();
        activity.findViewById(R.id.del_btn).performClick();
        // The first click only opens the confirm dialog, so the file must still exist until
        // dialog_del is clicked.
        assertTrue(blue.exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_del).performClick();
        assertFalse(blue.exists());
        assertEquals(0, Pics.rows(blue.getPath()));
        assertEquals(1, adapter().getCount());
    }

    @Test
    public void afterAReloadDeleteAndShareActOnTheShownPage() throws Exception {
        // Green is written before red and blue, so newest first the pages are blue, red, green,
        // and page 1 is red.
        Host.picture(Pics.dir(), "green.jpg", 0x00FF00);
        start();
        pager.setCurrentItem(1);
        activity.findViewById(R.id.del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_del).performClick();
        assertFalse(red.exists());
        // MediaStore's change makes the loader deliver a new cursor: the pager is back on page 0.
        MainViewPagerAdapter before = adapter();
        Pics.settle(() -> adapter() != before);
        assertEquals(0, pager.getCurrentItem());
        // After the reload, share must act on page 0, which is blue, not on the deleted red.
        activity.findViewById(R.id.share_btn).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(blue), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareSendsTheShownPicture() throws Exception {
        start();
        // With the target SDK at 24 or above, the file-uri rule is switched on before sharing, and
        // the click must still reach the chooser.
        Pics.fileUriRule(activity);
        activity.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(blue), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cameraCapturesAndTheTakenPictureOpensInTheEditor() throws Exception {
        start();
        activity.findViewById(R.id.camera_btn).performClick();
        Intent capture = Pics.next(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String out = Utils.getRealFilePath(activity, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The capture output must lie directly in config.getPath().
        assertEquals(config.getPath(), new File(out).getParent());

        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent edit = Pics.next(activity);
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(out)), edit.getData());
    }

    @Test
    public void refusedStoragePermissionCloses() {
        // Launched without the grant, so no pictures are needed.
        activity = Robolectric.setupActivity(NewLauncherActivity.class);
        assertFalse(activity.isFinishing());
        // The permission result is fed in directly with request code 101 and a denied read-storage
        // entry; the activity must then finish.
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRunsTheExitFlow() throws Exception {
        start();
        // With no share page open, one back press already finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyGalleryToastsAndAnEditSavedFromItLeadsThePager() throws Exception {
        // Granted but no pictures written, so the load finds nothing: a main_no_pic toast appears
        // and the pager gets no adapter.
        Host.grant();
        activity = Robolectric.setupActivity(NewLauncherActivity.class);
        pager = (ViewPager) activity.findViewById(R.id.main_pager);
        Pics.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.main_no_pic), ShadowToast.getTextOfLatestToast());
        assertNull(pager.getAdapter());
        // With no pictures, share and delete must start nothing and show no dialog.
        activity.findViewById(R.id.share_btn).performClick();
        activity.findViewById(R.id.del_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.camera_btn).performClick();
        // The capture result again carries no data; the editor intent follows it.
        shadowOf(activity).receiveResult(Pics.next(activity), Activity.RESULT_OK, null);
        Intent edit = Pics.next(activity);
        // The editor's result is built by hand here: a new picture in the pictures folder,
        // returned as the result's data.
        File saved = Host.picture(Pics.dir(), "saved.jpg", 0x00FF00);
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // The pager gets an adapter only once the saved picture is loaded, and that picture must
        // be page 0.
        Pics.settle(() -> pager.getAdapter() != null);
        assertEquals(saved.getPath(), adapter().getItem(0).getData());
    }
}
