/*
 * A dialog without a title whose content is inflated from the progress_dialog layout when it is
 * first created. Only the one-argument constructor applies DialogTheme, removes the title and
 * ignores touches outside; the other two only pass their arguments on to Dialog.
 */
package net.ralnelio.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import professionellcamera.camera.hd.filter.effect.R;

public class ProgressDialog extends Dialog {
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	public ProgressDialog(Context context) {
		super(context, R.style.DialogTheme);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The user cannot close it by tapping outside, but the back key can still cancel it unless
		// the caller changes that.
		setCanceledOnTouchOutside(false);
	}
	
	public ProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}
	
	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(mContext);
		// Inflated in onCreate, which Dialog calls on the first show, so the layout is not built
		// until the dialog is shown.
		View v = mLayoutInflater.inflate(R.layout.progress_dialog, null);
		setContentView(v);

	}
	
	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}
	
}
