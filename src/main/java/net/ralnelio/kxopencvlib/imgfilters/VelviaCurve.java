/*
 * Fixed preset for Curve: eight arrays form four equal-length pairs of 4, 5, 5 and 4 points, each
 * running from 0 to 255.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;

public class VelviaCurve extends Curve {
    private String name;

    public VelviaCurve(){
        super(new double[]{ 0, 128, 221, 255 },
                new double[]{ 0, 118, 215, 255 },

                new double[]{ 0, 25, 122, 165, 255 },
                new double[]{ 0, 21, 153, 206, 255 },

                new double[]{ 0, 25, 95, 181, 255 },
                new double[]{ 0, 21, 102, 208, 255 },

                new double[]{ 0, 35, 205, 255 },
                new double[]{ 0, 25, 227, 255 });
    }

    String getName(Context context) {
        // Only the first Context passed is used; after that the name stays cached.
        if (name == null){
            name = context.getString(R.string.kx_opencv_effect_velvia);
        }

        return name;
    }
}
