/*
 * Keeps its rows in an in-memory SQLite database, since the helper gets no file name, so they last
 * only as long as this provider, unlike the host's media store, which keeps them on disk.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;

import java.io.File;

/**
 * Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks: an
 * SQLite images table with the columns the app reads and writes, a thumbnails table that stays
 * empty, and the media scanner's scan_file call. Sort strings may carry a "limit", as the app's
 * queries do.
 */
public class MediaProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int THUMBNAILS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " bucket_display_name TEXT, date_added INTEGER, _size INTEGER,"
                        + " mime_type TEXT, title TEXT, _display_name TEXT, datetaken INTEGER,"
                        + " orientation INTEGER, width INTEGER, height INTEGER, latitude REAL,"
                        + " longitude REAL)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
            case IMAGE_ID:
                return "images";
            case THUMBNAILS:
                return "thumbnails";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** Narrows the selection to the row an item uri names. */
    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) != IMAGE_ID) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) == IMAGE_ID) {
            try (Cursor c = query(uri, new String[] {Images.Media.MIME_TYPE}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
        table(uri);
        return Images.Media.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(Images.Media.DATA);
        if ("images".equals(table(uri)) && data != null) {
            File file = new File(data);
            if (!row.containsKey(Images.Media.BUCKET_DISPLAY_NAME) && file.getParentFile() != null) {
                row.put(Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            }
            if (!row.containsKey(Images.Media.DATE_ADDED)) {
                row.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            }
            if (!row.containsKey(Images.Media.SIZE)) {
                row.put(Images.Media.SIZE, file.length());
            }
        }
        long id = mHelper.getWritableDatabase().insert(table(uri), null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows go and the files they name stay on disk, whereas deleting an image row
        // from the host's media store also deletes its file.
        int n = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /**
     * MediaStore.scanFile (which Intent uses to turn a file EXTRA_OUTPUT into a content uri
     * below target SDK 30): enters the file and answers its uri.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        // Only the path is entered, as a new row on each call, while the host's scanner also reads
        // the file's mime type and dimensions.
        ContentValues values = new ContentValues();
        values.put(Images.Media.DATA, arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(Images.Media.EXTERNAL_CONTENT_URI, values));
        return out;
    }
}
