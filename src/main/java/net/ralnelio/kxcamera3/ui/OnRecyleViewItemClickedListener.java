/*
 * Callback receiving a clicked item's view and its position in the list.
 */
package net.ralnelio.kxcamera3.ui;

import android.view.View;

public interface OnRecyleViewItemClickedListener {
    void onRecyleViewItemClicked(View view, int position);
}
