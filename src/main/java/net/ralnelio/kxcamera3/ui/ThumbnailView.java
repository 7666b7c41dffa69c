/*
 * A frame holding a thumbnail image and a progress image that spins while work is pending. The two
 * children are looked up by id once inflation finishes, and calls made before then do nothing.
 * beginProcess shows the spinner and restarts its rotation; finishProgress stops it and hides it
 * while keeping its space.
 */
package net.ralnelio.kxcamera3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import professionellcamera.camera.hd.filter.effect.R;

public class ThumbnailView extends FrameLayout {

    private ImageView imageThumb, progress;
    private Animation rotateAnim;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_continue);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        imageThumb = (ImageView) findViewById(R.id.image_thumb);
        progress = (ImageView) findViewById(R.id.progress);
    }

    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored, so the previous image stays.
        if (bm != null && imageThumb != null) {
            imageThumb.setImageBitmap(bm);
        }
    }

    public void beginProcess() {
        if (progress != null) {
            progress.setVisibility(VISIBLE);
            // Clearing first makes a repeated call start the rotation again from the beginning.
            progress.clearAnimation();
            progress.startAnimation(rotateAnim);
        }
    }

    public void finishProgress() {
        if (progress != null) {
            progress.clearAnimation();
            progress.setVisibility(INVISIBLE);
        }
    }

}
