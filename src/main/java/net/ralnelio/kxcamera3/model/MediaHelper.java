/*
 * Finds the newest image in the media store's "Camera" bucket and returns a small bitmap of it, or
 * null when the bucket has no rows. It decodes the full image file in two passes: first only the
 * dimensions, then a downsampled decode with a sample size worked out for a 100 by 100 target.
 */
package net.ralnelio.kxcamera3.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import net.ralnelio.kxcamera3.cache.LruCacheLoadingImage;

public class MediaHelper {

	public static Bitmap queryNewestImageThumbnail(ContentResolver cv) {
		Bitmap bitmap = null;
		// Sorting by _ID descending puts the most recently inserted row at position 0.
		Cursor cursor = cv.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "bucket_display_name=? ", new String[] { "Camera" }, MediaStore.Images.Media._ID + " DESC");
		if (cursor != null && cursor.moveToPosition(0)) {
			String filePath = null;
			int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			long id = cursor.getLong(idIndex);
			filePath = cursor.getString(dataIndex);
			// Closed before the variable is reused for the thumbnail query, so the first cursor is
			// not left open.
			cursor.close();
			// Looks up the thumbnail row for that image id; the decode below still reads the full
			// file path from the first query.
			cursor = cv.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, "image_id =? ", new String[] { "" + id}, null);
			String thumPath = null;
			if (null != cursor && cursor.moveToFirst()) {
				int thumdataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				thumPath = cursor.getString(thumdataIndex);
			}
			if (cursor != null) {
				cursor.close();
			}
			// With inJustDecodeBounds set, decodeFile fills in only outWidth and outHeight and
			// allocates no pixels, so the sample size can be chosen before the real decode.
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inJustDecodeBounds = true;  
			// Decode bounds only  
			BitmapFactory.decodeFile(filePath, options);         

			// Calculate inSampleSize  
			options.inSampleSize = LruCacheLoadingImage.calculateInSampleSize(options, 100, 100);         

			// Decode bitmap with inSampleSize set  
			options.inJustDecodeBounds = false;  
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} else if (cursor != null) {
			cursor.close();
		}
		return bitmap;  
	}
}
