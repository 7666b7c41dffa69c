/*
 * Builds the photo directory: the external storage root plus "/Camera".
 */
package kx.photo.editor.effect;

import android.os.Environment;

public class config {
	public static String getPath(){
		return Environment.getExternalStorageDirectory().getPath()+"/Camera";
	}
}
