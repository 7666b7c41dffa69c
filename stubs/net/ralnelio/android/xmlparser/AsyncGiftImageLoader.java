// Stand-in for the promotion SDK, an ad service that is not rebuilt here.
package net.ralnelio.android.xmlparser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Stand-in for the promotion SDK's icon loader. It downloads
 * nothing: a gift's icon is the file named after its package in the given folder.
 */
public class AsyncGiftImageLoader {

	/**
	 * The gift's icon already saved in the folder, else null. Callers pass no callback (null):
	 * the stand-in answers at once.
	 */
	public Bitmap loadImage(String path, GiftEntity gift, Object callback) {
		File file = new File(path, gift.getPackagename() + ".png");
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Whether the gift's icon is saved in the folder. */
	public boolean checkImage(String path, GiftEntity gift, Object callback) {
		return new File(path, gift.getPackagename() + ".png").exists();
	}
}
