/*
 * Single callback run when the shutter button is clicked.
 */
package net.ralnelio.kxcamera3.control;

public interface OnShutterButtonListener {
	void onShutterButtonClick();
}
