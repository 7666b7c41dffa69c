/*
 * Draws one stroked ring, translucent white and three density-independent pixels thick, centred in
 * the view and sized to the view's smaller side.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring CameraActivity.startTouchAnimation moves over a tapped filter and lets grow and fade.
 */
public class AnimPressedView extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnimPressedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xCCFFFFFF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so pulling the radius in by the stroke width keeps
        // the ring inside the bounds: a 100 by 60 view at density 2 gets radius 30 - 6 = 24.
        float r = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
    }
}
