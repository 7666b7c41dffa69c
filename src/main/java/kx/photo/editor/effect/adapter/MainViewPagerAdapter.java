/*
 * Shows images from a media cursor in a ViewPager, one page per cursor row, loading each page's
 * image with Glide from the path in the row's DATA column. Tapping a page's image sends that path
 * to the EditpicCallback. changeCursor swaps in a new cursor, closes the old one and notifies the
 * pager. Because getItemPosition always answers POSITION_NONE, every page is rebuilt from the new
 * cursor. The page count is the cursor's row count, or 0 with no cursor.
 */
package kx.photo.editor.effect.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kx.photo.editor.effect.entity.ImageEntry;

import professionellcamera.app.photo.editor.effect.photo.R;

public class MainViewPagerAdapter extends PagerAdapter implements View.OnClickListener{
	
	private Context context;
	private MainViewPagerEntity entity;
	private EditpicCallback editback;
	/**
	 * getItem and instantiateItem both move this cursor, so each reads its columns right after its
	 * own moveToPosition call.
	 */
	private Cursor mCursor;
	
	public MainViewPagerAdapter(Context context,Cursor cur,EditpicCallback editback){
		this.context=context;
		this.editback = editback;
		mCursor = cur;
	}
	
	/**
	 * Passing the cursor already held closes nothing, because swapCursor then returns null.
	 */
	public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }
	
	private Cursor swapCursor(Cursor newCursor) {
        // The same cursor again means no change, so there is no notify and no old cursor to close.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
	
	public ImageEntry getItem(int position) {
        // A position past the end returns null without moving the cursor; with 5 rows, position 5
        // gives null.
        if (position >= getCount() || !mCursor.moveToPosition(position)) {
            return null;
        }
        final int idColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
        final int dataColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // A cursor without a DATA column yields null rather than an entry with no path.
        if (dataColumnIndex == -1) {
            return null;
        }

        final int id = mCursor.getInt(idColumnIndex);
        final String data = mCursor.getString(dataColumnIndex);
      

        return new ImageEntry(id, data);
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View) {
			((ViewPager)container).removeView((View)object);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = LayoutInflater.from(context).inflate(R.layout.main_viewpager_item, null);
		entity=new MainViewPagerEntity(v);
		entity.item.setOnClickListener(this);
		// The holder is kept on the page view under save_tag1 so later code can reach the
		// ImageView through the view.
		v.setTag(R.id.save_tag1, entity);
		
        if (mCursor == null) {
           v = null;
        } else {
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            final int dataColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final String displayPath = mCursor.getString(dataColumnIndex);
            // onClick reads the path back from this tag, since one listener (the adapter) serves
            // every page.
            entity.item.setTag(R.id.tag_data1, displayPath);
            Glide.with(context).load(displayPath).into(entity.item);
            ((ViewPager)container).addView(v, 0);
        }
		
		
		
		// The page view itself is the key object, which is what the identity check in
		// isViewFromObject expects.
		return v;
	}
	
	@Override
	public int getCount() {
		return mCursor!=null?mCursor.getCount():0;
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return v==obj;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// This makes notifyDataSetChanged destroy and recreate every page, so images from a
		// swapped cursor appear.
		return POSITION_NONE;
	}
	
	@Override
	public void onClick(View v) {
		// The tag holds the DATA path set in instantiateItem.
		if(editback!=null)
		editback.loadEdit((String)v.getTag(R.id.tag_data1));
	}

	public class MainViewPagerEntity{
		
		public ImageView item;
		
		public MainViewPagerEntity(View view) {
			item = (ImageView) view.findViewById(R.id.eidt_pic);
		}
		
	}
	
	public interface EditpicCallback{
		public void loadEdit(String path);
	}
}
