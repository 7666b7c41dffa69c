/*
 * Checks that MediaSaveService writes a filtered JPEG to disk and records it in the media store.
 * setUp prepares a small red JPEG as the filtered bytes. save hands those bytes to addImage with a
 * directory, location and EXIF, then pumps the main looper until the listener reports a Uri. row
 * reads that Uri's media-store row back, and the tests compare its path, bucket, orientation, MIME
 * type and coordinates with what was passed in.
 */
package net.ralnelio.kxcamera3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import host.Host;

import net.ralnelio.kxopencvlib.exif.Exif;
import net.ralnelio.kxopencvlib.exif.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSaveServiceTest {
    private ContentResolver resolver;
    private MediaSaveService service;
    private byte[] filtered;

    @Before
    public void setUp() {
        Host.media();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        service = Robolectric.setupService(MediaSaveService.class);
        Bitmap pic = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.RED);
        // Bytes of a 64x48 red JPEG, passed to every save as the already-filtered picture.
        filtered = Utils.bitmap2Bytes(pic, Bitmap.CompressFormat.JPEG);
    }

    /** The EXIF of the camera's own JPEG, turned a quarter. */
    private static ExifInterface cameraExif() throws Exception {
        File file = File.createTempFile("camera", ".jpg");
        Bitmap pic = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            pic.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface tags = new android.media.ExifInterface(file.getPath());
        // EXIF orientation 6 means a 90-degree clockwise turn; the first test expects it to
        // survive into the saved file and to show as 90 in the row's orientation column.
        tags.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
        tags.saveAttributes();
        // Re-read through the app's Exif helper, so callers get the library's ExifInterface rather
        // than Android's.
        return Exif.getExif(Files.readAllBytes(file.toPath()));
    }

    private Uri save(String dir, Location loc, ExifInterface exif) throws Exception {
        // One-element array, so the anonymous listener can hand the Uri out of its callback.
        final Uri[] saved = new Uri[1];
        service.addImage(filtered, dir, "IMG_1", loc, 48, 64, Exif.getOrientation(exif), exif,
                new MediaSaveService.OnMediaSavedListener() {
                    @Override
                    public void onMediaSaved(Uri uri) {
                        saved[0] = uri;
                    }
                }, resolver);
        // The save completes asynchronously. Each round idles the main looper so posted callbacks
        // run, and the loop gives up after 3000 rounds of 10 ms, about 30 seconds, which leaves
        // assertNotNull to fail.
        for (int i = 0; saved[0] == null && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(saved[0]);
        return saved[0];
    }

    private Cursor row(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        // Positions the cursor on the single row; the callers close it with try-with-resources.
        c.moveToFirst();
        return c;
    }

    @Test
    public void savesJpegWithExifIntoCameraFolderAndMediaStore() throws Exception {
        // A null directory sends the picture to DCIM/Camera, which is where the file below is
        // looked for.
        Uri uri = save(null, null, cameraExif());

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera/IMG_1.jpg");
        assertEquals(android.media.ExifInterface.ORIENTATION_ROTATE_90,
                new android.media.ExifInterface(file.getPath()).getAttributeInt(
                        android.media.ExifInterface.TAG_ORIENTATION, 0));
        try (Cursor c = row(uri)) {
            assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
            // The bucket the camera's thumbnail is read back from.
            assertEquals("Camera", c.getString(c.getColumnIndex("bucket_display_name")));
            // Tag 6, written into the camera's EXIF, comes out here as 90 degrees.
            assertEquals(90, c.getInt(c.getColumnIndex("orientation")));
            assertEquals("image/jpeg", resolver.getType(uri));
        }
    }

    @Test
    public void savesIntoStorageFolderWithLocation() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        Location loc = new Location("gps");
        loc.setLatitude(48.5);
        loc.setLongitude(9.25);

        // The EXIF is parsed from empty bytes and carries no orientation. Because a directory is
        // given, the file must land there instead of DCIM/Camera.
        try (Cursor c = row(save(dir.getPath(), loc, Exif.getExif(new byte[0])))) {
            assertEquals(new File(dir, "IMG_1.jpg").getAbsolutePath(),
                    c.getString(c.getColumnIndex("_data")));
            // A tolerance of 1e-9 means the row must keep the coordinates as they were set, not
            // rounded.
            assertEquals(48.5, c.getDouble(c.getColumnIndex("latitude")), 1e-9);
            assertEquals(9.25, c.getDouble(c.getColumnIndex("longitude")), 1e-9);
        }
    }
}
