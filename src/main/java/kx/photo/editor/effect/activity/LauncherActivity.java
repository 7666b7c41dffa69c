/*
 * Home screen that shows the newest device pictures in a swiping pager and sends a chosen picture
 * through the filter editor and then to a share page. A camera capture, a gallery pick and the
 * pager's edit callback all call startEditIntent. The editor's result comes back to
 * onActivityResult as RESULT_EDIT_PIC, which opens the share page as an action mode and refreshes
 * the pager. selectIndex, kept current by onPageSelected, is the position that share, delete and
 * refresh all act on. Flags set in callbacks (scan finished, share page going home) are acted on
 * in onResume.
 */
package kx.photo.editor.effect.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kx.photo.editor.effect.adapter.MainViewPagerAdapter;
import kx.photo.editor.effect.config;
import kx.photo.editor.effect.dao.GalleryDao;
import kx.photo.editor.effect.dialog.MenuDialog;
import kx.photo.editor.effect.entity.ImageEntry;
import kx.photo.editor.effect.util.DateUtil;
import kx.photo.editor.effect.view.SharePage;
import kx.photo.editor.effect.view.ZoomOutPageTransformer;

import net.ralnelio.android.xmlparser.GiftEntity;
import net.ralnelio.android.xmlparser.LoadAppInfoListener;
import net.ralnelio.android.xmlparser.PromotionSDK;
import net.ralnelio.kximagefilter.filtershow.FilterShowActivity;
import net.ralnelio.kximagefilter.filtershow.util.Utils;

import professionellcamera.app.photo.editor.effect.photo.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class LauncherActivity extends ActionBarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, MenuDialog.removeListCallback,
	SharePage.OnSharePageGoHomeListener,LoadAppInfoListener{
	
	private ViewPager mViewPager;
	private ImageButton mCameraBtn;
	private ImageButton mGalleryBtn;
	private ImageButton mDeleteBtn;
	private MainViewPagerAdapter adapter;
	private GalleryDao galleryDao = new GalleryDao();
	private MenuDialog dialog;
	/**
	 * File name picked in openCamera and read back in onActivityResult to rebuild the capture
	 * path, because the camera result carries no path.
	 */
	private String picName;
	/**
	 * Pager position of the current picture; starts at 0 and is changed only by onPageSelected.
	 */
	private int selectIndex;
	private String path;
	private View mContainer;
	private SharePage mSharePage;
	private FragmentManager mFragmentManager;
	private ActionBar mActionBar;
	/**
	 * Non-null only while the share page is shown: set in showSharePage and cleared in
	 * onDestroyActionMode.
	 */
	private ActionMode mSharePageMode;
	// Don't recycle bitmap or do anything on SharePage when it will be
	// automatically destroyed after going back to home screen
	private boolean mSharePageGoHomeOnResume = false;
	// Keyboard operation or touch by user, such as fling to select previous page
	private boolean mIsPageScrollByUser = true;
	/**
	 * Set once the media scanner has indexed a captured photo, so the pager reloads on the next
	 * resume rather than inside the scanner callback.
	 */
	private boolean mNeedReLoadGalleryOnResume = false;
	
	/**
	 * Request codes that onActivityResult switches on to tell the camera, picker and editor
	 * results apart.
	 */
	private final static int RESULT_CAPTURE_IMAGE = 1;
	private final static int RESULT_OPEN_GALLERY = 2;
	private final static int RESULT_EDIT_PIC = 3;
	private static final String TAG = "LauncherActivity";
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mContainer = getLayoutInflater().inflate(R.layout.activity_launcher, null);
		setContentView(mContainer);
		mActionBar = getSupportActionBar();
		mActionBar.setLogo(R.drawable.logo);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_top_bg_));
		mFragmentManager = getSupportFragmentManager();
		initView();
		// Status bar styling applies only from KitKat on; below Lollipop the bar is made
		// translucent so it can be tinted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				setTranslucentStatus(true);
			}
			setStatusBarColor(0xFF3B3B3B);
		}
		PromotionSDK.init(this, this, "http://www.promotion.example/promotion/photogift/");
		PromotionSDK.startAppInfoLoadTask();
		PromotionSDK.set_Is_Show_Gift_Icon_When_No_New(true);
	}
	
	@Override
	public void onBackPressed() {
		// An open share page consumes Back: finishing its action mode removes the fragment through
		// onDestroyActionMode. Otherwise the promotion SDK handles leaving the app.
		if(mSharePageMode != null) {
			mSharePageMode.finish();
		}
		else {
			PromotionSDK.exitWithRate();
		}
	}
	
	/**
	 * Set status bar color for SDK >= 19
	 * If SDK >= 21, set status bar color to {@code color}
	 * @param color
	 */
	@SuppressLint("NewApi")
	private void setStatusBarColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(color);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			// A translucent bar lets content draw under it, so the root view is padded by the
			// system bar insets to keep it clear.
			mContainer.setPadding(0, config.getPixelInsetTop(true), 0, config.getPixelInsetBottom());
		}
	}
	
	/**
	 * Set status bar translucent state only for SDK >= 19
	 * @param on Set translucent state on or off.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if(on) {
			// Only the translucent-status bit is set or cleared; other window flags keep their
			// values when the attributes are written back.
			winParams.flags |= bits;
		}
		else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	protected void onResume() {
		super.onResume();
		//Reset some flags
		if(mSharePageGoHomeOnResume) {
			mSharePageGoHomeOnResume = false;
			if(mSharePageMode != null) {
				mSharePageMode.finish();
			}
		}
		PromotionSDK.onResume();
		if(mNeedReLoadGalleryOnResume) {
			mNeedReLoadGalleryOnResume = false;
			updateImgList();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PromotionSDK.onDes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the share item is handled here; any other item goes to the superclass, and its
		// result is returned.
		boolean isHandled = true;
		int id = item.getItemId();
		if (id == R.id.action_share) {
			share();
		}
		else {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri resultData;
		String resultPath;
		switch (requestCode) {
		case RESULT_CAPTURE_IMAGE:
			if(resultCode == RESULT_OK){
				// The camera wrote to the file chosen in openCamera, so the same path is rebuilt
				// from the config directory and picName.
				path = config.getPath()+"/"+picName;
				startEditIntent(path);
				
				// Scanning adds the new photo to MediaStore, where getNewestPictures can find it;
				// the pager reload is deferred to onResume.
				MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"image/*"}, 
						new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							mNeedReLoadGalleryOnResume = true;
						}
				});
			}
			break;
		case RESULT_OPEN_GALLERY:
			// Only the presence of returned data is checked here, not resultCode.
			if(data != null){
				startEditIntent(galleryDao.getPicturePath(data, getContentResolver()));
			}
			break;
		case RESULT_EDIT_PIC:
			if(resultCode == RESULT_OK) {
				// The editor returns the saved image's Uri. It is turned into a file path for the
				// share page, and the pager is refreshed so the edited picture appears.
				resultData = data.getData();
				if(resultData != null) {
					resultPath = Utils.getRealFilePath(LauncherActivity.this, resultData);
					showSharePage(resultPath);
					updateImgList();
				}
			}
			break;
		default:
			break;
		}
	}

	private void initView(){
		mViewPager = (ViewPager)findViewById(R.id.main_pager);
		mCameraBtn = (ImageButton)findViewById(R.id.camera_btn);
		mGalleryBtn = (ImageButton)findViewById(R.id.gallery_btn);
		mDeleteBtn = (ImageButton)findViewById(R.id.del_btn);
		// Keeps three pages on each side of the current one alive, so nearby pictures are not
		// rebuilt while swiping.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());
		mCameraBtn.setOnClickListener(this);
		mGalleryBtn.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(this);
		mDeleteBtn.setOnClickListener(this);
		loadAdapter();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.camera_btn) {
			openCamera();
		}
		else if (id == R.id.gallery_btn) {
			openGallery();
		}
		else if (id == R.id.del_btn) {
			deletePic();
		}
	}

	@Override	
	public void onPageScrollStateChanged(int state) {
		// The delete button works only while the pager is at rest, so a delete always targets a
		// settled selectIndex.
		if(state == ViewPager.SCROLL_STATE_IDLE) {
			ViewCompat.setAlpha(mDeleteBtn, 1);
			mDeleteBtn.setEnabled(true);
		}
		else
			mDeleteBtn.setEnabled(false);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Fades the delete button during a swipe, e.g. offset 0 gives alpha 1 and 0.25 gives 0.5.
		// After a scroll made by the code, the flag is reset on the first callback, and an offset
		// of 1 restores full alpha.
		ViewCompat.setAlpha(mDeleteBtn, 1-positionOffset*2);
		if(!mIsPageScrollByUser) {
			mIsPageScrollByUser = true;
			if(positionOffset == 1) {
				ViewCompat.setAlpha(mDeleteBtn, 1);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectIndex = position;
	}

	@Override
	public void remove() {
		// Called by MenuDialog after the user confirms. It deletes the picture at selectIndex; on
		// success the list reloads and the next scroll is marked as made by the code.
		ImageEntry imageEntry = adapter.getItem(selectIndex);
		if(imageEntry.delete(this)) {
			mIsPageScrollByUser = false;
			updateImgList();
		}
	}

	@Override
	public void onSharePageGoHome(boolean now) {
		// With now set, the share page closes at once; otherwise it is marked for onResume to
		// close.
		if(now && mSharePageMode !=null) {
			mSharePageMode.finish();
		}
		if(!now) {
			mSharePageGoHomeOnResume = true;
		}
	}
	
	MainViewPagerAdapter.EditpicCallback editCall = new MainViewPagerAdapter.EditpicCallback(){    //接口回调
		@Override
		public void loadEdit(String path) {
			startEditIntent(path);
		}
	};
	
	private void loadAdapter() {
		// Queries up to 50 of the newest pictures. An empty result shows a toast, closes the
		// cursor and leaves adapter null, which updateImgList, share and deletePic check.
		// Otherwise the cursor goes to the adapter.
		Cursor cursor = GalleryDao.getNewestPictures(this, 50);
		if (cursor != null) {
			if (cursor.getCount() <= 0) {
				Toast.makeText(this, getResources().getString(R.string.main_no_pic), Toast.LENGTH_SHORT).show();
				cursor.close();
			}
			else {
				adapter = new MainViewPagerAdapter(this, cursor, editCall); 
				mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_5_dip));
				mViewPager.setAdapter(adapter);
			}
		}
	}
	
	private void updateImgList() {
		// No adapter yet when the gallery was empty at start-up
		if(adapter == null) {
			loadAdapter();
			return;
		}
		// Swaps in a fresh query. Position 0 is the pager's default, so only a later index is
		// selected again, and that move is marked as made by the code.
		adapter.changeCursor(GalleryDao.getNewestPictures(this, 50));
		if(selectIndex > 0) {
            mIsPageScrollByUser = false;
			mViewPager.setCurrentItem(selectIndex);
		}
	}

	private void startEditIntent(String path){
		Intent i = new Intent(this,FilterShowActivity.class);
		// Passes the picture as a file Uri with the editor action and a read grant; the result
		// returns as RESULT_EDIT_PIC.
		i.setData(Uri.fromFile(new File(path)));		
		i.setAction("coocent.intent.action.PhotoEdit4.EDIT_FILTER");			
		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(i, RESULT_EDIT_PIC);
	}

	private void openCamera(){
		File dir = new File(config.getPath());
		// The name is stored in a field before launching the camera, because onActivityResult
		// needs it. mkdir creates only the last directory level.
		picName = DateUtil.getPhotoFileName();
		if (!dir.exists()) {
			dir.mkdir();
		}
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri saveUri =Uri.fromFile(new File(dir, picName));
		i.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		startActivityForResult(i, RESULT_CAPTURE_IMAGE);
	}

	private void openGallery(){
		Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_OPEN_GALLERY);
	}

	private void share(){
		// adapter is null when the gallery was empty, so there is then nothing to share.
		ImageEntry entry = adapter != null ? adapter.getItem(selectIndex) : null;
		if(entry != null){
			File f = new File(entry.getData());
			if(f.exists() && f.isFile()){
				Intent intent = new Intent(Intent.ACTION_SEND);				
		        intent.setType("image/*");
		        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
		        Uri u = Uri.fromFile(f);
		        intent.putExtra(Intent.EXTRA_STREAM, u);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(Intent.createChooser(intent, getTitle()));
			}
		}
	}
	
	private void showSharePage(String imagePath) {
		// Puts the share fragment in the share_page container, then starts the action mode; ending
		// the mode removes the fragment again.
		mSharePage = SharePage.getInstance(imagePath);
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.abc_fade_in, 0);
		ft.replace(R.id.share_page, mSharePage, "Share");
		ft.commit();
		mSharePageMode = startSupportActionMode(mSharePageModeCB);
	}
	
	private ActionMode.Callback mSharePageModeCB = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is left unchanged.
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Removing the fragment and clearing the field means Back and onResume no longer see a
			// share page.
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.setCustomAnimations(0, R.anim.image_slide_out_right);
			ft.remove(mSharePage);
			ft.commit();
			mSharePageMode = null;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.share_page_mode, menu);
			View customView = getLayoutInflater().inflate(R.layout.launcher_share_mode, null);
			mode.setCustomView(customView);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean actionHandled = true;
			int itemId = item.getItemId();
			// The home item closes the share page, returning to the pager.
			if(itemId == R.id.action_home) {
				mSharePageMode.finish();
			}
			else {
				actionHandled = false;
			}
			
			return actionHandled;
		}
	};
	
	private void deletePic(){
		ImageEntry entry = adapter != null ? adapter.getItem(selectIndex) : null;
		if(entry != null){
			// The dialog is created once and reused; this activity receives its remove callback.
			if(dialog == null){
				dialog = new MenuDialog(this, R.style.dialog);
				dialog.setRemoveback(this);
			}
			dialog.showDialog();
		}
	}

	public void onAppInfoLoaded(ArrayList<GiftEntity> result) {
		// Delivers the result of the app-info load started in onCreate to the promotion SDK and
		// refreshes its new-item count.
		PromotionSDK.InitAppInfoList(result);
		PromotionSDK.UpdateNewcount();
	}

}
