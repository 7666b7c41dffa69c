/*
 * Callback pair signalling a left or a right change, with no arguments.
 */
package net.ralnelio.kxcamera3.ui;

public interface OnFiltChange {

    public void Left();
    public void Right();

}
