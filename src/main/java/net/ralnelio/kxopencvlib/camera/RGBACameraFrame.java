/*
 * Frame that holds an already converted RGBA Mat, such as the output of JavaCameraFrame.resize.
 * rgba returns that Mat directly. gray, rgb and lab convert from it into Mats created on first use
 * and refilled on each call, so repeated calls overwrite earlier results. release frees the RGBA
 * Mat along with any converted ones, so the frame owns the Mat passed to its constructor. copy
 * clones the RGBA data into an independent frame, resize returns null, and every comparison
 * reports equality.
 */
package net.ralnelio.kxopencvlib.camera;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2.CvCameraViewFrame;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class RGBACameraFrame implements CvCameraViewFrame {
        @Override
        public Mat gray() {
            if(mGray == null){
                mGray = new Mat();
            }
            Imgproc.cvtColor(mRgba, mGray, Imgproc.COLOR_RGBA2GRAY);
            return mGray;
        }

        @Override
        public Mat rgba() {
            return mRgba;
        }

        public Mat rgb() {
            if (mRgb == null) {
                mRgb = new Mat();
            }
            Imgproc.cvtColor(mRgba, mRgb, Imgproc.COLOR_RGBA2RGB, 3);
            return mRgb;
        }

        public Mat lab() {
            if (mLab == null) {
                mLab = new Mat();
            }
            // rgb() refills mRgb before the Lab conversion, so lab also changes the Mat returned
            // by an earlier rgb call.
            Imgproc.cvtColor(rgb(), mLab, Imgproc.COLOR_RGB2Lab, 3);
            return mLab;
        }

        public void release() {
            mRgba.release();
            if (mRgb != null) {
                mRgb.release();
            }
            if (mLab != null) {
                mLab.release();
            }
            if (mGray != null) {
                mGray.release();
            }
        }

        public RGBACameraFrame(Mat rgba, int screenWidth, int screenHeight) {
            super();
            mWidth = screenWidth;
            mHeight = screenHeight;
            mRgba = rgba;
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
            // clone gives the new frame its own pixel data, so releasing either frame leaves the
            // other intact.
            Mat RgbaCloned = mRgba.clone();
            return new RGBACameraFrame(RgbaCloned, mWidth, mHeight);
        }

        private Mat mRgba;
        private Mat mGray;
        private Mat mRgb;
        private Mat mLab;
        private int mWidth;
        private int mHeight;
        private boolean mIsMirror = false;
    }
