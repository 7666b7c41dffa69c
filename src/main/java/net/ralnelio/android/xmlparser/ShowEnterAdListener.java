/*
 * Single-method callback interface with no arguments or result.
 */
package net.ralnelio.android.xmlparser;

public interface ShowEnterAdListener {
	public void showEnterAd();

}
