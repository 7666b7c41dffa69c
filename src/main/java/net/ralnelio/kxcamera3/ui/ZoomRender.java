/*
 * Serves both as the overlay's scale listener and as a view drawn above the preview. Each pinch
 * starts from the current index and reports the index it reaches only when that index changes.
 * setZoom keeps the starting point in step when the index is changed elsewhere. setZoomMax must be
 * called first: with a max of 0, every pinch clamps to index 0.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns pinch gestures into zoom indexes (0 to the camera's max zoom) and, while a pinch lasts,
 * draws a ring that grows with the zoom and the zoom ratio set by setZoomValue.
 */
public class ZoomRender extends View implements ScaleGestureDetector.OnScaleGestureListener {

    public interface OnZoomChangedListener {
        void onZoomStart();

        void onZoomEnd();

        void onZoomValueChanged(int index);
    }

    private OnZoomChangedListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The highest zoom index. It is 0 until setZoomMax is called, and then the ring also stays at
     * half size.
     */
    private int mZoomMax;
    private int mZoom;
    private int mZoomStart;
    /**
     * The product of all scale factors since the pinch began, so the zoom follows the total change
     * in finger span and not each small step.
     */
    private float mScale;
    /**
     * Starts at 100, so x1.0 is shown until the first setZoomValue.
     */
    private int mZoomValue = 100;
    private boolean mZooming;

    public ZoomRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnZoomChangeListener(OnZoomChangedListener listener) {
        mListener = listener;
    }

    public void setZoomMax(int max) {
        mZoomMax = max;
    }

    /** The zoom index, set when the seek bar moves. */
    public void setZoom(int index) {
        mZoom = index;
        invalidate();
    }

    /** The zoom ratio shown, in hundredths (150 is 1.5x). */
    public void setZoomValue(int value) {
        mZoomValue = value;
        invalidate();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mZooming = true;
        // Each pinch is measured from the index in effect when it starts, including any set from
        // the seek bar.
        mZoomStart = mZoom;
        mScale = 1f;
        if (mListener != null) {
            mListener.onZoomStart();
        }
        invalidate();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Doubling the finger span runs through the whole zoom range, halving it back.
        mScale *= detector.getScaleFactor();
        // Example with max 30, starting at 10: a span grown by 1.5 gives log2 1.5 ≈ 0.585, and 10
        // + 17.55 = 27.55, which is clamped to 0..30 and rounds to 28.
        float zoomF = mZoomStart + (float) (Math.log(mScale) / Math.log(2)) * mZoomMax;
        int zoom = Math.round(Math.max(0, Math.min(mZoomMax, zoomF)));
        // The listener and the redraw fire only when the whole index changes, so small finger
        // movements cause no calls.
        if (zoom != mZoom) {
            mZoom = zoom;
            if (mListener != null) {
                mListener.onZoomValueChanged(zoom);
            }
            invalidate();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mZooming = false;
        if (mListener != null) {
            mListener.onZoomEnd();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mZooming) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy) - 2;
        // The ring grows from half the available radius at index 0 to the full radius at max: with
        // room 100 and index 15 of 30 it is 50 + 25 = 75. The 2 px taken off leaves room for the
        // stroke.
        float r = max / 2 + (mZoomMax > 0 ? max / 2 * mZoom / mZoomMax : 0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // Lowering the baseline by a third of the text size puts the digits roughly in the middle
        // of the ring.
        canvas.drawText(String.format("x%.1f", mZoomValue / 100f), cx, cy + mPaint.getTextSize() / 3, mPaint);
    }
}
