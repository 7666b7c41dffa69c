/*
 * Fixed preset for Curve. The constructor passes eight arrays, forming four pairs of equal length
 * that each start at 0 and end at 255.
 */
package net.ralnelio.kxopencvlib.imgfilters;

import android.content.Context;

import net.ralnelio.kxopencvlib.R;

public class ColdCurve extends Curve {
    private String name;

    public ColdCurve(){
        super(
                new double[]{ 0, 64, 255 },
                new double[]{ 0, 126, 255 },

                new double[]{ 0, 192, 255 },
                new double[]{ 0, 80, 255 },

                new double[]{ 0, 255 },
                new double[]{ 0, 255 },

                new double[]{ 0, 80, 255 },
                new double[]{ 0, 120, 255 }
        );
    }


    String getName(Context context) {
        // The string is fetched only once. Later calls return the cached value even if another
        // Context is passed.
        if (name == null){
            name = context.getString(R.string.kx_opencv_effect_cold);
        }

        return name;
    }
}
