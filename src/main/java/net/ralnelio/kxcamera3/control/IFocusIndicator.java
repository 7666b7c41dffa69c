/*
 * Declares the focus feedback a view gives: clear, start, success or failure with a timeout flag,
 * position and blocking.
 */
package net.ralnelio.kxcamera3.control;

public interface IFocusIndicator {
	
	public void clear();
	
	public void showStart();
	
	public void showSuccess(boolean timeout);
	
	public void showFail(boolean timeout);
	
	public void setFocusPosition(int x, int y);
	
	public void setBlockFocus(boolean block);
}
