/*
 * Callbacks from CountDownController: one per remaining second, then one at zero.
 */
package net.ralnelio.kxcamera3.control;

public interface CountDownListener {
	public void onCountDownFinished();
	public void onCountDownNum(int secondsLeft);
}
