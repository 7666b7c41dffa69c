/*
 * Reports the default display's size independent of rotation: width is the shorter side and height
 * the longer. A 1920×1080 display gives width 1080 and height 1920 in either orientation. Only
 * isVertical depends on the current rotation, and it is false for a square display.
 */
package kx.photo.editor.effect.entity;

import android.view.Display;
import android.view.WindowManager;

/**
 * <p>屏幕尺寸条目</p>
 */
public class ScreenWH {
	
	private Display display;
	

	/**
	 * <p>取得屏幕尺寸</p>
	 * @param wm
	 */
	public ScreenWH(WindowManager wm) {
		display = wm.getDefaultDisplay();
	}

	/**
	 * <p>get current screen width</p>
	 */
	public int getWidth() {
		return display.getHeight()>display.getWidth()?display.getWidth():display.getHeight();
	}
	
	/**
	 * <p>get current screen height</p>
	 */
	public int getHeight() {
		return display.getHeight()>display.getWidth()?display.getHeight():display.getWidth();
	}
	
	/**
	 * <p>是否竖屏</p>
	 */
	public boolean isVertical(){
		return display.getHeight()>display.getWidth();
	}

}
