/*
 * Runs the launcher screen of a photo editor. Once storage read access is granted, a cursor loader
 * fetches up to 50 of the newest gallery pictures into a view pager, and the page in view is drawn
 * behind the pager in a blur view. The camera, share and delete buttons act on selectIndex, which
 * the pager listener and the result handlers keep in step with the visible page. Captured images
 * and the image sent by the pager adapter go to the filter editor; an edited result opens a share
 * page fragment tied to a support action mode, and ending that mode removes the fragment.
 * Interstitial ads and a promotion SDK are set up in onCreate, and back presses are handed to that
 * SDK.
 */
package kx.photo.editor.effect.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import kx.photo.editor.effect.adapter.MainViewPagerAdapter;
import kx.photo.editor.effect.config;
import kx.photo.editor.effect.dao.GalleryDao;
import kx.photo.editor.effect.dialog.MenuDialog;
import kx.photo.editor.effect.entity.ImageEntry;
import kx.photo.editor.effect.util.DateUtil;
import kx.photo.editor.effect.view.BlurImageView;
import kx.photo.editor.effect.view.SharePage;

import net.ralnelio.android.xmlparser.GiftEntity;
import net.ralnelio.android.xmlparser.LoadAppInfoListener;
import net.ralnelio.android.xmlparser.PromotionSDK;
import net.ralnelio.android.xmlparser.ShowExitAdListener;
import net.ralnelio.kximagefilter.filtershow.FilterShowActivity;
import net.ralnelio.kximagefilter.filtershow.util.Utils;

import professionellcamera.app.photo.editor.effect.photo.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class NewLauncherActivity extends ActionBarActivity
        implements ViewPager.OnPageChangeListener,MenuDialog.removeListCallback, SharePage.OnSharePageGoHomeListener, LoadAppInfoListener, LoaderManager.LoaderCallbacks<Cursor>, ShowExitAdListener {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on these three to tell
     * capture, gallery pick and edit results apart.
     */
    private static final int RESULT_CAPTURE_IMAGE = 1;
    private static final int RESULT_OPEN_GALLERY = 2;
    private static final int RESULT_EDIT_PIC = 3;
    /**
     * Permission request codes; the storage one is also passed as the loader id in loadData.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 101;
    private static final int REQUEST_PERMISSION_CAMERA = 102;
    private Toolbar mToolbar;
    private MainViewPagerAdapter adapter;
    /**
     * File name of the pending camera shot, set by openCamera and joined with config.getPath()
     * when the capture result arrives.
     */
    private String picName;
    private String path;
    private ViewPager mViewPager;
    private BlurImageView mBlurImgView;
    private ImageButton mDeleteBtn;
    /**
     * Adapter position that share, delete and remove act on; onPageSelected keeps it equal to the
     * visible page, and the edit result handler reads it back before a reload.
     */
    private int selectIndex;
    private FragmentManager mFragmentManager;
    private SharePage mSharePage;
    private ActionMode mSharePageMode;
    private View mContainer;
    private MenuDialog dialog;
    /**
     * Set by onSharePageGoHome(false) so the share page is closed on the next onResume, after the
     * user returns from sharing.
     */
    private boolean mSharePageGoHomeOnResume = false;
    /**
     * False only while code moves the pager after a reload or delete; onPageScrolled sets it back
     * to true on its next callback.
     */
    private boolean mIsPageScrollByUser = true;
    /**
     * Set from the media scanner callback, which may run off the main thread, so the list reload
     * itself waits for onResume.
     */
    private boolean mNeedReLoadGalleryOnResume = false;
    /**
     * Callback handed to the pager adapter so that it can send an image path to the editor.
     */
    private MainViewPagerAdapter.EditpicCallback editCall = new MainViewPagerAdapter.EditpicCallback() {
        @Override
        public void loadEdit(String path) {
            NewLauncherActivity.this.startEditIntent(path);
        }
    };
    private LoaderManager mLoaderManager;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because setStatusBarColor pads mContainer on KitKat.
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only KitKat needs a translucent status bar here; from Lollipop on the window colours
            // the bar directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setTranslucentStatus(true);
            }
            setStatusBarColor(0xFF272727);
        }
        // Without read access nothing is loaded yet; onRequestPermissionsResult either calls
        // loadData or finishes the activity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        } else {
            loadData();
        }

        // promotion init
        PromotionSDK.init(this, this, "http://promo.example/promotion/photogift/");
        PromotionSDK.startAppInfoLoadTask();
        PromotionSDK.set_Is_Show_Gift_Icon_When_No_New(true);
        // Entry ad, loaded at start so it can be ready later; onMainBtnClicked shows it only when
        // isLoaded reports true.
        mEnterInterstitial = new InterstitialAd(this);
        mEnterInterstitial.setAdUnitId("YOUR_ENTER_INTERSTITIAL_AD_UNIT_ID");//设置广告ID
        // 加载结果
        AdRequest enterAdRequest = new AdRequest.Builder().build();
        mEnterInterstitial.loadAd(enterAdRequest);
        mEnterInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        // Exit ad; closing it hands the exit back to the promotion SDK, and showExitAdListener
        // finishes directly when it is not loaded.
        mExitInterstitial = new InterstitialAd(this);
        mExitInterstitial.setAdUnitId("YOUR_EXIT_INTERSTITIAL_AD_UNIT_ID");//设置广告ID
        // 加载结果
        AdRequest exitAdRequest = new AdRequest.Builder().build();
        mExitInterstitial.loadAd(exitAdRequest);
        mExitInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                PromotionSDK.exitWithProgress();
            }
        });
    }

    /**
     * Both are created in onCreate; only the enter ad reference is cleared in onDestroy.
     */
    InterstitialAd mEnterInterstitial,mExitInterstitial;

    @SuppressLint("NewApi")
    private void setStatusBarColor(int statusColor) {
        // Lollipop and later colour the status bar natively, which needs the
        // system-bar-backgrounds flag. On KitKat a tint view is drawn under the translucent bar
        // instead, and below KitKat nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(statusColor);
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            // Padding by the bar insets keeps content from sitting under the translucent bars; the
            // false argument leaves the action bar height out of the top inset.
            mContainer.setPadding(0, config.getPixelInsetTop(false), 0, config.getPixelInsetBottom());
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();

        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // The flag is cleared on the window and then set or removed in the attributes, so the
        // outcome depends only on the on argument.
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION_STORAGE == requestCode) {
            // Each request asks for exactly one permission, so index 0 holds its result; an
            // interrupted request has none. Refusing storage closes the launcher, because nothing
            // can be shown without it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadData();
            } else {
                finish();
            }
        } else if (REQUEST_PERMISSION_CAMERA == requestCode) {
            // A refused camera grant does nothing, leaving the user on the launcher.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_CAPTURE_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The camera wrote to the file openCamera named, because that file's URI was
                    // passed as EXTRA_OUTPUT.
                    path = config.getPath() + "/" + picName;
                    startEditIntent(path);
                    // Scanning adds the new photo to the media store so the next gallery query
                    // finds it.
                    MediaScannerConnection.scanFile(this, new String[] {path},
                            new String[] { "image/*" }, new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    mNeedReLoadGalleryOnResume = true;
                                }
                            });
                }
                break;
            case RESULT_OPEN_GALLERY:
                // A cancelled pick can return null data, so only a returned URI is opened.
                if (data != null) {
                    startEditIntent(data.getData());
                }
                break;
            case RESULT_EDIT_PIC:
                if (resultCode == RESULT_OK) {
                    // The editor's result URI is turned into a file path for the share page.
                    Uri uri = data.getData();
                    if (uri != null) {
                        String path = Utils.getRealFilePath(this, uri);
                        showSharePage(path);
                        // The pager keeps its page through the reload, so the index follows it.
                        selectIndex = mViewPager.getCurrentItem();
                        updateImgList();
                    }
                }
                break;
        }
    }

    /**
     * 初始化viewpager的代码
     */
    private void initView() {
        mContainer = getLayoutInflater().inflate(R.layout.activity_new_launcher,null);
        setContentView(mContainer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getTitle());
        mToolbar.setLogo(R.drawable.logo);
        mFragmentManager = getSupportFragmentManager();

        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        mViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Keeps up to three pages on each side of the current one attached, so nearby images are
        // not rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(this);
        mBlurImgView = (BlurImageView) findViewById(R.id.blur_img_bg);
        mDeleteBtn = (ImageButton) findViewById(R.id.del_btn);
    }

    private void loadData() {
        mLoaderManager = getLoaderManager();
        // initLoader reuses an existing loader with the same id instead of starting a new query;
        // results arrive in onLoadFinished.
        mLoaderManager.initLoader(REQUEST_PERMISSION_STORAGE, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading so one scan causes only one reload.
        if (mNeedReLoadGalleryOnResume) {
            mNeedReLoadGalleryOnResume = false;
            updateImgList();
        }
        if (mSharePageGoHomeOnResume) {
            mSharePageGoHomeOnResume = false;
            onSharePageGoHome(true);
        }
        PromotionSDK.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish here; the promotion SDK takes over the exit.
        PromotionSDK.exitWithRateOrIterstitialAd();
    }

    @Override
    protected void onDestroy() {
        PromotionSDK.onDes();
        if (mEnterInterstitial != null) {
            mEnterInterstitial = null;
        }
        super.onDestroy();
    }

    /**
     * 主页按钮
     *
     * @param v
     */
    public void onMainBtnClicked(View v) {
        int id = v.getId();
        // Dispatches the main buttons by view id; the shop button has no action.
        if (id == R.id.camera_btn) {
            openCamera();
        } else if (id == R.id.gallery_btn) {
            if (mEnterInterstitial != null && mEnterInterstitial.isLoaded()) {
                mEnterInterstitial.show();
            }
        } else if (id == R.id.share_btn) {
            share();
        } else if (id == R.id.shop_btn) {
        } else if (id == R.id.del_btn) {
            deletePic();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Delete is enabled only while the pager is idle, so it cannot act on a page mid-swipe
        // whose index may differ from selectIndex.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            ViewCompat.setAlpha(mDeleteBtn, 1f);
            mDeleteBtn.setEnabled(true);
        } else {
            mDeleteBtn.setEnabled(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Alpha falls linearly with the swipe: an offset of 0.25 gives 0.5, and from an offset of
        // 0.5 on the value is 0 or below, so the button is hidden during the second half of a
        // swipe.
        ViewCompat.setAlpha(mDeleteBtn, 1f - positionOffset * 2);
        if (mIsPageScrollByUser) {
            // do nothing when page scroll by user.
        } else {
            mIsPageScrollByUser = true;
            if (positionOffset == 1f) {
                ViewCompat.setAlpha(mDeleteBtn,1f);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectIndex = position;
        ImageEntry entry = adapter.getItem(position);
        // Glide decodes the image at 250 by 250 for the background, which the blur view shows with
        // little detail.
        Glide.with(this).load(entry.getData()).asBitmap().into(new SimpleTarget<Bitmap>(250, 250) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mBlurImgView.setImageBitmap(resource);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Requests at most 50 of the newest pictures; updateImgList uses the same limit so reloads
        // return the same range.
        return GalleryDao.createNewestCursorLoader(this, 50);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // An empty gallery only shows a toast and leaves adapter null, which share, deletePic
            // and updateImgList check before use.
            if (data.getCount() <= 0) {
                Toast.makeText(this, getResources().getString(R.string.main_no_pic), Toast.LENGTH_SHORT).show();
            } else {
                adapter = new MainViewPagerAdapter(this, data, editCall);
                mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_5_dip));
                mViewPager.setAdapter(adapter);
                selectIndex = mViewPager.getCurrentItem();
                // onPageSelected reports only changes, so the starting page's background is loaded
                // here.
                ImageEntry entry = adapter.getItem(0);
                Glide.with(this).load(entry.getData()).asBitmap().into(new SimpleTarget<Bitmap>(250, 250) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mBlurImgView.setImageBitmap(resource);
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void updateImgList() {
        // No adapter yet when the gallery was empty at start-up: the loader's reload creates it.
        if (adapter == null) {
            return;
        }
        // The cursor is swapped in the existing adapter rather than building a new one, so the
        // pager stays on its current page.
        adapter.changeCursor(GalleryDao.getNewestPictures(this, 50));
        // Index 0 needs no move.
        if (selectIndex > 0) {
            // Marks the move as made by code. Example: after the image at index 3 is deleted, the
            // list is requeried and page 3 now shows the picture that followed it.
            mIsPageScrollByUser = false;
            mViewPager.setCurrentItem(selectIndex);
        }
    }

    private void startEditIntent(String path) {
        // Paths become file URIs so capture and edit results both go through the Uri overload.
        startEditIntent(Uri.fromFile(new File(path)));
    }

    /**
     * 处理编辑意图操作
     * @param uri
     */
    private void startEditIntent(Uri uri) {
        Intent intent = new Intent(NewLauncherActivity.this, FilterShowActivity.class);
        intent.setData(uri);
        intent.setAction("coocent.intent.action.PhotoEdit4.EDIT_FILTER");
        // Grants the editor read access to a URI passed in here, such as one from a gallery pick.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The editor's result, with the saved image URI, returns under RESULT_EDIT_PIC.
        startActivityForResult(intent, RESULT_EDIT_PIC);
    }

    private void openCamera() {
        File f = new File(config.getPath());
        // Each capture gets a fresh name from DateUtil, kept in picName until onActivityResult
        // builds the full path.
        picName = DateUtil.getPhotoFileName();
        // The target folder is created if absent before the camera is asked to write into it.
        if (!f.exists()) {
            f.mkdir();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(new File(f, picName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
    }

    private void share() {
        // Shares the image at selectIndex, but only while it is still a regular file on disk.
        ImageEntry imageEntry = adapter != null ? adapter.getItem(selectIndex) : null;
        if (imageEntry != null) {
            File file = new File(imageEntry.getData());
            if (file.exists() && file.isFile()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // A new task flag lets the chooser start apart from this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getTitle()));
            }
        }
    }

    private void showSharePage(String imagePath) {
        // The share page replaces the whole content area, and the action mode supplies its home
        // item; ending that mode removes the fragment again.
        mSharePage = SharePage.getInstance(imagePath);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.abc_fade_in, 0);
        ft.replace(android.R.id.content, mSharePage, "Share");
        ft.commit();

        // Kept so the home item and onSharePageGoHome can finish the mode.
        mSharePageMode = startSupportActionMode(mSharePageModeCB);
    }

    private void deletePic(){
        ImageEntry imageEntry = adapter != null ? adapter.getItem(selectIndex) : null;
        if (imageEntry != null) {
            // One dialog is built on first use and reused; it calls back into remove through
            // removeListCallback.
            if(dialog == null){
                dialog = new MenuDialog(NewLauncherActivity.this, R.style.dialog);
                dialog.setRemoveback(this);
            }
            dialog.showDialog();
        }
    }
    @Override
    public void remove() {
        // Deletes the image at selectIndex; when delete reports success, the list reloads and the
        // pager returns to the same index.
        ImageEntry imageEntry = adapter.getItem(selectIndex);
        if (imageEntry.delete(this)) {
            mIsPageScrollByUser = false;
            updateImgList();
        }
    }

    private ActionMode.Callback mSharePageModeCB = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.share_page_mode, menu);
            View customView =getLayoutInflater().inflate(R.layout.launcher_share_mode,null);
            mode.setCustomView(customView);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because nothing in the menu changes when the mode is refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            if (item.getItemId() == R.id.action_home) {
                // Finishing the mode triggers onDestroyActionMode, which removes the share page.
                mSharePageMode.finish();
                handled = true;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the mode ends, including the system back action, so the share
            // page fragment goes away together with the mode.
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.setCustomAnimations(0, R.anim.image_slide_out_right);
            ft.remove(mSharePage);
            ft.commit();
            mSharePageMode = null;
        }
    };

    @Override
    public void onSharePageGoHome(boolean now) {
        // With now set, the share page closes immediately. Otherwise it closes on the next
        // onResume, when the user comes back from sharing.
        if (now && mSharePageMode != null) {
            mSharePageMode.finish();
        }

        if (!now) {
            mSharePageGoHomeOnResume = true;
        }
    }

    @Override
    public void onAppInfoLoaded(ArrayList<GiftEntity> applist) {
        // The loaded app list is handed back to the SDK, then its count of new items is refreshed.
        PromotionSDK.InitAppInfoList(applist);
        PromotionSDK.UpdateNewcount();
    }

    @Override
    public void showExitAdListener() {
        // A loaded exit ad is shown and its onAdClosed ends through the SDK; otherwise the
        // activity finishes at once.
        if (mExitInterstitial.isLoaded()) {
            mExitInterstitial.show();
        } else {
            finish();
        }
    }
}
