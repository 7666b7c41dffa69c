/*
 * Deprecated camera view that applies a selected filter both to live preview frames and to
 * captured photos. It registers itself as its own frame listener, so onCameraFrame returns the
 * filtered Mat that the parent view shows, and it takes over the picture callback. takePicture
 * stores the caller's filtered-picture callback. onPictureTaken then restarts the preview, decodes
 * the JPEG into an RGBA Mat, and either passes it straight on or filters it in an AsyncTask using
 * a separate filter instance. The effect constants repeat those in EffectUtils, which does the
 * actual filter lookup.
 */
package net.ralnelio.kxopencvlib.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2.CvCameraViewFrame;
import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2.CvCameraViewListener2;
import net.ralnelio.kxopencvlib.exif.Exif;
import net.ralnelio.kxopencvlib.exif.ExifInterface;
import net.ralnelio.kxopencvlib.imgfilters.IFrameFilter;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@Deprecated
public class FilterCameraAndView extends CameraAndView implements CvCameraViewListener2, Camera.PictureCallback {

    public static final String NONE = "effect_none";
    public static final String PENCIL_SKETCH = "effect_pencil_sketch";
    public static final String PEN_SKETCH = "effect_pen_sketch";
    public static final String PIXELIZE = "effect_pixelize";
    public static final String POSTERIZE = "effect_posterize";

    public static final String GRAY = "effect_gray";
    public static final String NEGATIVE = "effect_negative";
    public static final String RELIEF = "effect_relief";

    public interface OnCameraViewPreparedListener {
        void onCameraViewReady();

        void onCameraViewDestory();
    }

    private OnCameraViewPreparedListener mListener;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private String mEffectType = NONE;
    private IFrameFilter mFrameFilter;
    /**
     * Assigned a new Mat when the camera starts, then replaced on each frame by whatever the
     * filter or the frame returns.
     */
    private Mat mPreViewMat;

    private CameraAndView.FilteredPictureCallback mFilteredPictureCB;

    public FilterCameraAndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCvCameraViewListener(this);
    }

    public void setOnCameraViewPreparedListener(OnCameraViewPreparedListener l) {
        mListener = l;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // setFilter sizes its filter from these two fields, which hold 0 until this method runs.
        mPreViewMat = new Mat();
        mPreviewWidth = width;
        mPreviewHeight = height;
        if (mListener != null) {
            mListener.onCameraViewReady();
        }
    }

    @Override
    public void onCameraViewStopped() {
        mPreViewMat.release();
        if (mListener != null) {
            mListener.onCameraViewDestory();
        }
    }

    /**
     * Closes the previous filter before replacing it. NONE or an unknown name leaves no filter,
     * and preview frames then pass through as RGBA. The name is also kept for JpegTask, which
     * builds its own filter at the photo's size.
     */
    public void setFilter(String effectType) {
        this.mEffectType = effectType;
        if (mFrameFilter != null) {
            mFrameFilter.close();
        }
        mFrameFilter = EffectUtils.getFilter(effectType, mPreviewWidth, mPreviewHeight);
    }

    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        if (mFrameFilter != null) {
            mPreViewMat = mFrameFilter.process(inputFrame);
        } else {
            mPreViewMat = inputFrame.rgba();
        }
        return mPreViewMat;
    }


    @Override
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, CameraAndView.FilteredPictureCallback filteredPic) {
        // The caller's callback is kept for onPictureTaken and JpegTask, and this view is handed
        // to the parent in its place.
        mFilteredPictureCB = filteredPic;
        super.takePicture(shutter, raw, this);
    }

    /**
     * Frame built from a decoded JPEG rather than preview data, so filters can process a photo
     * through the same interface. Width and height are the bitmap's, mirroring is always off, and
     * resize and copy return null. Each conversion method refills the frame's own Mat on every
     * call, so a returned Mat is overwritten by the next call and freed by release, which also
     * frees the RGBA Mat passed in.
     */
    private class JpegFrame implements CvCameraViewFrame {
        private Mat mRgba;
        private Mat mGray;
        private Mat mRgb;
        private Mat mLab;
        private int mWidth;
        private int mHeight;

        public JpegFrame(Mat rgba, int screenWidth, int screenHeight) {
            super();
            mWidth = screenWidth;
            mHeight = screenHeight;
            mRgba = rgba;
            mGray = new Mat();
            mRgb = new Mat();
            mLab = new Mat();
        }

        public Mat gray() {
            Imgproc.cvtColor(mRgba, mGray, Imgproc.COLOR_RGBA2GRAY);
            return mGray;
        }

        public Mat rgba() {
            return mRgba;
        }

        public Mat rgb() {
            Imgproc.cvtColor(mRgba, mRgb, Imgproc.COLOR_RGBA2RGB, 3);
            return mRgb;
        }

        public Mat lab() {
            Imgproc.cvtColor(rgb(), mLab, Imgproc.COLOR_RGB2Lab, 3);
            return mLab;
        }

        public void release() {
            mRgba.release();
            mRgb.release();
            mLab.release();
            mGray.release();
        }

        @Override
        public int width() {
            return mWidth;
        }

        @Override
        public int height() {
            return mHeight;
        }

        @Override
        public CvCameraViewFrame resize(int dw, int dh) {
            return null;
        }

        @Override
        public void setMirror(boolean b) {
        }

        @Override
        public boolean isMirror() {
            return false;
        }

        @Override
        public int compareTo(Object another) {
            return 0;
        }

        @Override
        public CvCameraViewFrame copy() {
            return null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The preview is restarted and the preview callback set again before decoding, so the live
        // view resumes while the photo is processed.
        camera.startPreview();
        camera.setPreviewCallbackWithBuffer(this);

        // EXIF is read from the raw JPEG bytes, since the decoded bitmap carries none, and it
        // travels with the result to the callback.
        ExifInterface exif = Exif.getExif(data);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        Mat Rgba = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        // bitmapToMat copies the pixels, which is what allows the bitmap to be recycled at the end
        // while the Mat is still in use.
        Utils.bitmapToMat(bmp, Rgba);

        JpegFrame jpegFrame = new JpegFrame(Rgba, bmp.getWidth(), bmp.getHeight());
        // With a filter, the work goes to a background task. With no filter, the unfiltered RGBA
        // Mat is delivered at once. With no callback, the frame is released straight away.
        if (mFilteredPictureCB != null) {
            if (mFrameFilter != null) {
                JpegTask task = new JpegTask(exif, camera);
                task.execute(jpegFrame);
            } else {
                mFilteredPictureCB.onPictureTaken(jpegFrame.rgba(), exif, camera);
            }
        } else {
            jpegFrame.release();
        }
        bmp.recycle();
    }

    /**
     * Filters a captured photo off the UI thread, then delivers the result on the UI thread in
     * onPostExecute. The effect name is captured when the task is created, so a later setFilter
     * does not change the photo already being processed.
     */
    private class JpegTask extends AsyncTask<CvCameraViewFrame, Void, Mat> {
        IFrameFilter filter;
        private ExifInterface exif;
        private Camera camera;
        private String effectType;

        public JpegTask(ExifInterface exif, Camera camera) {
            this.camera = camera;
            this.exif = exif;
            this.effectType = mEffectType;
        }

        @Override
        protected Mat doInBackground(CvCameraViewFrame... params) {
            CvCameraViewFrame frame = params[0];
            // A new filter is built at the photo's size, kept apart from the preview filter, and
            // closed as soon as it has been used.
            filter = EffectUtils.getFilter(effectType, frame.width(), frame.height());
            // The clone keeps the result valid after the filter is closed and the frame is
            // released on the next lines.
            Mat result = filter.process(params[0]).clone();
            filter.close();
            frame.release();
            return result;
        }

        @Override
        protected void onPostExecute(Mat result) {
            super.onPostExecute(result);
            if (mFilteredPictureCB != null) {
                mFilteredPictureCB.onPictureTaken(result, exif, camera);
            }
        }
    }
}
