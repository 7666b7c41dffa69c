/*
 * Interpolates an angle and an x/y offset linearly over the same interpolated time and applies
 * both as one matrix per frame. The pivot comes from the view's size when the framework
 * initializes the animation, so the rotation always turns about the animated view's own centre.
 */
package net.ralnelio.kxcamera3.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view by a delta while turning it about its centre, both over the same time.
 */
public class RotateAndTranslateAnimation extends Animation {

    private final float mFromXDelta;
    private final float mToXDelta;
    private final float mFromYDelta;
    private final float mToYDelta;
    private final float mFromDegrees;
    private final float mToDegrees;
    private float mPivotX;
    private float mPivotY;

    public RotateAndTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta,
            float toYDelta, float fromDegrees, float toDegrees) {
        mFromXDelta = fromXDelta;
        mToXDelta = toXDelta;
        mFromYDelta = fromYDelta;
        mToYDelta = toYDelta;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is relative to the view's own bounds, which is why it comes from width and
        // height and not from the parent's size.
        mPivotX = width / 2f;
        mPivotY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        float dx = mFromXDelta + (mToXDelta - mFromXDelta) * interpolatedTime;
        float dy = mFromYDelta + (mToYDelta - mFromYDelta) * interpolatedTime;
        t.getMatrix().setRotate(degrees, mPivotX, mPivotY);
        // The rotation is set first and the translation applied after it, so the view turns about
        // its unmoved centre and is then shifted. Halfway through a run from 0 to 90 degrees and 0
        // to 100 px, it is turned 45 degrees and moved 50 px.
        t.getMatrix().postTranslate(dx, dy);
    }
}
