/*
 * Modal dialog that shows batch-delete progress as a bar and as a label with a "value/total"
 * ratio. Call show(count) first to set the total, then hasDelete with the running number deleted.
 * Touches outside the dialog do not dismiss it.
 */
package net.ralnelio.gallery;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import professionellcamera.camera.hd.filter.effect.R;

public class DeleteProgressDialog extends Dialog {
	private static final String TAG = DeleteProgressDialog.class
			.getCanonicalName();
	private Context mContext;

	private LayoutInflater mInflater;

	private ProgressBar mDeleteProgressBar;

	private TextView mDeleteRatio;
	private String mDeleted;
	private int mCount;

	public DeleteProgressDialog(Context context) {
		super(context, R.style.DialogTheme);
		mContext = context;
		// The title must be removed here, before onCreate adds the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(false);
		mDeleted = context.getString(R.string.deleted);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(mContext);
		View v = mInflater.inflate(R.layout.ccgallery_delete_progress_dialog,
				null);

		mDeleteProgressBar = (ProgressBar) v
				.findViewById(R.id.delete_progress_bar);

		mDeleteRatio = (TextView) v.findViewById(R.id.delete_ratio);

		// The MATCH_PARENT values are replaced below by fixed pixel sizes from dimen resources.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		int width = mContext.getResources().getDimensionPixelSize(
				R.dimen.gallery_delete_progress_dialog_width);
		int height = mContext.getResources().getDimensionPixelSize(
				R.dimen.gallery_delete_progress_dialog_height);
		lp.width = width;
		lp.height = height;

		this.addContentView(v, lp);
	}

	/**
	 * super.show() runs onCreate on first show, so the views exist afterwards. mCount is set only
	 * here, so hasDelete must not be called before show.
	 */
	public void show(int wantDelCount) {
		super.show();
		mCount = wantDelCount;
	}

	public void hasDelete(int value) {
		if (mDeleteProgressBar != null) {
			// Float division keeps the fraction: 3 of 12 gives 0.25, then 25. With mCount 0 the
			// quotient is infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
			int progress = (int) (value / (float) mCount * 100);
			mDeleteProgressBar.setProgress(progress);
		}
		// Shows the deleted label followed by e.g. "3/12".
		mDeleteRatio.setText(mDeleted + " " + value + "/" + mCount);
	}
}
