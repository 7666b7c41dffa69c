/*
 * Runs CCGallery under Robolectric with three pictures in the app's external files dir: red and
 * green in Camera, then blue in Trips. Blue is written last and so is the newest. The gallery
 * first shows a detail pager of recent photos; toGrid leaves it for the grid, and the left drawer
 * lists albums. Tests tap drawer rows, grid cells and buttons, idling the main looper after each
 * so posted work runs. Loads and deletes run off the main thread, so waitFor polls conditions and
 * fails on timeout. Some tests replace the async executor to run workers inline or hold them.
 * CCGalleryUtils queries are also checked directly against MediaStore.
 */
package net.ralnelio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import professionellcamera.camera.hd.filter.effect.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CCGalleryTest {
    private File root;
    private File red;
    private File green;
    private File blue;
    private ActivityController<CCGallery> controller;
    private CCGallery gallery;

    @Before
    public void setUp() throws Exception {
        Host.media();
        Host.grant();
        // Album names come from the folder names under this root.
        root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        red = Host.picture(new File(root, "Camera"), "red.jpg", 0xFF0000);
        green = Host.picture(new File(root, "Camera"), "green.jpg", 0x00FF00);
        blue = Host.picture(new File(root, "Trips"), "blue.jpg", 0x0000FF); // the newest
    }

    /**
     * Only the drawer's adapter is awaited; tests that need the grid call toGrid next.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(CCGallery.class).setup();
        gallery = controller.get();
        waitFor(() -> drawer().getAdapter() != null);
    }

    /**
     * Up to 1000 rounds of 10 ms, about ten seconds; unlike Pics.settle it asserts, so a timeout
     * fails with "timed out".
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    private ListView drawer() {
        return (ListView) gallery.findViewById(R.id.left_drawer);
    }

    private GridView grid() {
        return (GridView) gallery.findViewById(R.id.grid);
    }

    private ViewPager pager() {
        return (ViewPager) gallery.findViewById(R.id.image_pager);
    }

    private void click(int id) {
        // performClick returns false when no click listener ran, so a button without a handler
        // fails here.
        assertTrue(gallery.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(AdapterView<?> list, int position) {
        // Calls the item click listener directly with a null view and an id equal to the position;
        // no touch is involved.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) gallery.findViewById(id)).getText().toString();
    }

    /**
     * Finds the MediaStore _id for f's path and turns it into the content uri that share and edit
     * are expected to carry; fails if the file has no row.
     */
    private Uri uriOf(File f) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
                new String[] {f.getPath()}, null);
        assertTrue(c.moveToFirst());
        Uri uri = CCGalleryUtils.getContentUri(c.getInt(c.getColumnIndex("_id")));
        c.close();
        return uri;
    }

    /** Leaves the detail pager that opens on the first resume, back to the grid. */
    private void toGrid() {
        click(R.id.detail_action_mode_gallery);
        assertNull(pager());
    }

    /** The drawer's rows as "name (count)", in order. */
    private String albums() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < drawer().getCount(); i++) {
            // Rows are built fresh through the adapter with no convertView, so rows past the
            // visible part of the list are read too.
            View row = drawer().getAdapter().getView(i, null, drawer());
            rows.append(i == 0 ? "" : ", ")
                    .append(((TextView) row.findViewById(R.id.bucket_name)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.count)).getText());
        }
        return rows.toString();
    }

    /** Taps v as a finger would: down and up at its centre on the screen. */
    private void touch(View v) {
        int[] at = new int[2];
        // Window position plus half the size gives the centre. Dispatching from the root view lets
        // hit-testing and touch listeners take part, which performClick skips.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down 10 ms later at the same point, so it reads as a short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerListsRecentPhotosThenEachAlbumWithItsCount() throws Exception {
        start();
        String rows = albums();
        // Recent photos comes first with all three; the order of the two albums is not fixed, so
        // either order passes.
        assertTrue(rows, rows.equals("Recent photos (3), Camera (2), Trips (1)")
                || rows.equals("Recent photos (3), Trips (1), Camera (2)"));
    }

    @Test
    public void choosingAnAlbumFillsTheGrid() throws Exception {
        start();
        toGrid();
        assertEquals(3, grid().getCount());
        // Row 0 is Recent photos, so the search for Camera starts at row 1.
        int camera = 1;
        while (!"Camera".equals(((ImageAlbumItem) drawer().getItemAtPosition(camera)).getAlbumName())) {
            camera++;
        }
        // Camera's two photos fill the grid and its name becomes the title; row 0 brings back all
        // three.
        tap(drawer(), camera);
        assertEquals(2, grid().getCount());
        assertEquals("Camera", text(R.id.title));
        tap(drawer(), 0);
        assertEquals(3, grid().getCount());
        assertEquals("Recent photos", text(R.id.title));
    }

    @Test
    public void detailOpensOnTheNewestPhotoAndShowsIt() throws Exception {
        start();
        // The detail opens on page 0 of three, which is blue, the newest.
        assertEquals(0, pager().getCurrentItem());
        assertEquals(3, pager().getAdapter().getCount());
        final ImageView image = (ImageView) pager().getChildAt(0).findViewById(R.id.image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Three quarters of the way down, the shown bitmap must be strongly blue and barely red in
        // its ARGB bytes.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4);
        assertTrue(Integer.toHexString(pixel), (pixel & 0xFF) > 0xC0 && (pixel >> 16 & 0xFF) < 0x40);
    }

    @Test
    public void tappedPhotoOpensInTheDetailWhereShareAndEditActOnIt() throws Exception {
        start();
        toGrid();
        // Newest first the grid is blue, green, red, so index 1 is green; the pager opens on page
        // 1, and share and edit must both carry green's content uri.
        tap(grid(), 1);
        assertEquals(1, pager().getCurrentItem());

        click(R.id.share_btn);
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(uriOf(green), share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.filter_btn);
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(uriOf(green), edit.getData());
        assertEquals("image/*", edit.getType());
    }

    @Test
    public void detailDeletesTheShownPhotoOnlyAfterConfirm() throws Exception {
        start();
        // The detail shows blue on page 0; the negative button cancels, so the file must remain.
        click(R.id.delete_btn);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this picture?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(blue.exists());

        click(R.id.delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(blue.exists());
        // After the delete, the pager and the recent query both hold two, and the drawer drops
        // Trips once its only photo is gone.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(2, CCGalleryUtils.queryRecentImages(gallery.getContentResolver()).getCount());
        waitFor(() -> albums().equals("Recent photos (2), Camera (2)"));
        toGrid();
        assertEquals(2, grid().getCount());

        tap(grid(), 1); // the last page, then the only one left
        // Grid index 1 is now red, from green then red. Deleting that last page leaves green
        // shown, hence the order red then green.
        for (File shown : new File[] {red, green}) {
            click(R.id.delete_btn);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shown.exists());
        }
        // With no pages left, share must start nothing.
        assertEquals(0, pager().getAdapter().getCount());
        click(R.id.share_btn); // nothing left to share
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void selectionModeSelectsByTapAndBySelectAll() throws Exception {
        start();
        toGrid();
        // Entering selection mode leaves delete disabled until something is selected.
        click(R.id.choose);
        assertFalse(gallery.findViewById(R.id.delete).isEnabled());
        TextView cancel = (TextView) gallery.findViewById(R.id.delete_action_mode_cancel);
        TextView selectAll = (TextView) gallery.findViewById(R.id.delete_action_mode_select_all);
        for (TextView side : new TextView[] {cancel, selectAll}) {
            // Tall enough for its padding and a line of its text.
            assertTrue(side.getHeight() >= side.getTotalPaddingTop() + side.getTotalPaddingBottom()
                    + side.getLineHeight());
        }

        // Tapping the same cell twice toggles it: 1 then 0 selected, with delete enabled only
        // while the count is above zero.
        tap(grid(), 0);
        assertEquals("1 selected", text(R.id.delete_action_mode_selected));
        assertTrue(gallery.findViewById(R.id.delete).isEnabled());
        tap(grid(), 0);
        assertEquals("0 selected", text(R.id.delete_action_mode_selected));
        assertFalse(gallery.findViewById(R.id.delete).isEnabled());

        // The grid binds a cell while select all walks the rows (its worker runs inline here).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final CursorAdapter adapter = (CursorAdapter) grid().getAdapter();
        // The wrapper binds cell 2 on every moveToNext, so cells are bound while select all walks
        // the cursor.
        adapter.changeCursor(new CursorWrapper(CCGalleryUtils.queryRecentImages(gallery.getContentResolver())) {
            @Override
            public boolean moveToNext() {
                adapter.getView(2, null, grid());
                return super.moveToNext();
            }
        });
        // Select all shows a ProgressDialog that must close, then the count reads 3 and select all
        // disables itself.
        assertTrue(selectAll.performClick());
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        assertEquals("3 selected", text(R.id.delete_action_mode_selected));
        assertFalse(gallery.findViewById(R.id.delete_action_mode_select_all).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Cell 2, bound during the walk, must still show as checked once the looper has run.
        View cell = grid().getChildAt(2);
        assertTrue(((CheckBox) cell.findViewById(R.id.select_checkbox)).isChecked());

        // Cancel is touched rather than clicked, so it must answer a real touch; leaving selection
        // mode shows choose again.
        touch(cancel);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.choose).getVisibility());
    }

    @Test
    public void selectionModeDeletesTheSelectedWithAProgressDialog() throws Exception {
        start();
        toGrid();
        click(R.id.choose);
        // Indexes 0 and 2 are blue and red, so green is the one left.
        tap(grid(), 0);
        tap(grid(), 2);
        click(R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 pictures?", shadowOf(confirm).getMessage().toString());
        List<Runnable> held = new ArrayList<>(); // the delete starts after the activity resumes
        // held::add queues the delete worker instead of running it. The executor is restored
        // before pause and resume so that cycle runs normally, and then the single held worker is
        // run by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog progress = ShadowDialog.getLatestDialog(); // shown, maybe already dismissed
        assertTrue(progress instanceof DeleteProgressDialog);
        waitFor(() -> !progress.isShowing());
        assertFalse(blue.exists());
        assertFalse(red.exists());
        assertTrue(green.exists());
        // The dismissed dialog is still readable and must report two of two deleted.
        assertEquals("Deleted 2/2", ((TextView) progress.findViewById(R.id.delete_ratio)).getText().toString());
        // One photo remains in the grid, the selection count is reset, and the drawer settles on
        // Camera with one photo.
        assertEquals(1, grid().getCount());
        assertEquals("0 selected", text(R.id.delete_action_mode_selected));
        waitFor(() -> albums().equals("Recent photos (1), Camera (1)"));
    }

    @Test
    public void albumsGroupByFolderNameAndRecentKeepsTheFiftyNewest() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // A second folder named Camera under other/ merges with the first, giving two albums:
        // Camera with 3 and Trips with 1.
        Host.picture(new File(root, "other/Camera"), "x.jpg", 0xFFFFFF);
        List<ImageAlbumItem> albums = CCGalleryUtils.queryImageAlbums(cr);
        assertEquals(2, albums.size());
        for (ImageAlbumItem album : albums) {
            int count = "Camera".equals(album.getAlbumName()) ? 3 : 1;
            assertEquals(count, album.getImageCount());
            assertEquals(count, CCGalleryUtils.queryAlbumDetails(cr, album.getAlbumName()).getCount());
        }
        // Fifty more pictures at 64x48 make 54 in all. Recent keeps fifty, newest first, so
        // Many/49.jpg is row 0.
        for (int i = 0; i < 50; i++) {
            Host.scan(new File(root, "Many/" + i + ".jpg"), 64, 48);
        }
        Cursor recent = CCGalleryUtils.queryRecentImages(cr);
        assertEquals(50, recent.getCount());
        recent.moveToFirst();
        assertTrue(recent.getString(recent.getColumnIndex("_data")).endsWith("Many/49.jpg"));
        recent.close();
    }
}
