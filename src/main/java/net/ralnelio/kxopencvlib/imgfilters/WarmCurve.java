/*
 * Fixed preset for Curve: eight arrays form four equal-length pairs of 2, 4, 4 and 2 points. The
 * last array runs from 20 to 235, and every other array runs from 0 to 255.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;

public class WarmCurve extends Curve {
    private String name;

    public WarmCurve(){
        super(
                new double[]{ 0, 255 },
                new double[]{ 0, 255 },

                new double[]{ 0, 56, 211, 255 },
                new double[]{ 0, 22, 255, 255 },

                new double[]{ 0, 56, 208, 255 },
                new double[]{ 0, 0, 255, 255 },

                new double[]{ 0, 255 },
                new double[]{ 20, 235 }
        );
    }

    String getName(Context context) {
        // The name is looked up once and reused, whatever Context later calls pass.
        if (name == null){
            name = context.getString(R.string.kx_opencv_effect_warm);
        }

        return name;
    }
}
