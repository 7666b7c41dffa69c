package net.ralnelio.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CCGalleryUtils {
	private final static Uri CONTENT_URI = Media.EXTERNAL_CONTENT_URI;

	public static Cursor queryRecentImages(ContentResolver cv) {
		// The limit rides on the sort string, so rows come newest id first and are capped at 50.
		return cv.query(Media.EXTERNAL_CONTENT_URI, null, null, null,
				Images.Media._ID + " DESC limit 50");
	}

	/**
	 * The album name is bound as a selection argument, so quotes in it need no escaping.
	 */
	public static Cursor queryAlbumDetails(ContentResolver cv, String bucketDisplayName) {
		return cv.query(Media.EXTERNAL_CONTENT_URI, null,
				Images.Media.BUCKET_DISPLAY_NAME + "=? ",
				new String[] { bucketDisplayName }, Images.Media._ID + " DESC");
	}

	/**
	 * Returns null when the query fails or finds no images. Otherwise it returns one item per
	 * distinct bucket name, in HashMap iteration order.
	 */
	public static List<ImageAlbumItem> queryImageAlbums(ContentResolver cv) {
		String[] columns = { Images.Media._ID, Images.Media.DATA,
				Images.Media.BUCKET_DISPLAY_NAME };
		Cursor c = cv.query(Media.EXTERNAL_CONTENT_URI, columns, null, null,
				null);
		if (c != null && c.moveToFirst()) {
			List<ImageAlbumItem> result = new ArrayList<ImageAlbumItem>();
			Map<String, Integer> tempCount = new HashMap<String, Integer>();
			Map<String, Integer> tempFirstImageId = new HashMap<String, Integer>();
			Map<String, String> tempFirstImageUri = new HashMap<String, String>();
			int idColumnIndex = c.getColumnIndex(Images.Media._ID);
			int bucketColumnIndex = c
					.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
			int pathColumnIndex = c.getColumnIndex(Images.Media.DATA);
			do {
				String albumName = c.getString(bucketColumnIndex);
				// The first row seen for an album sets its id and path, and later rows only raise
				// the count. For rows A, B, A the counts are A=2 and B=1. Since the query has no
				// sort order, which image counts as first depends on the provider's row order.
				if (tempCount.containsKey(albumName)) {
					int count = tempCount.get(albumName) + 1;
					tempCount.put(albumName, count);
				} else {
					tempCount.put(albumName, 1);
					tempFirstImageId.put(albumName, c.getInt(idColumnIndex));
					tempFirstImageUri.put(albumName,
							c.getString(pathColumnIndex));
				}
			} while (c.moveToNext());
			c.close();
			Iterator<Entry<String, Integer>> iter = tempCount.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<String, Integer> entry = iter.next();
				String albumName = entry.getKey();
				int count = entry.getValue();
				String thumbnailPath = null;
				// The image id becomes a string selection argument. thumbnailPath stays null when
				// the album's first image has no thumbnail row.
				Cursor tc = cv
						.query(Images.Thumbnails.EXTERNAL_CONTENT_URI,
								null,
								Images.Thumbnails.IMAGE_ID + "=?",
								new String[] { ""
										+ tempFirstImageId.get(albumName) },
								null);
				if (tc.moveToFirst()) {
					int columnIndex = tc
							.getColumnIndex(Images.Thumbnails.DATA);
					thumbnailPath = tc.getString(columnIndex);
				}
				tc.close();

				ImageAlbumItem albumItem = new ImageAlbumItem();
				albumItem.setAlbumName(albumName);
				albumItem.setImageCount(count);
				albumItem.setFirstImageUri(tempFirstImageUri.get(albumName));
				albumItem.setFirstThumbnailUri(thumbnailPath);
				result.add(albumItem);
			}
			return result;
		}
		if (c != null) {
			c.close();
		}
		return null;
	}

	public static final String absolutePath2Uri(String absolutePath) {
		String thumbnailUri = null;
		if (absolutePath != null) {
			File file = new File(absolutePath);
			Uri uri = Uri.fromFile(file);
			thumbnailUri = uri.toString();
		}
		return thumbnailUri;
	}
	
	/**
	 * Appends the id as a path segment, e.g. 42 gives the external images URI followed by "/42".
	 */
	public static final Uri getContentUri(int imageId){
		return CONTENT_URI.buildUpon().appendPath(String.valueOf(imageId)) 
				.build();
	}
}
