/*
 * Holds the cancel and delete buttons looked up once from a dialog's inflated view.
 */
package kx.photo.editor.effect.view;

import android.view.View;
import android.widget.Button;

import professionellcamera.app.photo.editor.effect.photo.R;

/**
 * <p>The buttons of menu_dialog_layout: cancel and delete.</p>
 */
public class MenuDialogEntity {

	public Button calbtn;
	public Button delbtn;

	/**
	 * view must contain dialog_cal and dialog_del; findViewById returns null for a missing id and
	 * the field stays null.
	 */
	public MenuDialogEntity(View view) {
		calbtn = (Button) view.findViewById(R.id.dialog_cal);
		delbtn = (Button) view.findViewById(R.id.dialog_del);
	}
}
