/*
 * Single-method callback interface; implementers supply showExitAdListener without arguments.
 */
package net.ralnelio.android.xmlparser;

public interface ShowExitAdListener {

	void showExitAdListener();

}
