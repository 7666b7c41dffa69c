/*
 * Shows the images of one gallery bucket full-screen in a ViewPager, one page per cursor row, with
 * buttons that delete, share or edit the image on screen. The fragment's arguments carry the start
 * index and the bucket name. onResume builds the adapter once from the cursor that getDataSet
 * picks: recent images when the bucket equals the recent-photos string, otherwise that album's
 * images. currentItemPosition and mCurrentItemData follow the visible page through onPageSelected
 * and after each delete, and the host activity, which must implement Listener, is told which index
 * was deleted.
 */
package net.ralnelio.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import professionellcamera.camera.hd.filter.effect.R;

public class ImageDetailPager extends Fragment 
implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private static final String TAG = ImageDetailPager.class.getCanonicalName();
	
	/**
	 * The host activity must implement this, since onAttach casts it and rethrows
	 * ClassCastException otherwise; the argument is the pager index whose image was just deleted.
	 */
	public interface Listener {
		void notifyImageItemDelete(final int deletePosition);
	}

	private Listener mListener;
	
	private static final String PAGE_INDEX_TO = "page_index_to";
	private static final String SCAN_BUCKET = "scan_bucket";
	
	/**
	 * Values travel in the arguments Bundle so they are restored when the system recreates the
	 * fragment; indexTo is the page to open and bucket chooses the query in getDataSet.
	 */
	public static ImageDetailPager newInstance(int indexTo, final String bucket) {
		final ImageDetailPager f = new ImageDetailPager();
		
		Bundle args = new Bundle();
		args.putString(SCAN_BUCKET, bucket);
		args.putInt(PAGE_INDEX_TO, indexTo);
		f.setArguments(args);
		
		return f;
	}
	
	private ViewPager mPage;
	private ImageButton mDeleteBtn;
	private ImageButton mShareBtn;
	private ImageButton mFilterBtn;
	private ImagePagerAdapter mImagePagerAdapter;
	/**
	 * Stays -1 only until onCreate reads the arguments; getInt yields 0 when the key is missing.
	 */
	private int currentItemPosition = -1;

	
	private Context mContext;
	
	private String bucket;
	
	private String mRecentAlbum;
	
	/**
	 * Data of the visible image, or null when no row exists at the current index; onClick ignores
	 * the buttons while it is null.
	 */
	private ImageData mCurrentItemData;
	
	public ImageDetailPager() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			currentItemPosition = getArguments().getInt(PAGE_INDEX_TO);
			bucket = getArguments().getString(SCAN_BUCKET);
		}
		
		// Compared with bucket in getDataSet to choose between the recent-images query and the
		// album query.
		mRecentAlbum = getResources().getString(R.string.recent_photos);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (Listener) activity;
			Log.d(TAG, "onAttach ImageDetailPager Listener");
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ImageDetailPager Listener");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set here rather than in onCreate, because getDataSet and the adapter's getItem use it
		// and first run from onResume, after this callback.
		mContext = getActivity();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ccgallery_image_detail_pager,
				container, false);
		
		mPage = (ViewPager) v.findViewById(R.id.image_pager);
		// Two pages on each side stay alive, so up to five ImageDetailFragments exist at once.
		mPage.setOffscreenPageLimit(2);
		
		mDeleteBtn = (ImageButton) v.findViewById(R.id.delete_btn);
		mShareBtn = (ImageButton) v.findViewById(R.id.share_btn);
		mFilterBtn = (ImageButton) v.findViewById(R.id.filter_btn);
		
		mPage.setOnPageChangeListener(this);
		
		mDeleteBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mFilterBtn.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Built only on the first resume; later resumes keep the same cursor and just restore the
		// page index.
		if (mImagePagerAdapter == null) {
			mImagePagerAdapter = new ImagePagerAdapter(getChildFragmentManager(), getDataSet());
			mPage.setAdapter(mImagePagerAdapter);
		}
		
		mPage.setCurrentItem(currentItemPosition);
		
		if (mCurrentItemData == null) {
			// Filled only when empty, because onPageSelected and the delete flow keep it current
			// after the first resume.
			mCurrentItemData = mImagePagerAdapter.getItemData(currentItemPosition);
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImagePagerAdapter != null) {
			// The adapter's current cursor is closed here; earlier cursors were already closed by
			// changeCursor.
			mImagePagerAdapter.cursor.close();
		}
	}
	
	/**
	 * Maps each row of a MediaStore images cursor to an ImageDetailFragment, reading the row's _ID
	 * and DATA columns by name.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		
		private Cursor cursor;
		
		/**
		 * Becomes true once a non-null cursor is set; getItemData checks it before reading rows.
		 */
		protected boolean mDataValid;

		public ImagePagerAdapter(FragmentManager fm, Cursor cursor) {
			super(fm);
			boolean cursorPresent = cursor != null;
			this.cursor = cursor;
			mDataValid = cursorPresent;
		}
		
		@Override
		public Fragment getItem(int position) {
			
			String data;
			
			if (!cursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			
			final int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			final int pathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			
			final int imageId = cursor.getInt(idColumnIndex);
			
			// Prefers the full-screen thumbnail of the image and falls back to the original file
			// path when the thumbnail query returns no row.
			Cursor thumbnailsCR = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), imageId,
					MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, null);
			
			if (thumbnailsCR.moveToFirst()) {
				final int thumbnailPathIndex = thumbnailsCR.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				data = thumbnailsCR.getString(thumbnailPathIndex);
			} else {
				data = cursor.getString(pathIndex);
			}
			
			// Each page opens its own thumbnail cursor, so it is closed here once the path has
			// been read.
			thumbnailsCR.close();
			
			return ImageDetailFragment.newInstance(data);
		}

		@Override
		public int getCount() {
			// The page count equals the row count, so an emptied bucket shows no pages.
			return cursor.getCount();
		}
		
		/**
		 * Unlike swapCursor, this closes the replaced cursor, so callers must not keep using it.
		 */
		public void changeCursor(Cursor cursor) {
			Cursor old = swapCursor(cursor);
			if (old != null) {
				old.close();
			}
		}
		
		public Cursor swapCursor(Cursor newCursor) {
			// Passing the current cursor returns null, so changeCursor does not close the cursor
			// still in use.
			if (newCursor == cursor) {
				return null;
			}
			Cursor old = cursor;
			cursor = newCursor;
			if (newCursor != null) {
				mDataValid = true;
				// notify the observers about the new cursor
				notifyDataSetChanged();
			} else {
				throw new NullPointerException("ImagePagerAdapter swapCursor param == null!");
			}
			return old;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so each
			// index shows the row that now sits there, for example after a delete.
			return POSITION_NONE;
		}
		
		/**
		 * Returns null when there is no valid cursor or no row at the position, as in an emptied
		 * album. The thumbnail path is always null here.
		 */
		private ImageData getItemData(int position) {
			ImageData imageData = null;
			if (mDataValid && cursor != null && cursor.moveToPosition(position)) {
				
				final int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				final int pathColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				
				final int imageId = cursor.getInt(idColumnIndex);
				final String realPath = cursor.getString(pathColumnIndex);
				String thumbnailPath = null;
				
				imageData = new ImageData(imageId, realPath, thumbnailPath);
			}
			
			return imageData;
		}
		
	}
	
	/**
	 * A null bucket takes the album branch, because equals(null) is false.
	 */
	private Cursor getDataSet() {
		Cursor cursor;
		if (mRecentAlbum.equals(bucket)) {
			cursor = CCGalleryUtils.queryRecentImages(mContext.getContentResolver());
		} else {
			cursor = CCGalleryUtils.queryAlbumDetails(mContext.getContentResolver(), bucket);
		}
	    return cursor;
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (mCurrentItemData == null) {
			return; // an empty album: nothing to delete, share or edit
		}
		if (id == R.id.delete_btn) {
			doDelete();
		} else if (id == R.id.share_btn) {
			doShare();
		} else if (id == R.id.filter_btn) {
			doEdit();
		}
	}
	
	/**
	 * After confirmation, the file is deleted, the bucket is queried again and the host is told.
	 * The pager then stays at the same index, so the next image takes the deleted one's place.
	 */
	private void doDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.delete_hint)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mCurrentItemData.delete(mContext);
				mCurrentItemData = null;
				mImagePagerAdapter.changeCursor(getDataSet());
				// The index stays the same; if the last of three images (index 2) was deleted, the
				// new cursor has two rows and getItemData(2) returns null, so the buttons do
				// nothing.
				mPage.setCurrentItem(currentItemPosition);
				mCurrentItemData = mImagePagerAdapter.getItemData(currentItemPosition);
				mListener.notifyImageItemDelete(currentItemPosition);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
               // User cancelled the dialog
			}
		});
		final Dialog dialog = builder.create();
		dialog.show();
	}
	
	private void doShare() {
		// Passes the image's content Uri as EXTRA_STREAM with a generic image type, so the system
		// chooser can offer any app that handles images.
		final Uri imageUri = mCurrentItemData.getContentUri();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		startActivity(shareIntent);
	}
	
	private void doEdit() {
		final Uri imageUri = mCurrentItemData.getContentUri();
		
		Intent editIntent = new Intent(Intent.ACTION_EDIT)
			.setDataAndType(imageUri, "image/*")
			.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(editIntent);
	}
	
	//ViewPager listener
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		// Keeps the index and data in step with the visible page, so delete, share and edit always
		// act on the image on screen.
		currentItemPosition = position;
		mCurrentItemData = mImagePagerAdapter.getItemData(currentItemPosition);
	}
}
