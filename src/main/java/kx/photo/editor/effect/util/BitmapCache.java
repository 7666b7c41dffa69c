/*
 * Caches downsampled bitmaps by file path behind soft references, so the system may reclaim them
 * under memory pressure. On a cache hit, displayBmp sets the bitmap directly. On a miss, it clears
 * the view, decodes the bitmap on an AsyncTask, caches it and passes it to the callback, which
 * must set the image itself.
 */
package kx.photo.editor.effect.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>图片的缓存管理类</p>
 */
public class BitmapCache {
	private Map<String, SoftReference<Bitmap>> imageCache;

	public BitmapCache(){
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	}

	public void put(String path,Bitmap bmp){
		if(!TextUtils.isEmpty(path) && bmp!=null){
			imageCache.put(path, new SoftReference<Bitmap>(bmp));
		}
	}

	public void displayBmp(final ImageView iv, final String sourcePath,
			final ImageCallback callback) {
		if(TextUtils.isEmpty(sourcePath)){
			return;
		}

		Bitmap bmp=null;
		// The referent is checked too, because a soft reference may already be cleared while its
		// key remains.
		if (imageCache.containsKey(sourcePath) && imageCache.get(sourcePath).get() != null) {//先从缓存中找
			bmp = imageCache.get(sourcePath).get();
			iv.setImageBitmap(bmp);
			return;
		} else { //缓存中没有则从原路径加载
			//先置空
			iv.setImageBitmap(null);
		}

		new AsyncTask<Void, Void, Bitmap>() {
			protected Bitmap doInBackground(Void... params) {
				Bitmap thumb = null;
				try {
					// If decoding throws, thumb stays null; put skips null, so nothing is cached
					// and the callback receives null.
					thumb = ImageUtil.revitionImageSize(sourcePath,500,500,2.0);
				} catch (Exception e) {}
				put(sourcePath, thumb);//加入缓存中
				return thumb;
			}

			protected void onPostExecute(Bitmap result) {
				if (callback != null) {
					callback.imageLoad(iv, result, sourcePath);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	public interface ImageCallback {
		public void imageLoad(ImageView imageView, Bitmap bitmap,Object... params);
	}
}
