/*
 * Robolectric shadow of SurfaceView whose holder hands out canvases over the static shown bitmap,
 * so whatever a view draws on its surface lands there. While shown is null, lockCanvas returns
 * null and drawing code skips the frame.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A surface that draws into the bitmap shown, as the device's display would show it. */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    /** What the camera preview draws on its surface. */
    public static Bitmap shown;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return shown == null ? null : new Canvas(shown);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
