/*
 * Returns "kx_" plus the current epoch milliseconds plus ".jpg".
 */
package kx.photo.editor.effect.util;

/**
 * 处理和日期相关的类
 *
 */
public class DateUtil {
	
	public static String getPhotoFileName()
	{
		return "kx_" + System.currentTimeMillis()+".jpg";
	}
}
