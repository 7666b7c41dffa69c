/*
 * Turns an image uri into a file system path so that callers can open it with plain file streams.
 */
package net.ralnelio.kximagefilter.filtershow.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Utils {

    /**
     * The file path behind a uri: the path of a file uri (or of one without a scheme), the DATA
     * column of a content uri. Null for a null uri, other schemes, or when the provider has no such
     * row.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String data = null;
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the DATA column is requested, and only from the first row.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            // A null cursor leaves data null. A cursor with no rows is still closed, and data
            // stays null.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                }
                cursor.close();
            }
        }
        return data;
    }
}
