/*
 * Builds one lookup table per instance from the control points and applies it to every camera
 * frame with Core.LUT, writing into one reused output Mat. table turns each pair of point arrays
 * into 256 levels, and the constructor chains the common curve into each colour's own. process
 * returns that shared Mat, so the result holds only until the next frame or close.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Tone curves. Each pair of arrays holds control points: input levels (rising, from 0 to 255)
 * and the output levels they map to; the levels between are joined by straight lines. The pairs
 * are the curve of all three colours, then those of red, green and blue. A colour goes through
 * the common curve and then its own; alpha is kept.
 */
public abstract class Curve implements IFrameFilter {
    private Mat mLut;
    private Mat mOutPutFrame;

    public Curve(double[] allIn, double[] allOut, double[] redIn, double[] redOut,
                 double[] greenIn, double[] greenOut, double[] blueIn, double[] blueOut) {
        int[] all = table(allIn, allOut);
        int[][] channels = {table(redIn, redOut), table(greenIn, greenOut), table(blueIn, blueOut)};

        // A 256-entry RGBA table, as Core.LUT needs for a four-channel frame.
        byte[] lut = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            for (int c = 0; c < 3; c++) {
                // The common curve is applied first and its output indexes the colour's curve.
                // Example: if all[100] is 120, then red at 100 becomes red's table[120].
                lut[i * 4 + c] = (byte) channels[c][all[i]];
            }
            // Alpha maps to itself.
            lut[i * 4 + 3] = (byte) i;
        }
        mLut = new Mat(1, 256, CvType.CV_8UC4);
        mLut.put(0, 0, lut);
        mOutPutFrame = new Mat();
    }

    private static int[] table(double[] in, double[] out) {
        int[] table = new int[256];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            // Moves to the segment whose right end is at or above i. k never passes the last
            // segment, so levels beyond the final point follow its line and are then clamped. The
            // input must hold at least two points and rise strictly.
            while (k < in.length - 2 && i > in[k + 1]) {
                k++;
            }
            double t = (i - in[k]) / (in[k + 1] - in[k]);
            // Straight-line blend. Example: in {0,128,255}, out {0,160,255}: i=64 gives t=0.5 and
            // v=80; i=200 gives k=1, t=72/127≈0.567 and v≈213.9, which becomes 214.
            double v = out[k] + t * (out[k + 1] - out[k]);
            table[i] = (int) Math.round(Math.max(0, Math.min(255, v)));
        }
        return table;
    }

    abstract String getName(Context context);

    @Override
    public String getLocalizeName(Context context) {
        return getName(context);
    }

    @Override
    public <T> void setParam(T param) {

    }

    @Override
    public Mat process(CameraBridgeViewBase2.CvCameraViewFrame inputFrame) {
        Core.LUT(inputFrame.rgba(), mLut, mOutPutFrame);
        return mOutPutFrame;
    }

    @Override
    public Mat process(Mat inputFrame) {
        return null;
    }

    @Override
    public void close() {
        mLut.release();
        mOutPutFrame.release();
    }
}
