/*
 * Binds a list of maps to a RecyclerView of filter items, taking each row's icon and label from
 * resource ids in the map. One selected position drives the items' selected state. Clicks go to a
 * single listener with the holder's position at click time, and the caller marks the choice with
 * setSelectedPos. The list is stored by reference and not copied, so whoever changes it must
 * notify the adapter.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * Filter strip adapter: one icon and name per map ("image_res", "text_res"), the selected one
 * marked.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    /**
     * -1 matches no position, so no item shows as selected until setSelectedPos is called.
     */
    private int mSelectedPos = -1;
    private OnRecyleViewItemClickedListener mListener;

    public CategoryAdapter(Context context, List<Map<String, Object>> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    public Map<String, Object> getItem(int position) {
        return mData.get(position);
    }

    public void setSelectedPos(int position) {
        mSelectedPos = position;
        // A full refresh rebinds every row, which clears the old selection as well as marking the
        // new one.
        notifyDataSetChanged();
    }

    public void setOnItemClickedListener(OnRecyleViewItemClickedListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(mInflater.inflate(R.layout.preview_filter_item,
                parent, false));
        // The click listener is attached once, when the holder is created, and not on every bind,
        // so it must read the position when the click happens.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // getAdapterPosition gives the holder's current position, which is NO_POSITION
                    // (-1) while a layout change is pending; the listener receives that value as
                    // it is.
                    mListener.onRecyleViewItemClicked(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, Object> map = mData.get(position);
        // Both entries must be Integer resource ids: a missing key fails on unboxing null and any
        // other type fails the cast.
        holder.icon.setImageResource((Integer) map.get("image_res"));
        holder.name.setText((Integer) map.get("text_res"));
        // Recycled views are reset here, so a reused item never keeps a stale selected state.
        holder.itemView.setSelected(position == mSelectedPos);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.filter_item_icon);
            name = (TextView) itemView.findViewById(R.id.filter_item_name);
        }
    }
}
