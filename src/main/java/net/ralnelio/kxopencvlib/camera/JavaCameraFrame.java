/*
 * Frame backed by an NV21 YUV Mat from the camera preview, holding height rows of luma followed by
 * interleaved chroma rows. gray shares the luma rows directly. rgba, rgb and lab convert the whole
 * buffer into Mats that are created on first use and refilled on every call. release frees those
 * converted Mats but does not touch the YUV Mat. copy and resize both return frames that share no
 * pixel data with this one.
 */
package net.ralnelio.kxopencvlib.camera;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2.CvCameraViewFrame;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class JavaCameraFrame implements CvCameraViewFrame {
        @Override
        public Mat gray() {
            // A submat of the first mHeight rows is the Y plane, which is already a grayscale
            // image, so no conversion or copy is made and the result shares memory with the YUV
            // data.
            return mYuvFrameData.submat(0, mHeight, 0, mWidth);
        }

        @Override
        public Mat rgba() {
            if (mRgba == null) {
                mRgba = new Mat();
            }
            Imgproc.cvtColor(mYuvFrameData, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);

            return mRgba;
        }

        public Mat rgb() {
            if (mRgb == null) {
                mRgb = new Mat();
            }
            Imgproc.cvtColor(mYuvFrameData, mRgb, Imgproc.COLOR_YUV2RGB_NV21, 3);
            return mRgb;
        }

        public Mat lab() {
            if (mLab == null) {
                mLab = new Mat();
            }
            // rgb() runs first and refills mRgb, so calling lab also changes what an earlier rgb
            // call returned.
            Imgproc.cvtColor(rgb(), mLab, Imgproc.COLOR_RGB2Lab, 3);
            return mLab;
        }

        public void release(){
            if(mRgba != null){
                mRgba.release();
            }
            if(mRgb != null){
                mRgb.release();
            }
            if(mLab != null){
                mLab.release();
            }
        }

        public JavaCameraFrame(Mat Yuv420sp, int width, int height) {
            super();
            mWidth = width;
            mHeight = height;
            mYuvFrameData = Yuv420sp;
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
            Mat dst = new Mat(dw, dh, CvType.CV_8U);
            // Converts to RGBA before resizing and returns an RGBACameraFrame holding the resized
            // Mat, so the new frame does not depend on the YUV buffer.
            Imgproc.resize(rgba(), dst, new Size(dw, dh));
            return new RGBACameraFrame(dst, dw, dh);
        }

        @Override
        public void setMirror(boolean b) {
            mIsMirror = b;
        }

        @Override
        public boolean isMirror() {
            return mIsMirror;
        }

        @Override
        public int compareTo(Object another) {
            return 0;
        }

        @Override
        public CvCameraViewFrame copy() {
            Mat Yuv420spCopyed = new Mat();
            // A deep copy of the YUV Mat, so the new frame keeps its own data even after this
            // frame's buffer changes or is freed.
            mYuvFrameData.copyTo(Yuv420spCopyed);
            return new JavaCameraFrame(Yuv420spCopyed, mWidth, mHeight);
        }

        private Mat mYuvFrameData;
        private Mat mRgba;
        private Mat mRgb;
        private Mat mLab;
        private int mWidth;
        private int mHeight;
        private boolean mIsMirror = false;
    }
