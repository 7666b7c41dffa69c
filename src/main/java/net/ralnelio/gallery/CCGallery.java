/*
 * Shows the device's MediaStore images in a grid, with a left drawer listing albums (a
 * recent-photos entry first), a detail pager fragment, and a multi-select delete flow. onCreate
 * posts an album query to MainHandler, and QueryAlbumsTask fills the drawer from a worker thread.
 * Each onResume posts a recent-image query, and updataGallery swaps the resulting cursor into
 * ImageAdapter. Selection lives in the adapter's id-keyed array, and changeSelectMode keeps the
 * adapter's mode and mCurrentSelectMode in step. Deleting runs choose, then the delete action
 * mode, then grid toggles, then a confirm dialog, then DeleteTask, which reloads both the grid and
 * the drawer.
 */
package net.ralnelio.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * Serves as the click listener for the title and for every action-mode button it inflates, and as
 * the pager's listener, so deletes made in the detail view also reload the drawer.
 */
public class CCGallery extends ActionBarActivity implements View.OnClickListener, ImageDetailPager.Listener {
    private static final String TAG = CCGallery.class.getName();
    /**
     * The album query runs on a background task; the latest-image query runs directly on the UI
     * thread.
     */
    private static final int WHAT_QUERY_IMAGE_ALBUMS = 1;
    private static final int WHAT_QUERY_THE_LATEST_IMAGE = 2;

    /**
     * In VIEW a grid tap opens the detail pager and checkboxes are hidden. The other two modes
     * toggle selection, and SELECT_ALL is set once every grid row is selected.
     */
    private enum SelectMode {
        VIEW, TOUCH_SELECT, SELECT_ALL;
    }

    private Handler mHandler;
    private Resources mRes;
    private ImageAdapter mGridAdapter;
    private BaseAdapter mDrawerListAdapter;
    private ActionBar mActionBar;
    private TextView mTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private GridView mGridView;
    private TextView mChooseTV;
    private TextView mCancelBtn;
    private TextView mSelectAllBtn;
    private TextView mGalleryBtn;
    private ImageButton mCameraBtn;
    private TextView mSelectedTV;

    private ImageDetailPager mImageDetailPager;

    /**
     * Name of the album shown in the grid, or mRecentPhotosStr for recent photos; the detail
     * pager, the delete refresh and select-all all compare against it to pick a query.
     */
    private String mCurrentBucketStr;
    private ImageButton mDeleteBtn;

    /**
     * Holds whichever action mode is running, delete or detail; only the delete callback's
     * onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;

    private SelectMode mCurrentSelectMode = SelectMode.VIEW;

    private ProgressDialog mProgressDialog;
    private DeleteProgressDialog mDeleteProgressDialog;

    private String mRecentPhotosStr;

    /**
     * Makes the detail pager open at position 0 of recent photos on the first resume only.
     */
    private boolean isFirstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The image loader must be initialised before either adapter calls displayImage.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        setContentView(R.layout.ccgallery_activity);

        mRes = getResources();

        mActionBar = getSupportActionBar();
        // The custom view is set before the title is looked up and given the listener that toggles
        // the drawer.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setHomeAsUpIndicator(R.drawable.kx_back);
        mActionBar.setCustomView(R.layout.ccgallery_action_bar);
        mActionBar.setBackgroundDrawable(new ColorDrawable(0xFF3E3E3E));
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setOnClickListener(this);

        // Created on the UI thread with no looper argument, so every message is handled on the
        // main thread.
        mHandler = new MainHandler();

        mRecentPhotosStr = mRes.getString(R.string.recent_photos);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mGridView = (GridView) findViewById(R.id.grid);
        mChooseTV = (TextView) findViewById(R.id.choose);
        mDeleteBtn = (ImageButton) findViewById(R.id.delete);

        mGridView.setOnItemClickListener(new GridItemClickListener());
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mChooseTV.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mDeleteProgressDialog = new DeleteProgressDialog(this);

        // The drawer's albums are queried once here, and again only after a delete.
        mHandler.sendEmptyMessage(WHAT_QUERY_IMAGE_ALBUMS);

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Every resume reloads recent photos, which also resets the title and clears any selection
        // through updataGallery.
        mHandler.sendEmptyMessage(WHAT_QUERY_THE_LATEST_IMAGE);

        // On the first resume only, the pager opens at the first recent photo and starts the
        // detail action mode.
        if (isFirstOpen) {
            isFirstOpen = false;
            viewDetail(0, mRecentPhotosStr);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * The home arrow closes the activity; the method returns true whatever item was chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.title:
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                break;

            case R.id.choose:
                // Starting the delete mode inflates the view that sets mSelectedTV and
                // mSelectAllBtn, which the grid click listener and SelectAllTask use afterwards.
                mActionMode = startSupportActionMode(mDeleteActionModeCB);
                changeSelectMode(SelectMode.TOUCH_SELECT);
                break;

            case R.id.delete:
                // Asks for confirmation, quoting the current selection count, before anything is
                // deleted.
                showDeleteHint();
                break;

            case R.id.delete_action_mode_cancel:
                // Finishing the delete mode runs its onDestroyActionMode, which returns to VIEW
                // and clears the selection.
                mActionMode.finish();
                break;

            case R.id.delete_action_mode_select_all:

                // Rows are read off the UI thread; the progress dialog stays up until
                // SelectAllTask.onPostExecute dismisses it.
                SelectAllTask task = new SelectAllTask();
                task.execute();
                mProgressDialog.show();
                break;

            case R.id.detail_action_mode_gallery:
                // Finishing the detail mode pops the pager fragment off the back stack.
                mActionMode.finish();
                break;

            case R.id.detail_action_mode_camera:
                // The camera button closes the whole activity.
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void notifyImageItemDelete(int position) {

        // The grid's cursor requeries itself; the drawer's albums and counts are queried again.
        mHandler.sendEmptyMessage(WHAT_QUERY_IMAGE_ALBUMS);

    }

    /**
     * Does nothing until the grid adapter exists, so the mode stays VIEW before the first grid
     * load.
     */
    private void changeSelectMode(SelectMode mode) {
        if (mGridAdapter != null) {
            mGridAdapter.setSelectMode(mode);
            mCurrentSelectMode = mode;
        }
    }

    private SelectMode getCurrentSelectMode() {
        return mCurrentSelectMode;
    }

    /**
     * Runs the multi-select delete mode: it swaps the choose label for the delete button and locks
     * the drawer closed, so the album cannot change while items are selected.
     */
    private ActionMode.Callback mDeleteActionModeCB = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            actionMode.setCustomView(getDeleteActionModeView());

            mChooseTV.setVisibility(View.INVISIBLE);
            mDeleteBtn.setVisibility(View.VISIBLE);
            // Delete stays disabled until a grid click or select-all yields at least one selected
            // item.
            mDeleteBtn.setEnabled(false);

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                // Sets the mode to SELECT_ALL and enables delete; the selection array itself is
                // filled only by grid clicks or SelectAllTask.
                case R.id.action_choose_all:
                    changeSelectMode(SelectMode.SELECT_ALL);
                    mDeleteBtn.setEnabled(true);
                    break;

                default:
                    return false;
            }

            return true;

        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            // Resets in this order: drops the mode reference, returns the adapter to VIEW,
            // restores the choose label, empties the selection and unlocks the drawer.
            mActionMode = null;
            changeSelectMode(SelectMode.VIEW);
            mChooseTV.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.INVISIBLE);
            mGridAdapter.cleanSelections();

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        }
    };

    /**
     * Paired with the pager fragment that viewDetail pushes: ending this mode pops that fragment,
     * so closing the mode closes the pager.
     */
    private ActionMode.Callback mDetailActionModeCB = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            actionMode.setCustomView(getDetailActionModeView());

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            getSupportFragmentManager().popBackStack();

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        }
    };

    private void loadDrawerList(List<ImageAlbumItem> data) {

        // A new adapter is built each time, because the whole album list is replaced.
        mDrawerListAdapter = new DrawerListAdapter(this, data);

        mDrawerList.setAdapter(mDrawerListAdapter);

    }

    /**
     * Setting mCurrentBucketStr to mRecentPhotosStr is what later makes DeleteTask and
     * SelectAllTask choose the recent-images query.
     */
    private void updataGalleryToRecent() {

        Cursor result = CCGalleryUtils.queryRecentImages(getContentResolver());
        updataGallery(result);

        mCurrentBucketStr = mRecentPhotosStr;
        mTitle.setText(mRecentPhotosStr);

    }

    private void updataGallery(String bucketString) {

        Cursor result = CCGalleryUtils.queryAlbumDetails(getContentResolver(), bucketString);

        updataGallery(result);

    }

    /**
     * The first call creates the grid adapter and keeps it in mGridAdapter. Later calls hand the
     * new cursor to changeCursor, which closes the old one. The selection is then emptied, and the
     * count label reset to 0 if the delete view has been inflated.
     */
    private void updataGallery(Cursor cursor) {

        ListAdapter adapter = mGridView.getAdapter();

        if (adapter != null) {
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).changeCursor(cursor);
            }
        } else {
            mGridAdapter = new ImageAdapter(CCGallery.this, cursor);
            mGridView.setAdapter(mGridAdapter);
        }

        mGridAdapter.cleanSelections();
        if (mSelectedTV != null) {
            mSelectedTV.setText(getString(R.string.selected_count, 0));
        }

    }

    /**
     * Builds the drawer's recent-photos entry from the recent-images cursor: the row count, the
     * first row's file path, and the thumbnail path whose IMAGE_ID matches that row's id. It runs
     * on QueryAlbumsTask's worker thread and returns null when there are no recent images. The
     * drawer's first entry is then null: bindView skips it, and clicking it still reloads recent
     * photos through position 0.
     */
    private ImageAlbumItem getRecentAlbumInfo(ContentResolver cv) {

        Cursor recentCursor = CCGalleryUtils.queryRecentImages(cv);

        ImageAlbumItem recentAlbum = null;

        if (recentCursor.moveToFirst()) {

            recentAlbum = new ImageAlbumItem();

            recentAlbum.setAlbumName(mRecentPhotosStr);

            recentAlbum.setImageCount(recentCursor.getCount());

            int idIndex = recentCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int pathIndex = recentCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int id = recentCursor.getInt(idIndex);
            recentAlbum.setFirstImageUri(recentCursor.getString(pathIndex));

            // The image id goes in as a string selection argument for IMAGE_ID=?.
            Cursor thumbCursor = getContentResolver().query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{"" + id},
                    null);

            if (thumbCursor.moveToFirst()) {
                int thumbnailPathIndex = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                recentAlbum.setFirstThumbnailUri(thumbCursor.getString(thumbnailPathIndex));
            }

            // Both cursors are closed before returning, including when the thumbnail lookup finds
            // no row.
            thumbCursor.close();

        }

        recentCursor.close();

        return recentAlbum;

    }

    /**
     * Inflated fresh for each delete mode, so the button and label fields always point at the
     * latest mode's views.
     */
    private View getDeleteActionModeView() {

        View view = LayoutInflater.from(CCGallery.this).inflate(R.layout.ccgallery_delete_action_mode_custom, null);

        mCancelBtn = (TextView) (view.findViewById(R.id.delete_action_mode_cancel));
        mSelectedTV = (TextView) (view.findViewById(R.id.delete_action_mode_selected));
        mSelectAllBtn = (TextView) (view.findViewById(R.id.delete_action_mode_select_all));

        mSelectedTV.setText(getString(R.string.selected_count, 0));

        mCancelBtn.setOnClickListener(this);
        mSelectAllBtn.setOnClickListener(this);

        return view;

    }

    private View getDetailActionModeView() {

        View view = LayoutInflater.from(CCGallery.this).inflate(R.layout.ccgallery_detail_action_bar, null);

        mGalleryBtn = (TextView) (view.findViewById(R.id.detail_action_mode_gallery));
        mCameraBtn = (ImageButton) (view.findViewById(R.id.detail_action_mode_camera));

        mGalleryBtn.setOnClickListener(this);
        mCameraBtn.setOnClickListener(this);

        return view;

    }

    /**
     * The progress dialog is sized to the copied array; DeleteTask reports its progress against
     * that total.
     */
    private void doDelete() {

        // A copy of the adapter's selection array: a refresh (a resume, or the one in
        // DeleteTask.onPostExecute) clears the live one through updataGallery.
        SparseArray<ImageData> delList = mGridAdapter.getSelectedList().clone();

        DeleteTask deleteTask = new DeleteTask(CCGallery.this);
        deleteTask.execute(delList);

        mDeleteProgressDialog.show(delList.size());

    }

    private void showDeleteHint() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String msg = getString(R.string.delete_hint_count, mGridAdapter.getSelectedList().size());

        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        doDelete();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; the selection and mode are left as they
                    // were.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        Dialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Puts a new pager for the grid position and bucket name into the image_detail container. The
     * back-stack entry is what the detail mode's onDestroyActionMode pops, so the transaction must
     * be added before that mode starts.
     */
    private void viewDetail(int position, String bucket) {
        mImageDetailPager = ImageDetailPager.newInstance(position, bucket);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        trans.replace(R.id.image_detail, mImageDetailPager);

        trans.addToBackStack(null);

        trans.commit();

        mActionMode = startSupportActionMode(mDetailActionModeCB);

    }

    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case WHAT_QUERY_IMAGE_ALBUMS:
                    QueryAlbumsTask task = new QueryAlbumsTask();
                    task.execute();
                    break;

                case WHAT_QUERY_THE_LATEST_IMAGE:
                    updataGalleryToRecent();
                    break;

                default:
                    break;

            }

        }
    }

    /**
     * Builds the album list on a worker thread and swaps it into the drawer on the UI thread; when
     * queryImageAlbums returns null, the drawer keeps its old list.
     */
    private class QueryAlbumsTask extends AsyncTask<Void, Void, List<ImageAlbumItem>> {

        @Override
        protected List<ImageAlbumItem> doInBackground(Void... voids) {

            ContentResolver cv = getContentResolver();

            ImageAlbumItem recentAlbum = getRecentAlbumInfo(cv);
            List<ImageAlbumItem> data = CCGalleryUtils.queryImageAlbums(cv);
            if (data != null) data.add(0, recentAlbum); // the recent albums item always displays first at the top

            return data;
        }

        @Override
        protected void onPostExecute(List<ImageAlbumItem> data) {
            // update the drawer list
            if (data != null) {
                loadDrawerList(data);
            }

        }
    }

    /**
     * In VIEW a tap opens the pager at that position. Otherwise it toggles the row and updates the
     * buttons. Example: in a grid of 5 rows, the fifth selection gives a count of 5, so the mode
     * becomes SELECT_ALL and select-all is disabled. Deselecting one gives 4, so the mode is
     * TOUCH_SELECT again and select-all is enabled. Delete is enabled whenever the count is above
     * 0.
     */
    private class GridItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (getCurrentSelectMode() == SelectMode.VIEW) {
                viewDetail(position, mCurrentBucketStr);
            } else {

                int selectedCount = mGridAdapter.onItemClicked(position);

                if (selectedCount == mGridAdapter.getCount()) {
                    changeSelectMode(SelectMode.SELECT_ALL);
                    mSelectAllBtn.setEnabled(false);
                } else {
                    changeSelectMode(SelectMode.TOUCH_SELECT);
                    mSelectAllBtn.setEnabled(true);
                }

                if (selectedCount > 0) {
                    mDeleteBtn.setEnabled(true);
                } else {
                    mDeleteBtn.setEnabled(false);
                }

                mSelectedTV.setText(getString(R.string.selected_count, selectedCount));

            }

        }
    }

    /**
     * Loads the tapped album into the grid, sets the title and closes the drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // At position 0 the album-name query below still runs, but the posted message is
            // handled after this method returns, so the recent-images query it performs is what
            // the grid ends up showing.
            if (0 == position) {
                mHandler.sendEmptyMessage(WHAT_QUERY_THE_LATEST_IMAGE);
            }

            Object item = mDrawerListAdapter.getItem(position);

            // A null item is skipped, so a missing recent-photos entry changes only through the
            // posted message.
            if (item != null && item instanceof ImageAlbumItem) {

                ImageAlbumItem album = (ImageAlbumItem) item;

                Cursor cursor = CCGalleryUtils.queryAlbumDetails(getContentResolver(), album.getAlbumName());

                updataGallery(cursor);

                mCurrentBucketStr = album.getAlbumName();

                mTitle.setText(album.getAlbumName());

            }

            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }

        }
    }

    /**
     * Made with autoRequery true, so its cursor requeries when MediaStore content changes. It
     * keeps two id-keyed arrays, a thumbnail-path cache and the selection, both read and written
     * on the UI thread.
     */
    private static class ImageAdapter extends CursorAdapter {

        /**
         * Created in newView and stored as the row's tag, so bindView can reach the child views
         * without a lookup.
         */
        private static class ViewHolder {
            ImageView imageView;
            ProgressBar progressBar;
            CheckBox checkbox;
        }

        private LayoutInflater inflater;
        private DisplayImageOptions options;
        /**
         * A null lookup result is stored too, but get returns null for it, so images without a
         * thumbnail are queried again on each bind.
         */
        private SparseArray<String> mThumbPaths;
        private SparseArray<ImageData> mSelectedList;
        private SelectMode selectMode = SelectMode.VIEW;

        public ImageAdapter(Context context, Cursor c) {
            super(context, c, true);
            mThumbPaths = new SparseArray<String>();
            mSelectedList = new SparseArray<ImageData>();
            inflater = LayoutInflater.from(context);

            // Placeholders cover loading, empty and failed states. Both memory and disk caching
            // are on, EXIF orientation is applied, and RGB_565 uses two bytes per pixel instead of
            // four.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.icon48_imageloader)
                    .showImageForEmptyUri(R.drawable.icon_photo)
                    .showImageOnFail(R.drawable.icon49_images_load_error).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * super.getItem moves the shared cursor to the position and returns it, and the row is
         * copied into an ImageData; this returns null if the item is not a Cursor.
         */
        private ImageData getItemData(int position) {

            Object item = super.getItem(position);

            ImageData data = null;

            if (item != null && item instanceof Cursor) {

                int idIndex = ((Cursor) item).getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int pathIndex = ((Cursor) item).getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int id = ((Cursor) item).getInt(idIndex);
                String realPath = ((Cursor) item).getString(pathIndex);
                String thumbPath = findThumbnailPath(id);

                data = new ImageData(id, realPath, thumbPath);

            }

            return data;

        }

        /**
         * Shows the thumbnail when one exists and otherwise the full image, converted from an
         * absolute path to a URI. The progress bar is hidden on every outcome: failure, completion
         * or cancel.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int pathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int id = cursor.getInt(idIndex);
            String realPath = cursor.getString(pathIndex);
            String thumbPath = findThumbnailPath(id);

            String uri = (thumbPath == null) ? realPath : thumbPath;

            final ViewHolder holder = (ViewHolder) view.getTag();

            ImageLoader.getInstance().displayImage(CCGalleryUtils.absolutePath2Uri(uri), holder.imageView, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });

            // Because rows are reused, the checkbox is reset from the selection array on every
            // bind rather than left from the previous row.
            if (selectMode == SelectMode.VIEW) {
                holder.checkbox.setChecked(false);
                holder.checkbox.setVisibility(View.INVISIBLE);
            } else {
                holder.checkbox.setVisibility(View.VISIBLE);

                // must handle checkbox display for view reusing
                if (isSelected(id)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }

            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            View view = inflater.inflate(R.layout.ccgallery_item_grid, viewGroup, false);

            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            holder.checkbox = (CheckBox) view.findViewById(R.id.select_checkbox);

            view.setTag(holder);

            return view;
        }

        /**
         * Checks the cache before querying the database, so each image is normally queried once
         * per adapter.
         */
        private String findThumbnailPath(int imageId) {

            String thumbPath = mThumbPaths.get(imageId);
            if (thumbPath == null) {
                thumbPath = getThumbnailPathFromDataBase(mContext, imageId);
                mThumbPaths.put(imageId, thumbPath);
            }

            return thumbPath;

        }

        /**
         * Asks MediaStore for the MINI_KIND thumbnail; returns null when no row exists, and closes
         * the cursor in both cases.
         */
        private String getThumbnailPathFromDataBase(Context context, int imageId) {

            String path = null;

            Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (thumbCursor.moveToFirst()) {

                int thumbnailPathIndex = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                path = thumbCursor.getString(thumbnailPathIndex);

            }

            thumbCursor.close();

            return path;

        }

        /**
         * Runs on SelectAllTask's worker thread, over the task's own cursor and into an array of
         * its own, so the grid's cursor and the adapter's arrays stay the UI thread's. Returns
         * every row, for the UI thread to add to the selection.
         */
        public SparseArray<ImageData> doSelectedAll(Cursor cr) {

            // Keyed by image id like the selection array, so merging it in SelectAllTask
            // overwrites entries that are already selected instead of doubling them.
            SparseArray<ImageData> all = new SparseArray<ImageData>();

            // A null or empty cursor yields an empty array, and onPostExecute then adds nothing.
            if (cr != null && cr.moveToFirst()) {
                while (!cr.isAfterLast()) {

                    int idIndex = cr.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    int pathIndex = cr.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                    int id = cr.getInt(idIndex);

                    String realPath = cr.getString(pathIndex);
                    String thumbPath = getThumbnailPathFromDataBase(mContext, id);
                    ImageData data = new ImageData(id, realPath, thumbPath);

                    all.put(id, data);

                    cr.moveToNext();
                }
            }

            return all;
        }

        /**
         * Empties only the array; callers redraw through a cursor swap or an invalidate.
         */
        public void cleanSelections() {

            mSelectedList.clear();

        }

        /**
         * Returns the live array: callers that must keep it past a grid refresh take a copy, as
         * doDelete does.
         */
        public SparseArray<ImageData> getSelectedList() {
            return mSelectedList;
        }

        /**
         * Redraws only when the mode really changes, so setting the same mode again costs nothing.
         */
        public void setSelectMode(SelectMode mode) {

            if (selectMode != mode) {
                selectMode = mode;
                notifyDataSetInvalidated();
            }
        }

        /**
         * Toggles by image id and returns the new count. Example: tapping an unselected image with
         * id 42 puts it and returns 1; tapping it again removes it and returns 0.
         */
        public int onItemClicked(int position) {

            ImageData data = getItemData(position);

            if (isSelected(data.getContentId())) {
                mSelectedList.remove(data.getContentId());
            } else {
                mSelectedList.put(data.getContentId(), data);
            }

            notifyDataSetInvalidated();

            return mSelectedList.size();

        }

        private boolean isSelected(int imageId) {
            return mSelectedList.get(imageId) != null;
        }

    }

    /**
     * List-backed drawer adapter; entries may be null when there are no recent photos, and
     * bindView leaves such a row unfilled.
     */
    private static class DrawerListAdapter extends BaseAdapter {

        private Context context;
        private List<ImageAlbumItem> data;
        private LayoutInflater inflater;

        public DrawerListAdapter(Context context, List<ImageAlbumItem> data) {
            this.context = context;
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows an empty drawer instead of throwing.
            return data != null ? data.size() : 0;
        }

        @Override
        public ImageAlbumItem getItem(int i) {
            return data != null ? data.get(i) : null;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so the DrawerItemClickListener's position checks line up
            // with the list order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // Recycled rows are refilled by bindView, so every field is set on each call.
            if (view == null) {
                view = inflater.inflate(R.layout.ccgallery_item_drawer_list, parent, false);
            }

            bindView(position, view);

            return view;

        }

        private void bindView(int position, View view) {

            ImageAlbumItem item = getItem(position);

            if (item != null) {

                ImageView thumbnailView = (ImageView) view.findViewById(R.id.image);

                TextView bucketTV = (TextView) view.findViewById(R.id.bucket_name);
                TextView countTV = (TextView) view.findViewById(R.id.count);

                bucketTV.setText(item.getAlbumName());
                countTV.setText("(" + item.getImageCount() + ")");

                // The first thumbnail is preferred, with the first image's path as the fallback.
                String uri = item.getFirstThumbnailUri();

                if (uri == null) {
                    uri = item.getFirstImageUri();
                }

                ImageLoader.getInstance().displayImage(uri, thumbnailView);

            }

        }

    }

    /**
     * An inner class, so onPostExecute can reload the grid and drawer and close the activity's
     * dialogs.
     */
    private class DeleteTask extends AsyncTask<SparseArray<ImageData>, Integer, Boolean> {

        private Context context;

        private DeleteTask(Context context) {
            this.context = context;
        }

        /**
         * Deletes in array order and stops at the first failure. Items after it are left in place
         * and the result is false. Progress reports how many items are deleted so far, so
         * three items report 1, 2, 3.
         */
        @Override
        protected Boolean doInBackground(SparseArray<ImageData>... params) {

            // This is the copy made in doDelete, so refreshes on the UI thread cannot change it
            // during the loop.
            SparseArray<ImageData> datas = params[0];
            int count = datas.size();
            for (int i = 0; i < count; i++) {
                if (!datas.valueAt(i).delete(context)) {
                    return false;
                }
                publishProgress(i + 1);
            }

            return true;

        }

        /**
         * Runs on the UI thread whether or not every delete succeeded: it shows a toast on
         * failure, reloads whichever bucket was showing (which also empties the selection),
         * queries the drawer again and closes the dialog.
         */
        @Override
        protected void onPostExecute(Boolean succeed) {

            if (!succeed) {
                Toast.makeText(context, R.string.deleted_error_hint, Toast.LENGTH_SHORT).show();
            }

            if (mRecentPhotosStr.equals(mCurrentBucketStr)) { // recent photos
                updataGalleryToRecent();
            } else {
                updataGallery(mCurrentBucketStr);
            }
            mHandler.sendEmptyMessage(WHAT_QUERY_IMAGE_ALBUMS);

            mDeleteProgressDialog.dismiss();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The value is the number of items deleted so far.
            mDeleteProgressDialog.hasDelete(values[0]);
        }

    }

    /**
     * Reads every row of the current album off the UI thread; onPostExecute adds them to the
     * selection and invalidates the grid to show the checks.
     */
    private class SelectAllTask extends AsyncTask<Void, Void, SparseArray<ImageData>> {

        /**
         * Picks the query with the same recent-photos rule as DeleteTask, and closes the cursor
         * once every row is read.
         */
        @Override
        protected SparseArray<ImageData> doInBackground(Void... params) {
            Cursor cr = mRecentPhotosStr.equals(mCurrentBucketStr) ? CCGalleryUtils.queryRecentImages(getContentResolver())
                    : CCGalleryUtils.queryAlbumDetails(getContentResolver(), mCurrentBucketStr);
            SparseArray<ImageData> all = mGridAdapter.doSelectedAll(cr);
            if (cr != null) {
                cr.close();
            }
            return all;
        }

        /**
         * Merges by id into the live selection. Example: an album of 30 with 3 already selected
         * puts 30 entries, the 3 overwrite themselves, and the label shows 30.
         */
        @Override
        protected void onPostExecute(SparseArray<ImageData> all) {

            SparseArray<ImageData> selected = mGridAdapter.getSelectedList();
            for (int i = 0; i < all.size(); i++) {
                selected.put(all.keyAt(i), all.valueAt(i));
            }
            int result = selected.size();

            mGridAdapter.notifyDataSetInvalidated();

            mProgressDialog.dismiss();

            // Everything is now selected, so delete is enabled and select-all disabled; the select
            // mode itself is left as it was.
            mDeleteBtn.setEnabled(true);
            mSelectAllBtn.setEnabled(false);
            mSelectedTV.setText(getString(R.string.selected_count, result));
        }

    }

}
