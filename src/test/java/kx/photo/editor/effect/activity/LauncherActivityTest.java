/*
 * Runs LauncherActivity under Robolectric over two pictures, red then blue, and checks its pager,
 * the editor round trip, the share page, delete, share, camera and gallery-pick flows. Before each
 * test, media setup comes first, then the two pictures are written, then the permission is
 * granted, and only then does the launch happen. This order lets the first load see both files.
 * saveAnEdit chains a tap on the shown page, a real editor run through Pics.edit and the delivered
 * result, and returns the share page fragment that two tests build on. Pics supplies waiting, page
 * lookup and started-intent helpers.
 */
package kx.photo.editor.effect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import host.Host;

import kx.photo.editor.effect.adapter.MainViewPagerAdapter;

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

import java.io.File;

import professionellcamera.app.photo.editor.effect.photo.R;

/**
 * Native graphics mode makes Bitmap and Canvas do real pixel work instead of shadow no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {
    /**
     * Written first, so it is the older picture and sits on page 1.
     */
    private File red;
    /**
     * Written second, so it is the newest picture and sits on page 0.
     */
    private File blue;
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;
    /**
     * adapter() rereads this pager's adapter on every call, so assertions see whatever adapter it
     * holds at that moment.
     */
    private ViewPager pager;

    @Before
    public void start() throws Exception {
        Host.media();
        red = Host.picture(Pics.dir(), "red.jpg", 0xFF0000);
        blue = Host.picture(Pics.dir(), "blue.jpg", 0x0000FF);
        Host.grant();
        // setup() runs create, start, resume and visible, so the layout and its pager exist before
        // findViewById.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.main_pager);
        // Waits for the page of red, the second page, to exist as a pager child. That happens only
        // once loading has delivered the pictures and the pager has built the neighbour of page 0.
        Pics.settle(() -> Pics.page(pager, red.getPath()) != null);
    }

    private MainViewPagerAdapter adapter() {
        return (MainViewPagerAdapter) pager.getAdapter();
    }

    @Test
    public void pagesNewestFirstZoomingOutWhileSwiped() {
        // Two files give two pages, newest first, so page 0 holds blue.
        assertEquals(2, adapter().getCount());
        assertEquals(blue.getPath(), adapter().getItem(0).getData());
        // Scale and alpha are read from the page view's parent, the pager child that moves with a
        // drag.
        View shown = (View) Pics.page(pager, blue.getPath()).getParent();
        assertEquals(1f, shown.getScaleX(), 0.01);
        // A fake drag moves the pages without touch events; a negative offset of a tenth of the
        // width pulls page 0 to the left.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 10f);
        // A tenth of a page away from the centre: scale 0.9, alpha two thirds.
        assertEquals(0.9f, shown.getScaleX(), 0.02);
        assertEquals(0.67f, shown.getAlpha(), 0.05);
    }

    /**
     * Taps the blue page and checks that the editor intent names FilterShowActivity with blue's
     * file uri. It then runs the real editor and feeds its result back as RESULT_OK. It returns
     * the share page once it is attached; because settle does not fail on timeout, the result is
     * null if it never appeared.
     */
    private Fragment saveAnEdit() throws Exception {
        Pics.page(pager, blue.getPath()).performClick();
        Intent edit = Pics.next(activity);
        assertEquals(FilterShowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(blue), edit.getData());
        // receiveResult hands the editor's result intent to the launcher's onActivityResult for
        // this request.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, Pics.edit(edit));
        Pics.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.share_page) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.share_page);
    }

    @Test
    public void aSavedEditOpensTheSharePageWhichBackClosesBeforeTheExitFlow() throws Exception {
        assertNotNull(saveAnEdit());
        // The saved edit adds a third row and becomes the newest, so page 0 is now a file under a
        // KXPhotoEditor folder.
        assertEquals(3, adapter().getCount());
        assertTrue(adapter().getItem(0).getData().contains("/KXPhotoEditor/"));

        // The first back removes only the share page and must leave the activity running; the
        // second back runs the exit flow and finishes it.
        activity.onBackPressed();
        Pics.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.share_page) == null);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.share_page));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSharePageSharesTheSavedPictureAndClosesOnReturn() throws Exception {
        // The fragment's own share button starts a chooser whose EXTRA_INTENT carries the send
        // intent; its stream must be the saved file read back from page 0.
        saveAnEdit().getView().findViewById(R.id.share_btn).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(adapter().getItem(0).getData())),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Pausing and resuming mimics leaving for the chooser and coming back; on that return the
        // share page must close.
        controller.pause().resume();
        Pics.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.share_page) == null);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.share_page));
    }

    @Test
    public void deleteAfterTheConfirmRemovesFileAndRow() {
        // Delete only opens a confirm dialog; clicking its dialog_del view removes the file, its
        // MediaStore row and its page, so two pages become one.
        activity.findViewById(R.id.del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_del).performClick();
        assertFalse(blue.exists());
        assertEquals(0, Pics.rows(blue.getPath()));
        assertEquals(1, adapter().getCount());
    }

    @Test
    public void theShareItemSendsTheShownPicture() {
        // The menu item shares the shown page, blue on page 0, inside a chooser's EXTRA_INTENT.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(blue), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aTakenPictureOpensInTheEditor() {
        activity.findViewById(R.id.camera_btn).performClick();
        Intent capture = Pics.next(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names its output through EXTRA_OUTPUT; converting it to a path lets
        // the later editor intent be compared with it.
        String out = Utils.getRealFilePath(activity, (Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result carries no data intent, so the launcher has to open the editor on the output
        // it chose itself.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(out)), Pics.next(activity).getData());
    }

    @Test
    public void aPickedPictureOpensInTheEditor() {
        activity.findViewById(R.id.gallery_btn).performClick();
        Intent pick = Pics.next(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // MediaStore row 1 is expected to be red, the first picture written. Picking it must open
        // the editor on red's file uri, not on the content uri.
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals(Uri.fromFile(red), Pics.next(activity).getData());
    }
}
