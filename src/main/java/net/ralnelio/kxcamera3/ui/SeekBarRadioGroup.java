/*
 * A horizontal selector that spaces a list of indicator drawables across its padded width, draws a
 * thumb drawable over the selected slot, and draws a white line on each side of the thumb at a set
 * height. onMeasure records the drawable area, and onLayout spaces the indicators and stores each
 * slot's horizontal center in centers. Those centers then drive thumb placement, hit tests during
 * a drag and snapping on release. Every selection change goes through the private setCheckedPos,
 * which moves the thumb, redraws and tells the listener whether the change came from a drag.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import professionellcamera.camera.hd.filter.effect.R;

public class SeekBarRadioGroup extends View {

    // onCheckedChangeListener回调接口
    public interface OnCheckedChangeListener {
        /**
         * isSeek is true when the change came from a touch gesture and false when it was set
         * through the public setCheckedPos.
         */
        public void onCheckedChanged(SeekBarRadioGroup radioGroup, int checkedId, boolean isSeek);
    }

    private OnCheckedChangeListener mListener;

    private Paint mPaint;

    private Drawable mThumb;
    private List<Drawable> mIndicators;

    private int mItemGap;
    private int mCheckedPos = 0; // 默认的选中项
    private int mCanDrawWidth, mCanDrawHeight; // 可绘制的区域宽度及高度

    private int mThumbOffset;

    private int mStartX, mStartY; // 初始绘点
    private int mSeekbarPaddingTop;
    private float mLineWidth;
    private int mLineStartTop;
    /**
     * onLayout writes into this array by index, so setIndicators must allocate it before the first
     * layout that has indicators.
     */
    private int[] centers; // 长度等于Items的数量

    public SeekBarRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SeekBarRadioGroup, 0, 0);
            Drawable thumb = a.getDrawable(R.styleable.SeekBarRadioGroup_sbrg_thumb);
            mThumbOffset = a.getDimensionPixelOffset(R.styleable.SeekBarRadioGroup_sbrg_thumb_offset, 0);
            // -1 means unset, and onLayout then puts the line at three quarters of the drawable
            // height.
            mSeekbarPaddingTop = a.getDimensionPixelSize(R.styleable.SeekBarRadioGroup_sbrg_seekbar_padding_top, -1);
            mLineWidth = getResources().getDimension(R.dimen.seekbar_radio_line_width);
            // This only runs when attrs is non-null, so a view built without attributes has no
            // thumb and a zero line width until setThumb is called.
            setThumb(thumb);

            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mCanDrawWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        mCanDrawHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        mStartX = getPaddingLeft();
        mStartY = getPaddingTop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mIndicators != null) {
            if (mIndicators.size() > 1) {
                // The gap is measured between left edges and leaves one thumb width free at the
                // right end. With width 300, thumb 40 and 5 items, the gap is (300-40)/4 = 65, so
                // the slots start at 0, 65, 130, 195 and 260 past the left padding.
                mItemGap = (mCanDrawWidth - mThumb.getIntrinsicWidth()) / (mIndicators.size() - 1);
                for (int i = 0; i < mIndicators.size(); i++) {
                    Drawable Item = mIndicators.get(i);
                    int left = mStartX + mItemGap * i;
                    Item.setBounds(left, mStartY, left + Item.getIntrinsicWidth(),
                            mStartY + Item.getIntrinsicHeight());

                    // 设置中心点的坐标位置
                    centers[i] = left + (Item.getIntrinsicWidth() / 2);
                }
            } else if (mIndicators.size() == 1) {
                // With one item, half the spare width is used as the offset, so the single center
                // lands near the middle.
                mItemGap = (mCanDrawWidth - mThumb.getIntrinsicWidth()) / 2;
                int left = mStartX + mItemGap;
                centers[0] = left + mIndicators.get(0).getIntrinsicWidth() / 2;
            }
        }

        if (mSeekbarPaddingTop == -1) {
            // The division happens before the multiplication: a height of 50 gives 50/4 = 12, then
            // 36.
            mLineStartTop = mCanDrawHeight / 4 * 3;
        } else {
            mLineStartTop = mSeekbarPaddingTop;
        }
        // This runs after every layout so the thumb follows the new centers and line height.
        updateThumbPos(getCheckedPos());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mThumb != null) {
                    // A press only redraws; the selection changes on move or release.
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int nowX = (int) event.getX();
                // The thumb's left edge, not its center, is placed at the touch x, and only while
                // that edge stays between 0 and the width minus the thumb width.
                boolean isUpperLimit = mThumb != null && nowX > getWidth() - mThumb.getIntrinsicWidth();
                boolean isLowerLimit = nowX < 0;
                if (mThumb != null && !isUpperLimit && !isLowerLimit) {
                    Rect bounds = mThumb.getBounds();
                    mThumb.setBounds(nowX, bounds.top, nowX + bounds.width(), bounds.bottom);
                    invalidate();
                }

                // A slot is picked mid-drag only when x is within 5 px of its center, and the
                // listener fires only when the slot differs from the current one.
                int pos = findCheckedPos(nowX);
                if (pos != -1 && getCheckedPos() != pos) {
                    setCheckedPos(pos, true);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                nowX = (int) event.getX();
                // On release the thumb snaps to the nearest slot, and the listener fires even when
                // the slot is unchanged. ACTION_CANCEL leaves the thumb wherever the drag left it.
                pos = findClosestPos(nowX);
                setCheckedPos(pos, true);
                break;
            default:
                break;
        }
        return true;
    }

    public int getThumbOffset() {
        return mThumbOffset;
    }

    public void setThumbOffset(int thumbOffset) {
        mThumbOffset = thumbOffset;
        invalidate();
    }

    public void setIndicators(List<Drawable> items) {
        mIndicators = items;
        // A new centers array sized to the new list replaces the old one, and the requested layout
        // fills it.
        centers = new int[mIndicators.size()];
        requestLayout();
    }

    public int getCount() {
        return mIndicators != null ? mIndicators.size() : 0;
    }

    private void setCheckedPos(int position, boolean isSeek) {
        mCheckedPos = position;
        updateThumbPos(mCheckedPos);
        invalidate();
        if (mListener != null) {
            mListener.onCheckedChanged(this, mCheckedPos, isSeek);
        }
    }

    public void setCheckedPos(int position) {
        setCheckedPos(position, false);
    }

    public int getCheckedPos() {
        return mCheckedPos;
    }

    private void setThumbPos(Drawable thumb, int pos, int top) {
        int w = thumb.getIntrinsicWidth();
        int h = thumb.getIntrinsicHeight();
        int l;
        int t;
        int b;
        // When no center exists for pos, or before any indicators are set, the thumb falls back to
        // the left start.
        if (centers != null && centers.length > pos) {
            l = centers[pos] - w / 2;
        } else {
            l = mStartX;
        }
        // Integer.MIN_VALUE keeps the thumb's current vertical bounds. Any other value centers the
        // thumb vertically on top.
        if (top == Integer.MIN_VALUE) {
            Rect oldBounds = thumb.getBounds();
            t = oldBounds.top;
            b = oldBounds.bottom;
        } else {
            t = top - h / 2;
            b = top + h / 2;
        }
        thumb.setBounds(l, t, l + w, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIndicators != null) {
            for (int i = 0; i < mIndicators.size(); i++) {
                // The checked slot's indicator is skipped, so the thumb stands in for it.
                if (i != mCheckedPos) {
                    mIndicators.get(i).draw(canvas);
                }
            }
            if (mThumb != null) {
                mThumb.draw(canvas);
                // start draw line
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setColor(Color.WHITE);
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setStrokeWidth(mLineWidth);
                Rect thumbBounds = mThumb.getBounds();

                // The line is drawn as two segments that stop at the thumb's edges, and each is
                // drawn only if there is room, so the line seems to pass behind the thumb.
                if (mStartX < thumbBounds.left) {
                    canvas.drawLine(mStartX, mLineStartTop, thumbBounds.left, mLineStartTop, mPaint);
                }
                if (thumbBounds.right < mStartX + mCanDrawWidth) {
                    canvas.drawLine(thumbBounds.right, mLineStartTop, mStartX + mCanDrawWidth, mLineStartTop, mPaint);
                }
            }
        }
    }

    private int findCheckedPos(int posX) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // A fast drag can jump past a 10 px window, and then no slot is picked until release.
            if (Math.abs(posX - centers[i]) < 5) {
                return i;
            }
        }
        return -1;
    }

    private int findClosestPos(int nowPos) {
        int count = getCount();
        // Right of the last center, no slot is nearer than the last.
        int defaultPos = count - 1;
        // Past the thumb's right drag limit the last slot wins; left of the padding the first slot
        // wins.
        if (mThumb != null && nowPos > getWidth() - mThumb.getIntrinsicWidth()) {
            return count - 1;
        }
        if (nowPos < mStartX) {
            return 0;
        }
        for (int i = 0; i < count; i++) {
            int indexItemX = centers[i];
            if (nowPos < indexItemX) {
                // front assumes the previous center lies exactly mItemGap back. With gap 65,
                // centers 20 and 85 and x = 50, front is 30 and rear is 35, so slot i-1 is chosen.
                // On an exact tie the loop moves on, and the next center then yields the
                // right-hand slot.
                int front = nowPos - (indexItemX - mItemGap);
                int rear = indexItemX - nowPos;
                if (front < rear) {
                    defaultPos = i - 1;
                    break;
                } else if (front > rear) {
                    defaultPos = i;
                    break;
                } else {
                    continue;
                }
            }
        }
        return defaultPos;
    }

    private void updateThumbPos(int pos) {
        Drawable d = mThumb;
        if (d != null) {
            setThumbPos(d, pos, mLineStartTop);
        }
    }

    public void setThumb(Drawable thumb) {
        boolean needUpdate;
        // Only replacing an existing thumb detaches the old callback and repositions at once; the
        // first thumb gets its position from onLayout.
        if (mThumb != null && thumb != mThumb) {
            mThumb.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }

        if (thumb != null) {
            thumb.setCallback(this);
        }

        mThumb = thumb;
        invalidate();

        if (needUpdate) {
            updateThumbPos(getCheckedPos());
            // The view's current drawable state is copied so a stateful thumb shows the right look
            // at once.
            if (thumb != null && thumb.isStateful()) {
                int[] state = getDrawableState();
                thumb.setState(state);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
