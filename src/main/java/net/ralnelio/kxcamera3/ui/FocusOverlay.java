/*
 * Handles the touch and drawing layer of the camera screen. Touches feed an optional scale
 * detector and a gesture detector, and the view draws a rule-of-thirds grid and a focus circle.
 * The focus logic changes the drawing only through the IFocusIndicator returned by
 * getFocusIndicator. It places the circle, then moves it through start and success or fail, and
 * back to none.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import net.ralnelio.kxcamera3.control.IFocusIndicator;

/**
 * Lies over the preview: turns single taps into focus requests, hands pinches to the scale
 * listener, and draws the focus indicator and the guide lines.
 */
public class FocusOverlay extends View {

    public interface OnSingleTapListener {
        void onSingleTap(int x, int y);
    }

    /**
     * Focus circle states: onDraw uses white for start, green for success and red for fail, and
     * draws nothing for none.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_START = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAIL = 3;
    /**
     * Milliseconds a timed-out success or fail stays visible before it clears itself.
     */
    private static final int CLEAR_DELAY = 800;

    private OnSingleTapListener mTapListener;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mGuidesLine;
    private int mFocusX;
    private int mFocusY;
    private int mFocusState = STATE_NONE;
    /**
     * Set through the indicator. While it is true, taps produce no focus request, but pinches
     * still reach the scale detector.
     */
    private boolean mBlockFocus;
    /**
     * The focus circle radius, 36 dp converted to pixels once in the constructor.
     */
    private float mRadius;

    /**
     * Posted by showEnd; it goes through the indicator's clear so that the state reset, the
     * cancelling of posts and the redraw happen in one place.
     */
    private final Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            mIndicator.clear();
        }
    };

    private final IFocusIndicator mIndicator = new IFocusIndicator() {
        @Override
        public void clear() {
            // A pending timed clear is cancelled because the indicator is being cleared now.
            removeCallbacks(mClearRunnable);
            mFocusState = STATE_NONE;
            invalidate();
        }

        @Override
        public void showStart() {
            mFocusState = STATE_START;
            invalidate();
        }

        @Override
        public void showSuccess(boolean timeout) {
            showEnd(STATE_SUCCESS, timeout);
        }

        @Override
        public void showFail(boolean timeout) {
            showEnd(STATE_FAIL, timeout);
        }

        @Override
        public void setFocusPosition(int x, int y) {
            mFocusX = x;
            mFocusY = y;
            invalidate();
        }

        @Override
        public void setBlockFocus(boolean block) {
            mBlockFocus = block;
        }
    };

    public FocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 36 * getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mTapListener != null && !mBlockFocus) {
                    // The coordinates are in this view's own pixel space, truncated to whole
                    // pixels.
                    mTapListener.onSingleTap((int) e.getX(), (int) e.getY());
                }
                return true;
            }
        });
    }

    /**
     * A continuous-focus result (timeout) has no reset of its own, so it clears itself.
     */
    private void showEnd(int state, boolean timeout) {
        mFocusState = state;
        invalidate();
        if (timeout) {
            removeCallbacks(mClearRunnable);
            postDelayed(mClearRunnable, CLEAR_DELAY);
        }
    }

    public IFocusIndicator getFocusIndicator() {
        return mIndicator;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        mTapListener = listener;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        // Each call builds a new detector, so only the last listener gets pinches; before the
        // first call, touches go only to the gesture detector.
        mScaleDetector = new ScaleGestureDetector(getContext(), listener);
    }

    public void setGuidesLine(boolean on) {
        mGuidesLine = on;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector != null) {
            // The scale detector sees every event first. While it is scaling, or while more than
            // one finger is down, the gesture detector is skipped, so a pinch is not also read as
            // a tap.
            mScaleDetector.onTouchEvent(event);
            if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
                return true;
            }
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (mGuidesLine) {
            mPaint.setStrokeWidth(1);
            mPaint.setColor(0x99FFFFFF);
            // i = 1 and 2 place the lines at one third and two thirds: on a 900 by 600 view the
            // vertical lines fall at x 300 and 600, and the horizontal ones at y 200 and 400.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, mPaint);
                canvas.drawLine(0, h * i / 3f, w, h * i / 3f, mPaint);
            }
        }
        if (mFocusState != STATE_NONE) {
            // The stroke is set again on every draw because the grid above leaves the shared paint
            // at one pixel.
            mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            if (mFocusState == STATE_SUCCESS) {
                mPaint.setColor(Color.GREEN);
            } else if (mFocusState == STATE_FAIL) {
                mPaint.setColor(Color.RED);
            } else {
                mPaint.setColor(Color.WHITE);
            }
            canvas.drawCircle(mFocusX, mFocusY, mRadius, mPaint);
        }
    }
}
