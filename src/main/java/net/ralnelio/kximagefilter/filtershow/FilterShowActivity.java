/*
 * onCreate builds one button per effect, each tagged with its effect key. It then resolves the
 * intent's uri to a file path and decodes a downsampled ARGB bitmap from it. Each effect click
 * filters the untouched source again, so effects never stack, and save writes the last one chosen.
 * Save and the effect buttons share one onClick and are told apart by view id. If decoding fails,
 * the image stays empty, effect clicks do nothing and save returns without writing.
 */
package net.ralnelio.kximagefilter.filtershow;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.ralnelio.kximagefilter.filtershow.util.Utils;
import net.ralnelio.kxopencvlib.camera.EffectUtils;
import net.ralnelio.kxopencvlib.camera.RGBACameraFrame;
import net.ralnelio.kxopencvlib.imgfilters.IFrameFilter;

import org.opencv.core.Mat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import professionellcamera.app.photo.editor.effect.photo.R;

/**
 * The filter editor: shows the picture given as the intent's data (a file or content uri),
 * applies the chosen EffectUtils filter, and on save writes the result as a new JPEG into the
 * KXPhotoEditor folder and MediaStore, returning RESULT_OK with the new picture's uri. Back
 * returns RESULT_CANCELED.
 */
public class FilterShowActivity extends AppCompatActivity implements View.OnClickListener {
    static {
        // Loaded in the class initializer so that OpenCV's native methods are bound before any Mat
        // is created.
        System.loadLibrary("opencv_java3");
    }

    public static final String SAVE_FOLDER = "KXPhotoEditor";

    /**
     * The longer side of the picture is decoded down to at most this many pixels.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * The effects offered, in button order, with their labels.
     */
    private static final String[] EFFECTS = {
            EffectUtils.NONE, EffectUtils.PENCIL_SKETCH, EffectUtils.PEN_SKETCH,
            EffectUtils.PIXELIZE, EffectUtils.POSTERIZE, EffectUtils.GRAY, EffectUtils.NEGATIVE,
            EffectUtils.RELIEF, EffectUtils.CURVES_COLD, EffectUtils.CURVES_WARM,
            EffectUtils.CURVES_VELVIA};
    /**
     * Must stay parallel to EFFECTS: index i labels the button that carries EFFECTS[i] as its tag.
     */
    private static final int[] EFFECT_NAMES = {
            R.string.kx_opencv_effect_none, R.string.kx_opencv_effect_pencil,
            R.string.kx_opencv_effect_pen, R.string.kx_opencv_effect_pixelize,
            R.string.kx_opencv_effect_posterize, R.string.kx_opencv_effect_gray,
            R.string.kx_opencv_effect_negative, R.string.kx_opencv_effect_relief,
            R.string.kx_opencv_effect_cold, R.string.kx_opencv_effect_warm,
            R.string.kx_opencv_effect_velvia};

    private ImageView mImageView;
    /**
     * Decoded once and never reassigned after onCreate, so every effect starts from the original
     * pixels.
     */
    private Bitmap mSource;
    /**
     * The picture as it will be saved: the source until a filter is applied.
     */
    private Bitmap mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_filter_show);
        mImageView = (ImageView) findViewById(R.id.editor_image);
        LinearLayout filters = (LinearLayout) findViewById(R.id.editor_filters);
        for (int i = 0; i < EFFECTS.length; i++) {
            Button b = new Button(this);
            b.setText(EFFECT_NAMES[i]);
            // The tag is how onClick learns the effect. The buttons get no ids, so any click other
            // than save is treated as an effect.
            b.setTag(EFFECTS[i]);
            b.setOnClickListener(this);
            filters.addView(b);
        }
        findViewById(R.id.editor_save).setOnClickListener(this);

        // Decoding runs on the main thread. A null data uri, an unresolvable uri or an unreadable
        // file leaves mSource null.
        mSource = decode(Utils.getRealFilePath(this, getIntent().getData()));
        mResult = mSource;
        mImageView.setImageBitmap(mResult);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.editor_save) {
            save();
        } else if (mSource != null) {
            mResult = applyEffect(mSource, (String) v.getTag());
            mImageView.setImageBitmap(mResult);
        }
    }

    /**
     * Decodes the file, halving its size until the longer side is at most MAX_SIDE. Null when the
     * path is null or no picture.
     */
    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: it allocates no pixels and only fills outWidth and outHeight.
        decode(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the scaled long side fits. For a 5000 by 3000 picture it
        // ends at 4, since 5000 / 2 = 2500 is still over 2048 and 5000 / 4 = 1250 is not.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The second pass decodes the pixels at the chosen sample size in ARGB_8888, the same
        // config as the bitmap applyEffect creates.
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                // The finally closes the stream whether decoding returns or throws; an IOException
                // from opening or closing becomes null.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Runs the picture through the effect's filter as one RGBA frame; NONE gives an unfiltered
     * copy.
     */
    static Bitmap applyEffect(Bitmap source, String effect) {
        int w = source.getWidth();
        int h = source.getHeight();
        Mat rgba = new Mat();
        // bitmapToMat fills the Mat with the bitmap's pixels as four-channel RGBA at the bitmap's
        // size.
        org.opencv.android.Utils.bitmapToMat(source, rgba);
        RGBACameraFrame frame = new RGBACameraFrame(rgba, w, h);
        IFrameFilter filter = EffectUtils.getFilter(effect, w, h);
        // When getFilter returns null, the frame's own RGBA Mat goes straight to the copy below.
        Mat out = filter != null ? filter.process(frame) : frame.rgba();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The pixels are copied into a new bitmap of the source size before any Mat is released.
        org.opencv.android.Utils.matToBitmap(out, result);
        // Native resources are freed only after the copy, because out may be the filter's own Mat
        // or the frame's.
        if (filter != null) {
            filter.close();
        }
        frame.release();
        return result;
    }

    /**
     * Writes the picture as a JPEG into the KXPhotoEditor folder, enters it in MediaStore and
     * finishes with its uri.
     */
    private void save() {
        if (mResult == null) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), SAVE_FOLDER);
        // If the folder cannot be made, opening the stream below fails and the failure toast is
        // shown.
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // One millisecond timestamp names the file and also fills DATE_TAKEN and DATE_ADDED, so
        // the file and its MediaStore entry agree.
        String name = "KXPhotoEditor_" + now + ".jpg";
        File file = new File(dir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                mResult.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // The title is the file name without its four-character .jpg suffix.
        values.put(MediaStore.Images.Media.TITLE, name.substring(0, name.length() - 4));
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        // DATE_TAKEN is stored in milliseconds and DATE_ADDED in seconds, hence the division.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        // Read after the stream is closed, so the size covers everything written.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.WIDTH, mResult.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, mResult.getHeight());
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The uri returned by insert becomes the result data the calling activity receives.
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }
}
