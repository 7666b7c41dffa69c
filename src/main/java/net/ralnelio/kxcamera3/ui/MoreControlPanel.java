package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MoreControlPanel extends LinearLayout {
    private boolean isTouched = false;

    public MoreControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isTouched() {
        return isTouched;
    }

    /**
     * Records whether a finger is down before the children see the event. Only DOWN, UP and CANCEL
     * change the flag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isTouched = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            isTouched = false;
        }

        return super.dispatchTouchEvent(ev);
    }
}
