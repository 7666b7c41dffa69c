package kx.photo.editor.effect.entity;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * <p>图片条目</p>
 */
public class ImageEntry{
	private int        mId;
	private String     mData;
	/**
	 * Height and width stay 0 until set.
	 */
	private int        mHeight;
	private int        mWidth;

	
   /**
    * Create a new image entry
    * @param id The image id in the media database
    * @param data The image's path as stored in the media database
    */
   public ImageEntry(int id, String data) {
       this.mId           = id;
       this.mData         = data;
   }
	
	public int getId() {
		return mId;
	}
	
	public String getData() {
		return mData;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		this.mHeight = height;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public void setWidth(int width) {
		this.mWidth = width;
	}
	
	/**
	 * Removes the media store row by id, then the file. Returns true if the file was already gone,
	 * else the file delete result. The row removal does not affect the result.
	 */
	public boolean delete(Context c){
		ContentResolver cr = c.getContentResolver();
		cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + getId(), null);
		File f=new File(this.mData);
		return f.exists()?f.delete():true;
	}
	

}
