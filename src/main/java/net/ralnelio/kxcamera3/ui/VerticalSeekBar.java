/*
 * Reuses the horizontal SeekBar: width and height are swapped when it measures and sizes itself,
 * and the canvas is rotated before drawing. Touches get its own handling, which maps the finger's
 * y to progress. It keeps its own reference to the change listener so that it can send the start,
 * change and stop events itself.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned a quarter to the left: the bottom is 0, the top is max. Drags are reported to
 * the listener as coming from the user.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept locally so onTouchEvent can call the listener directly; the superclass still
        // receives it too.
        mListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out its track as if horizontal, so it is given the height as its
        // width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured as a horizontal bar with the specs swapped, and the result turned so that the
        // view's height becomes the bar's length.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating -90 degrees makes the bar's x axis point upward. Translating by -height brings
        // the drawing back into view, with progress 0 at the bottom edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top edge is max and the bottom 0. With max 100 on a 400 px bar, a touch at y
                // 100 gives 100 - 25 = 75; touches beyond either end are clamped on the next line.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                progress = Math.max(0, Math.min(getMax(), progress));
                if (progress != getProgress()) {
                    setProgress(progress);
                    // setProgress reports fromUser false; a drag is the user's.
                    if (mListener != null) {
                        mListener.onProgressChanged(this, progress, true);
                    }
                }
                // The swapped-size layout is run again with the current size after the progress
                // has changed.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends tracking without a final progress update.
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // While the bar is enabled every event is claimed, even ignored ones, so the later events
        // of the gesture keep coming here.
        return true;
    }
}
