/*
 * Shows a text hint in the child TextView with id msg and hides the whole view one second later.
 * The two plain showHint overloads cancel any pending dismiss before scheduling a new one, so
 * repeated calls keep the view visible until one second after the last call. The animated overload
 * only sets the text and restarts the animation; it neither shows the view nor schedules a
 * dismiss.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * show hint message view
 *
 */
public class HintView extends FrameLayout {
	
	/**
	 * One second, in milliseconds, between showing a hint and hiding the view.
	 */
	private static final int DEFAULT_DISMISS_HINT_TIME = 1 * 1000;
	
	private static final int WHAT_DISMISS_HINT = 1;

    private TextView mHintTV;

    public HintView(Context context) {
		super(context);
	}

	public HintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mHintTV stays null until inflation finishes, so any showHint call before then, or on a
        // view without a child with id msg, would throw.
        mHintTV = (TextView) findViewById(R.id.msg);
    }
	
	/**
	 * show hint message
	 * @param message
	 */
	public void showHint(String message) {
		// Clearing first keeps at most one dismiss message pending, so an earlier timer cannot
		// hide a newer hint early.
		mHandler.removeMessages(WHAT_DISMISS_HINT);
		mHintTV.setText(message);
		setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessageDelayed(WHAT_DISMISS_HINT, DEFAULT_DISMISS_HINT_TIME);
	} 
	
    /**
     * show hint message
     * @param stringId
     * R.string.xxx
     */
    public void showHint(int stringId) {
        mHandler.removeMessages(WHAT_DISMISS_HINT);
        mHintTV.setText(stringId);
        setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(WHAT_DISMISS_HINT, DEFAULT_DISMISS_HINT_TIME);
    }
    
	private void dismissHint() {
		// INVISIBLE keeps the view's layout space, so surrounding views do not shift when the hint
		// disappears.
		setVisibility(View.INVISIBLE);
	}

    /**
     * show hint message with animation.
     * 
     * @param message
     * @param anim
     */
    public void showHint(String message, Animation anim) {
        mHintTV.setText(message);
        mHintTV.clearAnimation();
        mHintTV.startAnimation(anim);
    }

	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, normally the UI
	 * thread, so dismissHint runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_DISMISS_HINT:
				dismissHint();
				break;
			default:
				break;
			}
		}
	};
	
	
}
