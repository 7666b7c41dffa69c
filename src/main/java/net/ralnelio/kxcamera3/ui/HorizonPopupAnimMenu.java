/*
 * Custom ViewGroup that adds an ImageButton as child 0 in its constructor and lays out any further
 * children in one row to its right when expanded, or at -childWidth, just off the left edge, when
 * collapsed. onMeasure sets sizes from the styled attributes, caches the padding and derives
 * childGap, and onLayout reads these values with isExpanded, so layout depends on a prior measure.
 * Clicking the button rotates it and calls switchState. switchState binds an animation to each
 * child using the old isExpanded, then flips the flag and requests layout. Children therefore land
 * at their new places while their animations play from the old offset.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * Pop out menu whose children expand horizontally to the right of the indicator (the first child).
 *
 */

public class HorizonPopupAnimMenu extends ViewGroup {

    private Drawable indicatorIcon;

    private int paddingTop;
    private int paddingLeft;
    private int paddingRight;
    private int paddingBottom;

    private int indicatorWidth;
    private int indicatorHeight;

    private int childGap;
    private int childWidth;
    private int childHeight;

    private boolean isExpanded = false;


    /**
     * A null attrs throws, so the menu can only be built with an attribute set, as during XML
     * inflation.
     */
    public HorizonPopupAnimMenu(Context context, AttributeSet attrs)
            throws Exception {
        super(context, attrs);
        if (null == attrs) {
            throw new Exception("Please check whether all the custom attributes set up completely.");
        }
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.HorizonPopAnimMenu, 0, 0);
        // A missing dimension becomes 0.
        indicatorIcon = typedArray.getDrawable(R.styleable.HorizonPopAnimMenu_hpam_indicator_icon);

        indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.HorizonPopAnimMenu_hpam_indicator_width, 0);
        indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.HorizonPopAnimMenu_hpam_indicator_height, 0);

        childWidth = typedArray.getDimensionPixelSize(R.styleable.HorizonPopAnimMenu_hpam_child_width, 0);
        childHeight = typedArray.getDimensionPixelSize(R.styleable.HorizonPopAnimMenu_hpam_child_height, 0);

        typedArray.recycle();

        // Adding the button here makes it child 0 before any XML children are added; measure,
        // layout and switchState all treat index 0 as this button.
        setIndicator(context, indicatorIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        // The button is measured exactly to the attribute size, which is 0 by 0 if the attributes
        // are absent.
        getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(indicatorWidth,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(indicatorHeight,
                        MeasureSpec.EXACTLY));

        int count = getChildCount();
        int childSpecWidth = MeasureSpec.makeMeasureSpec(childWidth,
                MeasureSpec.EXACTLY);
        int childSpecHeight = MeasureSpec.makeMeasureSpec(childHeight,
                MeasureSpec.EXACTLY);
        // Starts at 1 to skip the button; every other child gets the same exact size.
        for (int i = 1; i < count; i++) {
            getChildAt(i).measure(childSpecWidth, childSpecHeight);
        }
        // calculate the horizontal gap between every two children
        float widthChildrenLayout = getMeasuredWidth() - paddingLeft - paddingRight - indicatorWidth;
        // count - 1 leaves the button out of the number of children sharing the row.
        childGap = computeChildrenGap(widthChildrenLayout, count - 1, childWidth, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Always the indicator locates top-left
        getChildAt(0).layout(paddingLeft, paddingTop, paddingLeft + indicatorWidth, paddingTop + indicatorHeight);
        int count = getChildCount();
        for (int i = 1; i < count; i++) {
            Rect rect = computeChildrenRect(paddingLeft, paddingTop, indicatorWidth, i, childGap, childWidth, childHeight, isExpanded);
            getChildAt(i).layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * only support horizontal layout
     */
    private int computeChildrenGap(float widthChildrenLayout, int childCount, int childWidth, int gapMin) {
        // Example: 600 px width, no padding and a 100 px button leave 500 px; for 4 children 80 px
        // wide that is 500 / 4 - 80 = 45 px. gapMin 0 keeps a crowded row from getting a negative
        // gap.
        return Math.max((int) (widthChildrenLayout / childCount - childWidth), gapMin);
    }

    private Rect computeChildrenRect(int paddingLeft, int paddingTop, int indicatorWidth, int position, int childGap, int childWidth, int childHeight, boolean isExpanded) {
        // Expanded example with no padding, a 100 px button, 80 px children and a 45 px gap:
        // position 1 gives 100 + 0 + 45 = 145, and position 2 gives 100 + 80 + 90 = 270, so a gap
        // precedes each child. When collapsed, every child sits at -80.
        int left = isExpanded ? (paddingLeft + indicatorWidth + (position - 1) * childWidth + childGap * position) : (-childWidth);
        return new Rect(left, paddingTop, left + childWidth, paddingTop
                + childHeight);
    }

    private void setIndicator(Context context, Drawable iconSrc) {
        ImageButton indicator = new ImageButton(context);

        indicator.setImageDrawable(iconSrc);
        indicator.setBackgroundColor(Color.TRANSPARENT);
        addView(indicator);

        indicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receives the flag before switchState flips it, so the button turns 0 to 90
                // degrees when opening and 90 to 0 when closing.
                v.startAnimation(createHintSwitchAnimation(isExpanded));
                switchState();
            }
        });

    }

    /**
     * Shift the state(expand or shrink) of menu, triggered by the click on the indicator
     */
    public void switchState() {
        int count = getChildCount();
        for (int i = 1; i < count; i++) {
            // Runs before the flip, so each call gets the old state, and every animation lasts 300
            // ms.
            bindChildAnimation(getChildAt(i), i, isExpanded, 300);
        }
        // The flip must come after the binding loop: bindChildAnimation computes the target place
        // from !isExpanded.
        isExpanded = !isExpanded;
        requestLayout();
    }

    private static int getTransformedIndex(boolean isExpanded, int count, int index) {
        // With count 5 (button included), index 1 maps to 3 and index 4 maps to 0, so the last
        // child gets the smallest delay. The flag does not change the result.
        return count - 1 - index;
    }

    private static long computeStartOffset(int childCount, boolean isExpanding, int index,
                                           float delayPercent, long duration, Interpolator interpolator) {
        // Example: 0.1 × 300 ms gives delay 30. Count 5, index 1 gives viewDelay 3 × 30 = 90, and
        // totalDelay is 150. Normalized 0.6 through an AccelerateInterpolator (t²) gives 0.36, so
        // the offset is 54 ms.
        float delay = delayPercent * duration;
        long viewDelay = (long) (getTransformedIndex(isExpanding, childCount, index) * delay);
        float totalDelay = delay * childCount;

        float normalizedDelay = viewDelay / totalDelay;
        normalizedDelay = interpolator.getInterpolation(normalizedDelay);

        return (long) (normalizedDelay * totalDelay);
    }

    private void bindChildAnimation(final View child, final int index, boolean isExpanding, long duration) {
        final int count = getChildCount();

        // The layout that switchState requests puts the child at its new place before the
        // animation starts, so the animation runs from the old place to the new one.
        Rect rect = computeChildrenRect(paddingLeft, paddingTop, indicatorWidth, index, childGap, childWidth, childHeight, !isExpanded);

        // Offset from the target back to the current place. Example: opening from -80 to 145 gives
        // -225, so the child starts 225 px to the left and moves to a delta of 0.
        final int fromXDelta = child.getLeft() - rect.left;
        final int fromYDelta = child.getTop() - rect.top;

        Interpolator interpolator;
        // isExpanding carries the old flag, so true here means the menu is closing. Closing uses
        // acceleration; opening uses overshoot with tension 1.5.
        if (isExpanding) {
            interpolator = new AccelerateInterpolator();
        } else {
            interpolator = new OvershootInterpolator(1.5f);
        }

        long startOffset = computeStartOffset(count, isExpanding, index, 0.1f, duration, interpolator);

        Animation animation = null;

        if (isExpanding) {
            // Closing uses the set with a -20 rotation start and no fillAfter; opening uses a
            // single animation that keeps its end state.
            animation = createShrinkAnimation(fromXDelta, 0, fromYDelta, 0, startOffset, duration, interpolator);
        } else {
            animation = createExpandAnimation(fromXDelta, 0, fromYDelta, 0, startOffset, duration, interpolator);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
                // Clear the finished animation, then show or hide the child according to the new state.
                child.clearAnimation();

                // Read when the animation ends, after switchState has flipped the flag, so it
                // reflects the new state: children of a closed menu become INVISIBLE.
                if (isExpanded) {
                    child.setVisibility(VISIBLE);
                } else {
                    child.setVisibility(INVISIBLE);
                }
			}
		});

        // Attached rather than started; with no start time set, it begins when the child is next
        // drawn after the requested layout.
        child.setAnimation(animation);
    }

    private static Animation createExpandAnimation(float fromX, float toX,
                                                   float fromY, float toY, long startOffset, long duration,
                                                   Interpolator interpolator) {
        Animation animation = new RotateAndTranslateAnimation(fromX, toX, fromY, toY, 20F, 0F);

        animation.setStartOffset(startOffset);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        // fillAfter holds the final transformation, which with zero end deltas matches the child's
        // laid-out place.
        animation.setFillAfter(true);

        return animation;
    }

    private static Animation createShrinkAnimation(float fromX, float toX, float fromY, float toY, long startOffset, long duration, Interpolator interpolator) {
        // false lets the inner animation keep its own interpolator instead of one shared by the
        // set.
        AnimationSet set = new AnimationSet(false);

        Animation animation = new RotateAndTranslateAnimation(fromX, toX, fromY, toY, -20F, 0F);
        animation.setStartOffset(startOffset);
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);

        set.addAnimation(animation);

        return set;
    }

    private Animation createHintSwitchAnimation(boolean isExpanded) {
        // Pivots on the button's own center. fillAfter keeps it turned 90 degrees for as long as
        // the menu stays open.
        Animation animation = new RotateAnimation(isExpanded ? 90 : 0, isExpanded ? 0 : 90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setStartOffset(0);
        animation.setDuration(100);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }

}
