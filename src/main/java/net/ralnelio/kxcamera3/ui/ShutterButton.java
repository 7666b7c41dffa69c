/*
 * An ImageView shutter button that passes clicks to a shutter listener while visible, can have all
 * touch input switched off, and draws a timer number centred over its image. The number set
 * through setTime is drawn only while no countdown is running. onCountDownNum hides it,
 * onCountDownFinished shows it again, and both trigger a redraw.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.ralnelio.kxcamera3.control.CountDownListener;
import net.ralnelio.kxcamera3.control.OnShutterButtonListener;

import professionellcamera.camera.hd.filter.effect.R;

public class ShutterButton extends ImageView implements CountDownListener {

    private OnShutterButtonListener mListener;
    private Paint mPaint;
    private boolean mTouchEnabled = true;
    private int mTime = 0;
    private boolean mCountDowning = false;
    private float mTextSize;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = context.getResources().getDimension(R.dimen.shutter_btn_text_size);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        // When touch is disabled the event is dropped before the ImageView sees it, so no pressed
        // state or click occurs.
        return mTouchEnabled ? super.dispatchTouchEvent(m) : false;
    }

    public void setTime(int time) {
        mTime = time;
        invalidate();
    }

    public void enableTouch(boolean enable) {
        mTouchEnabled = enable;
    }

    @Override
    public boolean performClick() {
        boolean ret = super.performClick();
        // The normal click handling still runs; only the shutter listener is skipped while the
        // button is not visible.
        if (mListener != null && getVisibility() == View.VISIBLE) {
            mListener.onShutterButtonClick();
        }
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero or negative time draws nothing.
        if (!mCountDowning && mTime > 0) {
            String drawText = mTime + "";
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(mTextSize);
            Rect rect = new Rect();
            mPaint.getTextBounds(drawText, 0, drawText.length(), rect);
            // The subtraction and halving are integer maths: width 100 and text width 21 give 79/2
            // = 39. Adding half the text height puts the baseline so the glyphs sit centred
            // vertically.
            float drawTextBeginX = (getWidth() - rect.width()) / 2;
            float drawTextBeginY = (getHeight() + rect.height()) / 2;
            canvas.drawText(drawText, drawTextBeginX, drawTextBeginY, mPaint);
        }
    }

    @Override
    public void onCountDownFinished() {
        mCountDowning = false;
        invalidate();
    }

    @Override
    public void onCountDownNum(int sec) {
        // The seconds value is not used; only the flag that hides the timer number matters.
        mCountDowning = true;
        invalidate();
    }
}
