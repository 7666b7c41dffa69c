package kx.photo.editor.effect.dao;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class GalleryDao {
	
	/**
	 * Resolves a picked image Uri to its file path through the DATA column. The query is expected
	 * to return at least one row.
	 */
	public String getPicturePath(Intent data,ContentResolver cr){
		Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = cr.query(selectedImage,
        filePathColumn,null,null,null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
		return picturePath;
	}
	
	public List<String> getGallery(Context context){
		List<String> imgUrls = new ArrayList<>();
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String key_BUCKET_DISPLAY_NAME = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
		String key_DATE_ADDED = MediaStore.Images.Media.DATE_ADDED;
		String key_SIZE = MediaStore.Images.Media.SIZE;
		String[] projection = new String[] { MediaStore.Images.Media.DATA, key_SIZE, key_BUCKET_DISPLAY_NAME  };
		Cursor mImageCursor;
		// Sorts newest first by DATE_ADDED, e.g. "date_added desc".
		mImageCursor = context.getContentResolver().query(mImageUri, projection, null, null, key_DATE_ADDED + " desc" );
		while (mImageCursor.moveToNext()) {
			String sBucketName = mImageCursor.getString(mImageCursor.getColumnIndexOrThrow(key_BUCKET_DISPLAY_NAME));
			int sSize = mImageCursor.getInt(mImageCursor.getColumnIndexOrThrow(key_SIZE));
			// Keeps only images from the "Camera" and "KXPhotoEditor" buckets, and skips zero-size
			// entries.
			if(("Camera".equals(sBucketName) || "KXPhotoEditor".equals(sBucketName)) && (sSize>0) )
				imgUrls.add(mImageCursor.getString(mImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
		}
		mImageCursor.close();
		
		return imgUrls;
	}
	
	/**
	 * <p>Creates a cursor for querying the {@code n} newest pictures.</p>
	 *
	 * @param context A context to use
	 * @param n The amount of pictures to query.
	 * @return A {@code Cursor} that hold reference to the requested pictures.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Cursor getNewestPictures(Context context, int n) {
		Uri contentUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final ContentResolver mContent = context.getContentResolver();
		// A null projection returns all columns. The limit rides on the sort string, e.g. n=20
		// gives "_id DESC limit 20": the 20 highest ids, not the latest dates.
		final Cursor cursor = mContent.query(contentUri, null, null, null,
		MediaStore.Images.Media._ID + " DESC limit " + n);
		return cursor;
	}
	/**
	 * <p>Creates a cursor loader for querying the {@code n} newest pictures.</p>
	 *
	 * @param context A context to use
	 * @param n The amount of pictures to query.
	 * @return A {@code CursorLoader} that loads the requested pictures.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static CursorLoader createNewestCursorLoader(final Context context, int n) {
		Uri contentUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Same order and limit as getNewestPictures, but run by the loader instead of on the
		// caller's thread.
		return new CursorLoader(context, contentUri, null, null, null, MediaStore.Images.Media._ID + " DESC limit " + n);
	}
	
	
}
