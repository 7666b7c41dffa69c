/*
 * Shows a horizontal strip of preview filters and reports the chosen entry to the host activity.
 * Each entry is a map with an icon, a label, an effect key and a level. getFirstLevelEffectList
 * always builds eight global entries, and adds "other" entries only for names that
 * setCameraColorEffectList kept, so that call must come before onCreate for them to appear. Taps
 * reach onRecyleViewItemClicked and steps reach Change; both read the entry's level and key and
 * hand them to doChangedFilter. That method calls the activity's onFilterChanged, then moves the
 * highlight and scroll position of the adapter, which is built in a Handler message posted from
 * initView.
 */
package net.ralnelio.kxcamera3.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralnelio.kxcamera3.CameraActivity;
import net.ralnelio.kxcamera3.control.OnShutterButtonListener;
import professionellcamera.camera.hd.filter.effect.R;

/**
 * One instance is shared through getInstance, and the host activity must implement
 * OnPreviewFilterChangedListener or onAttach throws.
 */
public class PreviewFilterCategory2 extends Fragment implements OnRecyleViewItemClickedListener {
    /**
     * Keys inside each entry map: EFFECT_KEY holds the effect name passed to onFilterChanged, and
     * LEVEL_KEY holds LEVEL_GLOBAL or LEVEL_OTHER.
     */
    private static final String EFFECT_KEY = "effect_key";
    private static final String LEVEL_KEY = "LEVEL_KEY";
    /**
     * A global entry whose effect key equals this value applies no filter; it re-posts
     * SHOW_FIRST_LEVEL instead.
     */
    private static final String EFFECT_KEY_OHTER = "effect_other";
    public final static String LEVEL_OTHER = "level_other";
    public final static String LEVEL_GLOBAL = "level_global";
    /**
     * Step codes for Change: DESCPOS moves one entry back, ADDPOS one entry forward, and any other
     * value re-applies the current entry.
     */
    public final static int ADDPOS = 11;
    public final static int DESCPOS = 10;

    private static final int SHOW_FIRST_LEVEL = 0x01;

    /**
     * Held by getInstance, so every caller gets the same fragment and its selection state.
     */
    private static PreviewFilterCategory2 sInstance;

    private View mContainer;
    private RecyclerView mFilterCategory;
    private CategoryAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Rebuilt in onCreate and initSelectedFilterPos, and built lazily by the handler and Change
     * when still null.
     */
    private List<Map<String, Object>> mData;

    private OnPreviewFilterChangedListener mOnFilterChangedListener;

    /**
     * mCurrentLevel is the level of the last entry reached by a tap or step, set even when no
     * filter is applied; mSelectedLevel changes only in doChangedFilter and initSelectedFilterPos.
     */
    private String mCurrentLevel = LEVEL_GLOBAL;
    private String mSelectedLevel = LEVEL_GLOBAL;
    /**
     * Index into mData of the applied entry, also used as the adapter's highlighted item.
     */
    private int mSelectedFilterPos = 0;

    /**
     * Bundle keys written by getInstance and read once in onCreate.
     */
    private static final String INIT_SELECTED_CATEGORY = "category";
    private static final String INIT_SELECTED_TYPE = "type";
    /**
     * Lets the arguments set the selection only on this instance's first onCreate; because the
     * instance is shared, arguments from later getInstance calls do not move it.
     */
    private boolean mIsFirstTimeOpen = true;

    private Activity mActivity;

    /**
     * The message runs after initView has returned, so the adapter and its animation are attached
     * on a later pass of the looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_FIRST_LEVEL:
                    Animation animationT = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.abc_fade_in);
                    LayoutAnimationController lac = new LayoutAnimationController(animationT);
                    lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
                    // A delay of 0.5 starts each item's fade half a fade duration after the
                    // previous item's.
                    lac.setDelay(0.5f);
                    mFilterCategory.setLayoutAnimation(lac);

                    // An already built list is kept, so entries built in onCreate or Change are
                    // reused rather than rebuilt.
                    if (mData == null) {
                        mData = getFirstLevelEffectList();
                    }
                    // A new adapter is made for every message, so re-posting SHOW_FIRST_LEVEL
                    // replaces the adapter and replays the fade-in.
                    mAdapter = new CategoryAdapter(getActivity(), mData);
                    // Taps go to this fragment, also when the system recreated it.
                    mAdapter.setOnItemClickedListener(PreviewFilterCategory2.this);
                    mFilterCategory.setAdapter(mAdapter);
                    break;
            }
            // Placed outside the switch, so the highlight is re-applied after every message,
            // including right after the adapter is replaced.
            mAdapter.setSelectedPos(mSelectedFilterPos);
        }
    };

    /**
     * Moves the selection one item back (DESCPOS) or forward (ADDPOS), clamped to the list, and applies it.
     */
    public void Change(int step) {
        // Built lazily so stepping works even before onCreate; the list always has at least eight
        // entries, so the clamped index below stays in range.
        if (mData == null) {
            mData = getFirstLevelEffectList();
        }
        switch (step) {
            case DESCPOS:
                mSelectedFilterPos--;
                if (mSelectedFilterPos < 0) {
                    mSelectedFilterPos = 0;
                }
                break;
            case ADDPOS:
                mSelectedFilterPos++;
                // With 10 entries and position 9, ADDPOS gives 10 and is clamped back to 9, so the
                // last entry is applied again and onFilterChanged fires with the same key.
                if (mSelectedFilterPos > mData.size() - 1) {
                    mSelectedFilterPos = mData.size() - 1;
                }
                break;
            default:
                break;
        }
        // Same level dispatch as onRecyleViewItemClicked, with mSelectedFilterPos as the position.
        Map<String, Object> map = mData.get(mSelectedFilterPos);
        String effectKey = (String) map.get(EFFECT_KEY);
        mCurrentLevel = (String) map.get(LEVEL_KEY);
        if (mCurrentLevel.equals(LEVEL_GLOBAL)) {
            if (EFFECT_KEY_OHTER.equals(effectKey)) {
                mHandler.sendEmptyMessage(SHOW_FIRST_LEVEL);
            } else if (mOnFilterChangedListener != null) {
                doChangedFilter(mCurrentLevel, effectKey, mSelectedFilterPos);
            }
        } else if (mCurrentLevel.equals(LEVEL_OTHER) && mOnFilterChangedListener != null) {
            doChangedFilter(mCurrentLevel, effectKey, mSelectedFilterPos);
        }
    }

    /**
     * Creates the shared fragment on the first call and replaces its arguments on each call.
     */
    public static PreviewFilterCategory2 getInstance(String levelKey, String selectedType) {
        if (sInstance == null) {
            sInstance = new PreviewFilterCategory2();
        }
        Bundle args = new Bundle();
        args.putString(INIT_SELECTED_CATEGORY, levelKey);
        args.putString(INIT_SELECTED_TYPE, selectedType);
        sInstance.setArguments(args);
        return sInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per onCreate and reused by initView each time the view is inflated.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Built from the current otherList, so the "other" entries reflect the last
        // setCameraColorEffectList call made before onCreate.
        mData = getFirstLevelEffectList();
        if (mIsFirstTimeOpen && getArguments() != null) {
            mIsFirstTimeOpen = false;
            // The type argument must be non-null, since initSelectedFilterPos calls equals on it.
            initSelectedFilterPos(getArguments().getString(INIT_SELECTED_CATEGORY), getArguments().getString(INIT_SELECTED_TYPE));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        try {
            // The activity becomes the listener for both filter changes and shutter clicks.
            mOnFilterChangedListener = (OnPreviewFilterChangedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so the failure shows which host lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnPreviewFilterChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        mContainer = inflater.inflate(R.layout.preview_filter, container, false);
        initView();
        return mContainer;
    }

    private void initView() {
        mFilterCategory = (RecyclerView) mContainer.findViewById(R.id.filter_category);
        mFilterCategory.setLayoutManager(mLayoutManager);
        // Posted instead of built here, so the adapter is set after onCreateView returns.
        mHandler.sendEmptyMessage(SHOW_FIRST_LEVEL);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Fires the shutter instead of a filter change when the given level and position match the
     * applied entry, and returns true then; with LEVEL_GLOBAL at position 3 applied, a call with
     * (LEVEL_GLOBAL, 3) takes the shot and any other pair returns false.
     */
    private boolean doShutterClickAction(String levelKey, int position) {
        boolean isShutterButtonClickAction = false;
        if (mSelectedLevel.equals(levelKey) && mSelectedFilterPos == position && mOnFilterChangedListener != null) {
            mOnFilterChangedListener.onShutterButtonClick();
            isShutterButtonClickAction = true;
        }
        return isShutterButtonClickAction;
    }

    /**
     * The listener is called first, then local state, highlight and scroll; with no listener
     * attached nothing changes, and mAdapter must already exist from SHOW_FIRST_LEVEL.
     */
    private void doChangedFilter(String nextCategory, String effectKey, int position) {
        if (mOnFilterChangedListener != null) {
            mOnFilterChangedListener.onFilterChanged(nextCategory, effectKey);
            mSelectedLevel = nextCategory;
            mSelectedFilterPos = position;
            mAdapter.setSelectedPos(mSelectedFilterPos);
            mFilterCategory.scrollToPosition(position);
        }
    }

    @Override
    public void onRecyleViewItemClicked(View v, int position) {

        // The touch animation runs only when the host is CameraActivity; the filter change below
        // happens either way.
        if (mActivity instanceof CameraActivity){
            ((CameraActivity)mActivity).startTouchAnimation(v);
        }

        // position is the adapter position, so the entry comes from the adapter's own list.
        Map<String, Object> map = mAdapter.getItem(position);
        String effectKey = (String) map.get(EFFECT_KEY);
        mCurrentLevel = (String) map.get(LEVEL_KEY);
        if (mCurrentLevel.equals(LEVEL_GLOBAL)) { // click global level
            if (EFFECT_KEY_OHTER.equals(effectKey)) {  // click other option ==> reload the first level
                mHandler.sendEmptyMessage(SHOW_FIRST_LEVEL);
            } else if (mOnFilterChangedListener != null) { // normal filter
                doChangedFilter(mCurrentLevel, effectKey, position);
            }

        } else if (mCurrentLevel.equals(LEVEL_OTHER)) { // click other level
            if (mOnFilterChangedListener != null) { // normal filter
                doChangedFilter(mCurrentLevel, effectKey, position);
            }

        }
    }

    /**
     * Listener interface
     */
    public interface OnPreviewFilterChangedListener extends OnShutterButtonListener {

        /**
         * category receives LEVEL_GLOBAL or LEVEL_OTHER, and type receives the entry's effect key.
         */
        public void onFilterChanged(String category, String type);

    }

    /**
     * Names kept by setCameraColorEffectList; getFirstLevelEffectList and getOtherEffectList read
     * it.
     */
    private ArrayList<String> otherList = new ArrayList<>();

    public void setCameraColorEffectList(List<String> list){
        // Cleared first so each call replaces the previous names, and a null list leaves it empty;
        // for example ["none", "sepia", "mono", "aqua"] keeps ["sepia", "aqua"].
        otherList.clear();

        if (list!=null){
            for (String ls:list){
                if (!ls.equals("none") && !ls.equals("mono") && !ls.equals("negative")){
                    otherList.add(ls);
                }
            }
        }
    }

    /**
     * ArrayMap whose keys are the item data maps and whose values are the effect names.
     */
    public ArrayMap<Map<String, Object>, String> getOtherEffectList(){
        // Keys are compared by map contents, so a name listed twice in otherList yields equal maps
        // and only one entry; for example ["sepia", "sepia"] gives a size of 1.
        ArrayMap<Map<String, Object>, String> other = new ArrayMap<>();

        for (String ls:otherList){
            // A name matching none of the cases below gets only its effect key, with no icon or
            // label.
            Map<String, Object> map = new HashMap<>(3);
            if ("aqua".equals(ls)){
                map.put("image_res", R.drawable.icon_aqua);
                map.put("text_res", R.string.filter_auqa);
            }else if ("posterize".equals(ls)){
                map.put("image_res", R.drawable.other_posterize);
                map.put("text_res", R.string.filter_posterize);
            }else if ("sepia".equals(ls)){
                map.put("image_res", R.drawable.icon_sepia);
                map.put("text_res", R.string.filter_sepia);
            }else if ("solarize".equals(ls)){
                map.put("image_res", R.drawable.icon_solarize);
                map.put("text_res", R.string.filter_solarize);
            }else if ("whiteboard".equals(ls)){
                map.put("image_res", R.drawable.icon_whiteboard);
                map.put("text_res", R.string.filter_whiteboard);
            }else if ("blackboard".equals(ls)){
                map.put("image_res", R.drawable.icon_blackboard);
                map.put("text_res", R.string.filter_blackboard);
            }


            // A separate check, but with the same result as one more branch in the chain above.
            if ("emboss".equals(ls)){
                map.put("image_res", R.drawable.icon_emboss);
                map.put("text_res", R.string.filter_emboss);
            }
            // These maps carry no LEVEL_KEY, unlike the entries of getFirstLevelEffectList.
            map.put(EFFECT_KEY, ls);
            other.put(map, ls);
        }

        return other;
    }

    /**
     * Order is fixed: none, aqua, sepia, pencil, pen, gray, relief, negative, mosaic, stroke,
     * solarize, posterize, whiteboard, blackboard, emboss, where the camera-dependent ones appear
     * only if listed, giving 8 to 15 entries. Positions shift with otherList: pencil is index 3
     * with aqua and sepia present and index 1 without them, so a stored position matches only a
     * list built from the same otherList.
     */
    public ArrayList<Map<String, Object>> getFirstLevelEffectList() {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();


        Map<String, Object> map0_none = new HashMap<String, Object>(3);
        map0_none.put("image_res", R.drawable.icon_none);
        map0_none.put("text_res", R.string.filter_none);
        map0_none.put(EFFECT_KEY, "effect_none");
        map0_none.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_none);


        // Camera-provided entries use the raw camera name as effect key and LEVEL_OTHER, while
        // global entries use "effect_"-prefixed keys.
        if (otherList.contains("aqua")){
            Map<String, Object> map0_aqua = new HashMap<String, Object>(3);
            map0_aqua.put("image_res", R.drawable.icon_aqua);
            map0_aqua.put("text_res", R.string.filter_auqa);
            map0_aqua.put(EFFECT_KEY, "aqua");
            map0_aqua.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_aqua);
        }


        if (otherList.contains("sepia")){
            Map<String, Object> map0_sepia = new HashMap<String, Object>(3);
            map0_sepia.put("image_res", R.drawable.icon_sepia);
            map0_sepia.put("text_res", R.string.filter_sepia);
            map0_sepia.put(EFFECT_KEY, "sepia");
            map0_sepia.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_sepia);
        }


        Map<String, Object> map0_pencil = new HashMap<String, Object>(3);
        map0_pencil.put("image_res", R.drawable.icon_pencil);
        map0_pencil.put("text_res", R.string.filter_pencil);
        map0_pencil.put(EFFECT_KEY, "effect_pencil_sketch");
        map0_pencil.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_pencil);


        Map<String, Object> map0_pen = new HashMap<String, Object>(3);
        map0_pen.put("image_res", R.drawable.icon_pen);
        map0_pen.put("text_res", R.string.filter_pen);
        map0_pen.put(EFFECT_KEY, "effect_pen_sketch");
        map0_pen.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_pen);



        Map<String, Object> map0_gray = new HashMap<String, Object>(3);
        map0_gray.put("image_res", R.drawable.icon_gray);
        map0_gray.put("text_res", R.string.filter_gray);
        map0_gray.put(EFFECT_KEY, "effect_gray");
        map0_gray.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_gray);


        Map<String, Object> map0_relief = new HashMap<String, Object>(3);
        map0_relief.put("image_res", R.drawable.icon_relief);
        map0_relief.put("text_res", R.string.filter_relief);
        map0_relief.put(EFFECT_KEY, "effect_relief");
        map0_relief.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_relief);


        Map<String, Object> map0_negative = new HashMap<String, Object>(3);
        map0_negative.put("image_res", R.drawable.icon_negative);
        map0_negative.put("text_res", R.string.filter_negative);
        map0_negative.put(EFFECT_KEY, "effect_negative");
        map0_negative.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_negative);




        Map<String, Object> map0_pixlize = new HashMap<String, Object>(3);
        map0_pixlize.put("image_res", R.drawable.icon_mosaic);
        map0_pixlize.put("text_res", R.string.filter_masaic);
        map0_pixlize.put(EFFECT_KEY, "effect_pixelize");
        map0_pixlize.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_pixlize);



        Map<String, Object> map0_posterize = new HashMap<String, Object>(3);
        map0_posterize.put("image_res", R.drawable.icon_stroke);
        map0_posterize.put("text_res", R.string.filter_stroke);
        // This global "effect_posterize" entry, shown with the stroke icon, is separate from the
        // LEVEL_OTHER "posterize" entry added below.
        map0_posterize.put(EFFECT_KEY, "effect_posterize");
        map0_posterize.put(LEVEL_KEY, LEVEL_GLOBAL);
        list.add(map0_posterize);

        if (otherList.contains("solarize")) {
            Map<String, Object> map0_solarize = new HashMap<String, Object>(3);
            map0_solarize.put("image_res", R.drawable.icon_solarize);
            map0_solarize.put("text_res", R.string.filter_solarize);
            map0_solarize.put(EFFECT_KEY, "solarize");
            map0_solarize.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_solarize);
        }


        if (otherList.contains("posterize")){
            Map<String, Object> map0_posterize1 = new HashMap<String, Object>(3);
            map0_posterize1.put("image_res", R.drawable.other_posterize);
            map0_posterize1.put("text_res", R.string.filter_posterize);
            map0_posterize1.put(EFFECT_KEY, "posterize");
            map0_posterize1.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_posterize1);
        }


        if (otherList.contains("whiteboard")){
            Map<String, Object> map0_whiteboard = new HashMap<String, Object>(3);
            map0_whiteboard.put("image_res", R.drawable.icon_whiteboard);
            map0_whiteboard.put("text_res", R.string.filter_whiteboard);
            map0_whiteboard.put(EFFECT_KEY, "whiteboard");
            map0_whiteboard.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_whiteboard);
        }


        if (otherList.contains("blackboard")){
            Map<String, Object> map0_blackboard = new HashMap<String, Object>(3);
            map0_blackboard.put("image_res", R.drawable.icon_blackboard);
            map0_blackboard.put("text_res", R.string.filter_blackboard);
            map0_blackboard.put(EFFECT_KEY, "blackboard");
            map0_blackboard.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_blackboard);
        }

        if (otherList.contains("emboss")){
            Map<String, Object> map0_emboss = new HashMap<String, Object>(3);
            map0_emboss.put("image_res", R.drawable.icon_emboss);
            map0_emboss.put("text_res", R.string.filter_emboss);
            map0_emboss.put(EFFECT_KEY, "emboss");
            map0_emboss.put(LEVEL_KEY, LEVEL_OTHER);
            list.add(map0_emboss);
        }


        return list;
    }

    /**
     * Each index is checked, so the last match wins. With no match the position keeps its previous
     * value, 0 on a fresh instance, while levelKey is stored regardless.
     */
    private void initSelectedFilterPos(String levelKey, String selectedEffectKey) {
        mSelectedLevel = levelKey;
        mData = getFirstLevelEffectList();
        for (int i = 0; i < mData.size(); i++) {
            if (selectedEffectKey.equals(mData.get(i).get(EFFECT_KEY))) {
                mSelectedFilterPos = i;
            }
        }
    }
}
