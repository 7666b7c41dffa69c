package net.ralnelio.gallery;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageAlbumItem {
	private static final String ALBUM_NAME = "album_name";
	private static final String IMAGE_COUNT = "count";
	private static final String FIRST_IMAGE_URI = "uri";
	private static final String FIRST_THUMBNAIL_URI = "thumbnail_uri";
	private Map<String, Object> data = new HashMap<String, Object>();

	public String getAlbumName() {
		return (String) data.get(ALBUM_NAME);
	}

	public void setAlbumName(String name) {
		data.put(ALBUM_NAME, name);
	}

	/**
	 * Unboxing throws NullPointerException if setImageCount was never called.
	 */
	public int getImageCount() {
		return (Integer) data.get(IMAGE_COUNT);
	}

	public void setImageCount(int count) {
		data.put(IMAGE_COUNT, count);
	}

	public String getFirstImageUri() {
		String firstImageUri = null;
		Object object = data.get(FIRST_IMAGE_URI);
		if (object != null) {
			String absolutePath = (String) object;
			File file = new File(absolutePath);
			Uri uri = Uri.fromFile(file);
			firstImageUri = uri.toString();
		}
		return firstImageUri;
	}

	/**
	 * Stores the value as given; the getter treats it as an absolute file path.
	 */
	public void setFirstImageUri(String uri) {
		data.put(FIRST_IMAGE_URI, uri);
	}

	public String getFirstThumbnailUri() {
		String thumbnailUri = null;
		Object object = data.get(FIRST_THUMBNAIL_URI);
		if (object != null) {
			String absolutePath = (String) object;
			File file = new File(absolutePath);
			Uri uri = Uri.fromFile(file);
			thumbnailUri = uri.toString();
		}
		return thumbnailUri;
	}

	public void setFirstThumbnailUri(String uri) {
		data.put(FIRST_THUMBNAIL_URI, uri);
	}
}
