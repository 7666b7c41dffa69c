/*
 * Shows a saved picture with a share button. getInstance puts the path into the arguments, and
 * onCreateView reads it back, loads the file with Glide and wires the button. A click opens a send
 * chooser for the file, then asks the host activity, when it implements OnSharePageGoHomeListener,
 * to close the page later rather than now.
 */
package kx.photo.editor.effect.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

import professionellcamera.app.photo.editor.effect.photo.R;

/**
 * <p>Shown after an edit: the saved picture and a button that shares it.</p>
 */
public class SharePage extends Fragment implements View.OnClickListener {
	private static final String KEY_IMAGE_PATH = "image_path";

	private String mImagePath;
	private OnSharePageGoHomeListener mGoHomeListener;

	/**
	 * The host activity, when it implements this, is told when the page should close: now, or
	 * once it resumes after the share chooser.
	 */
	public interface OnSharePageGoHomeListener {
		public void onSharePageGoHome(boolean now);
	}

	/**
	 * Build pages with this rather than the constructor so the path sits in the arguments and
	 * survives re-creation of the fragment.
	 */
	public static SharePage getInstance(String imagePath) {
		SharePage page = new SharePage();
		Bundle args = new Bundle();
		args.putString(KEY_IMAGE_PATH, imagePath);
		page.setArguments(args);
		return page;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface gets no callback; mGoHomeListener stays null and onClick
		// checks for that.
		if (activity instanceof OnSharePageGoHomeListener) {
			mGoHomeListener = (OnSharePageGoHomeListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read each time the view is built; onClick relies on it being set here before any click.
		mImagePath = getArguments().getString(KEY_IMAGE_PATH);
		View v = inflater.inflate(R.layout.launcher_share_page, container, false);
		ImageView image = (ImageView) v.findViewById(R.id.share_page_img);
		// Glide.with(this) ties the load to this fragment's lifecycle.
		Glide.with(this).load(mImagePath).into(image);
		v.findViewById(R.id.share_btn).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.share_btn) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
			// The file is passed as a file uri built from the stored path.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
			// The chooser is titled with the host activity's title.
			startActivity(Intent.createChooser(intent, getActivity().getTitle()));
			// The page closes when the launcher comes back from the chooser.
			if (mGoHomeListener != null) {
				mGoHomeListener.onSharePageGoHome(false);
			}
		}
	}
}
