/*
 * Checks that FocusOverlay turns a down-up touch pair into a single-tap callback with the touch
 * coordinates. It drops the tap while its focus indicator blocks focus. The tap helper builds both
 * events with MotionEvent.obtain, 50 ms apart at one position.
 */
package net.ralnelio.kxcamera3.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusOverlayTest {

    /** A tap focuses where it lands, except while focus is blocked (during a zoom). */
    @Test
    public void tapsReachTheListenerUnlessFocusIsBlocked() {
        FocusOverlay overlay = new FocusOverlay(RuntimeEnvironment.getApplication(), null);
        final List<Point> taps = new ArrayList<>();
        overlay.setOnSingleTapListener(new FocusOverlay.OnSingleTapListener() {
            @Override
            public void onSingleTap(int x, int y) {
                taps.add(new Point(x, y));
            }
        });
        tap(overlay, 30, 40);
        // Blocking is switched on the indicator, not the overlay, and the (50, 60) tap must not
        // reach the list.
        overlay.getFocusIndicator().setBlockFocus(true);
        tap(overlay, 50, 60);
        overlay.getFocusIndicator().setBlockFocus(false);
        tap(overlay, 70, 80);
        // Only the first and last taps are recorded, in order, with their exact coordinates.
        assertEquals(Arrays.asList(new Point(30, 40), new Point(70, 80)), taps);
    }

    private static void tap(FocusOverlay overlay, int x, int y) {
        long t = SystemClock.uptimeMillis();
        overlay.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event has the down's coordinates, so no movement separates the two events.
        overlay.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
