/*
 * addImage adds the picture's byte count to mMemoryUse and starts an ImageSaveTask. In the
 * background, the task's saveImage writes the file and inserts a MediaStore row; back on the main
 * thread, it reports the uri and subtracts the bytes again. The byte count is the only shared
 * state. When it reaches the limit, addImage drops new pictures and the Listener hears that the
 * queue is full, and it hears again once a finished save brings the count back under.
 */
package net.ralnelio.kxcamera3;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.ralnelio.kxopencvlib.exif.ExifInterface;

/**
 * Saves the camera's pictures in the background: each JPEG is written with its EXIF into its
 * folder and entered in MediaStore. The activity binds to it while it is started.
 */
public class MediaSaveService extends Service {
    private static final String TAG = MediaSaveService.class.getSimpleName();

    /** Bytes of pictures waiting to be saved above which the queue counts as full. */
    private static final long SAVE_TASK_MEMORY_LIMIT = 20 * 1024 * 1024;

    /**
     * The binder hands the service instance itself to clients in the same process; every bind gets
     * the same one.
     */
    private final IBinder mBinder = new LocalBinder();
    private Listener mListener;
    /**
     * Bytes of pictures handed to addImage whose save has not yet been reported; changed only
     * inside synchronized blocks on this service.
     */
    private long mMemoryUse;

    /** Told when the save queue becomes full or has room again. */
    public interface Listener {
        void onQueueStatus(boolean full);
    }

    public interface OnMediaSavedListener {
        /** The saved picture's MediaStore uri, or null when it could not be saved. */
        void onMediaSaved(Uri uri);
    }

    public class LocalBinder extends Binder {
        public MediaSaveService getService() {
            return MediaSaveService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Synchronized so that the count written by other threads is seen here.
     */
    private synchronized boolean isQueueFull() {
        return mMemoryUse >= SAVE_TASK_MEMORY_LIMIT;
    }

    /**
     * Queues a JPEG to be saved as dir/title.jpg; a null or empty dir means the Camera folder of
     * DCIM. A full queue drops the picture. May be called from any thread; listener gets the uri
     * on the main thread.
     */
    public void addImage(byte[] data, String dir, String title, Location loc, int width,
            int height, int orientation, ExifInterface exif, OnMediaSavedListener listener,
            ContentResolver resolver) {
        // A dropped picture never starts a task, so its OnMediaSavedListener is never called.
        if (isQueueFull()) {
            Log.e(TAG, "Cannot add image when the queue is full");
            return;
        }
        // The Location is copied, so the caller may reuse or change its own object after this
        // call.
        ImageSaveTask t = new ImageSaveTask(data, dir, title,
                (loc == null) ? null : new Location(loc), width, height, orientation, exif,
                resolver, listener);
        synchronized (this) {
            // Five 4 MB pictures make 20971520 bytes, exactly the limit, so the fifth one makes
            // the queue full.
            mMemoryUse += data.length;
        }
        // The listener hears "full" only from the add that crosses the limit.
        if (isQueueFull()) {
            onQueueStatus(true);
        }
        t.execute();
    }

    public void setListener(Listener l) {
        // A newly set listener is told the current state at once, so it never waits for the next
        // change; null simply clears it.
        mListener = l;
        if (l == null) {
            return;
        }
        l.onQueueStatus(isQueueFull());
    }

    private void onQueueStatus(boolean full) {
        if (mListener != null) {
            mListener.onQueueStatus(full);
        }
    }

    /**
     * Writes the file with the camera's EXIF and enters it in MediaStore; returns its uri, or
     * null when the file could not be written.
     */
    private static Uri saveImage(ContentResolver resolver, String dir, String title,
            Location location, int orientation, ExifInterface exif, byte[] jpeg, int width,
            int height) {
        // Null or empty dir falls back to DCIM/Camera on external storage.
        File folder = TextUtils.isEmpty(dir) ? new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                : new File(dir);
        // Creates any missing parent folders; an already existing folder is fine.
        folder.mkdirs();
        // The file is dir/title.jpg, so a repeated title replaces the earlier file.
        String path = new File(folder, title + ".jpg").getAbsolutePath();
        try {
            // On an IOException no MediaStore row is inserted, and the listener gets null.
            exif.writeExif(jpeg, path);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write image " + path, e);
            return null;
        }

        // Capacity 11 fits the nine columns always put plus latitude and longitude.
        ContentValues values = new ContentValues(11);
        values.put(Images.ImageColumns.TITLE, title);
        values.put(Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
        // The time recorded is the time of saving, not of capture.
        values.put(Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(Images.ImageColumns.ORIENTATION, orientation);
        values.put(Images.ImageColumns.DATA, path);
        values.put(Images.ImageColumns.SIZE, jpeg.length);
        values.put(Images.ImageColumns.WIDTH, width);
        values.put(Images.ImageColumns.HEIGHT, height);
        if (location != null) {
            values.put(Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        // Returns the uri of the new row for the listener.
        return resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * An inner class, so that onPostExecute can reach mMemoryUse and the listener of the enclosing
     * service.
     */
    private class ImageSaveTask extends AsyncTask<Void, Void, Uri> {
        private final byte[] data;
        private final String dir;
        private final String title;
        private final Location loc;
        private final int width, height;
        private final int orientation;
        private final ExifInterface exif;
        private final ContentResolver resolver;
        private final OnMediaSavedListener listener;

        public ImageSaveTask(byte[] data, String dir, String title, Location loc, int width,
                int height, int orientation, ExifInterface exif, ContentResolver resolver,
                OnMediaSavedListener listener) {
            this.data = data;
            this.dir = dir;
            this.title = title;
            this.loc = loc;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.exif = exif;
            this.resolver = resolver;
            this.listener = listener;
        }

        @Override
        protected Uri doInBackground(Void... v) {
            // Runs on a background thread, so the file write and the insert stay off the main
            // thread.
            return saveImage(resolver, dir, title, loc, orientation, exif, data, width, height);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (listener != null) {
                // Runs on the main thread, before this picture's bytes are released.
                listener.onMediaSaved(uri);
            }
            // Comparing the state before and after the release sends "not full" only on the
            // change, e.g. 21 MB queued less a 4 MB save gives 17 MB.
            boolean previouslyFull = isQueueFull();
            synchronized (MediaSaveService.this) {
                mMemoryUse -= data.length;
            }
            if (isQueueFull() != previouslyFull) {
                onQueueStatus(false);
            }
        }
    }
}
