/*
 * Runs a countdown in whole seconds on a Handler: each tick lowers mRemainingSecs by one, shows
 * the number on an optional HintView with an exit animation, tells the registered listeners and,
 * if sound was requested, beeps in the last three seconds. startCountDown sets the count and shows
 * the first number at once; cancelCountDown stops the pending tick. When the count reaches zero
 * the hint is hidden and onCountDownFinished fires. The Handler takes the looper of the thread
 * that constructs the controller, so ticks and listener calls run on that thread.
 */
package net.ralnelio.kxcamera3.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Locale;

import net.ralnelio.kxcamera3.ui.HintView;

import professionellcamera.camera.hd.filter.effect.R;

public class CountDownController {
	
	private static final String TAG = CountDownController.class.getCanonicalName();
	
	private Locale locale;
    
	private boolean mPlaySound;
    
	private int mRemainingSecs = 0;
    
	private ArrayList<CountDownListener>mListener;
	
	private static final int SET_TIMER_TEXT = 1;
	
	private Handler mHandler;
	
	private SoundPool mSoundPool;
    
	private Animation mCountDownAnim;
    
	private HintView mHintView;
	
	private int mBeepOnce;
	
	private int mBeepTwice;
	
	public CountDownController(Context context) {
		locale = context.getResources().getConfiguration().locale;
		mListener = new ArrayList<CountDownListener>();
		mCountDownAnim = AnimationUtils.loadAnimation(context, R.anim.count_down_exit);
		// One stream at a time on the notification channel; both beeps are loaded here so they are
		// ready before the last seconds.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		mBeepOnce = mSoundPool.load(context, R.raw.beep_once, 1);
		mBeepTwice = mSoundPool.load(context, R.raw.beep_twice, 1);
		// Created without an explicit looper, so it uses the looper of the constructing thread.
		mHandler = new MainHandler();
	}
	
	public void setHintView(final HintView hintView) {
		mHintView = hintView;
	}
	
	public void registerCountDownListener(CountDownListener l) {
    	mListener.add(l);
    }
    
    public void unRegisterCountDownListener(CountDownListener l) {
    	mListener.remove(l);
    }
    
    /**
     * True only while ticks are pending; finishing or cancelling sets the count to zero.
     */
    public boolean isCountingDown() {
        return mRemainingSecs > 0;
    }
   
    //sec > 0
    public void startCountDown(int sec, boolean playSound) {
        // A zero or negative length only logs a warning; no listener is told.
        if (sec <= 0) {
            Log.w(TAG, "Invalid input for countdown timer: " + sec + " seconds");
            return;
        }
        
        if (mHintView != null) {
        	mHintView.setVisibility(View.VISIBLE);
        }
        mPlaySound = playSound;
        // A restart drops the pending tick of the earlier run, so one tick chain runs.
        mHandler.removeMessages(SET_TIMER_TEXT);
        // Example for 3: it shows 3 with one beep at once, 2 after one second, 1 with the double
        // beep after two, and at three seconds it hides the hint and reports finished.
        remainingSecondsChanged(sec);
    }
    
    public void cancelCountDown() {
        // Does nothing when no countdown runs; cancelling does not notify listeners.
        if (mRemainingSecs > 0) {
            mRemainingSecs = 0;
            mHandler.removeMessages(SET_TIMER_TEXT);
            if (mHintView != null) {
            	mHintView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void notifyCountDownFinished() {
    	for (CountDownListener l : mListener) {
    		l.onCountDownFinished();
    	}
    }
    
    private void notifyCountDownNum(int sec) {
    	for (CountDownListener l : mListener) {
    		l.onCountDownNum(sec);
    	}
    }
    
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
        	
            switch (message.what) {
            	case SET_TIMER_TEXT:
            		// Each tick derives the next value from the stored count rather than from the
            		// message.
            		remainingSecondsChanged(mRemainingSecs - 1);
            		break;
            }
        }
    }
    
    private void remainingSecondsChanged(int newVal) {
    	mRemainingSecs = newVal;
    	
    	// Zero ends the chain because no further tick is scheduled on this path.
    	if (newVal == 0) {
    		if (mHintView != null) {
                mHintView.setVisibility(View.INVISIBLE);
            }
    		
    		notifyCountDownFinished();
    	} else {
    		notifyCountDownNum(newVal);
    		
    		// Formatted with the device locale so the digits match the user's language.
    		String localizedValue = String.format(locale, "%d", newVal);
    		if (mHintView != null) {
    			// Reset so the exit animation replays for every new number.
    			mCountDownAnim.reset();
    			mHintView.showHint(localizedValue, mCountDownAnim);
    		}
    		
            if (mPlaySound) {
                // 1 plays the double beep, 2 and 3 play the single beep, and larger values stay
                // silent.
                if (newVal == 1) {
                    mSoundPool.play(mBeepTwice, 1.0f, 1.0f, 0, 0, 1.0f);
                } else if (newVal <= 3) {
                    mSoundPool.play(mBeepOnce, 1.0f, 1.0f, 0, 0, 1.0f);
                }
            }
            // Schedules the next tick one second later; the chain continues until the value
            // reaches zero.
            mHandler.sendEmptyMessageDelayed(SET_TIMER_TEXT, 1000);
    	}
    }
}
