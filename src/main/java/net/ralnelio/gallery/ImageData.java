/*
 * Holds one MediaStore image as its row id, file path and thumbnail path. It builds the image's
 * content URI and deletes both its row and its file.
 */
package net.ralnelio.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import java.io.File;

public class ImageData {
	private final static Uri CONTENT_URI = Media.EXTERNAL_CONTENT_URI;

	private int imageId;
	private String path;
	private String thumbnailPath;

	public ImageData(int contentId, String path, String thumbnailPath) {
		this.imageId = contentId;
		this.path = path;
		this.thumbnailPath = thumbnailPath;
	}

	public int getContentId() {
		return imageId;
	}

	public String getPath() {
		return path;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public Uri getContentUri() {
		return CONTENT_URI.buildUpon().appendPath(String.valueOf(imageId))
				.build();
	}

	/**
	 * Removes the MediaStore row first, then the file, and ignores the row-delete count. Returns
	 * true if the file was already missing; otherwise it returns File.delete's result.
	 */
	public boolean delete(Context c) {
		ContentResolver cr = c.getContentResolver();
		cr.delete(Media.EXTERNAL_CONTENT_URI, Images.ImageColumns._ID + "="
				+ getContentId(), null);
		File f = new File(path);
		return f.exists() ? f.delete() : true;
	}
}
