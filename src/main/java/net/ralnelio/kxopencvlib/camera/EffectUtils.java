/*
 * Maps an effect name to a new image filter instance for frames of a given size. getFilter
 * compares the name against each string constant in turn and builds the matching filter. Both
 * sketch effects use the same class, told apart by an enum, and the three curve filters take no
 * size at all. NONE, null or an unrecognized name returns null, which the calling views treat as
 * drawing the frame's RGBA data unfiltered. Every call creates a fresh filter, so the caller owns
 * it and closes it before replacing it.
 */
package net.ralnelio.kxopencvlib.camera;

import net.ralnelio.kxopencvlib.imgfilters.ColdCurve;
import net.ralnelio.kxopencvlib.imgfilters.Gray;
import net.ralnelio.kxopencvlib.imgfilters.IFrameFilter;
import net.ralnelio.kxopencvlib.imgfilters.Negative;
import net.ralnelio.kxopencvlib.imgfilters.Pixelize;
import net.ralnelio.kxopencvlib.imgfilters.Posterize;
import net.ralnelio.kxopencvlib.imgfilters.Relief;
import net.ralnelio.kxopencvlib.imgfilters.Sketch;
import net.ralnelio.kxopencvlib.imgfilters.VelviaCurve;
import net.ralnelio.kxopencvlib.imgfilters.WarmCurve;

public class EffectUtils {

    public static final String NONE = "effect_none";
    public static final String PENCIL_SKETCH = "effect_pencil_sketch";
    public static final String PEN_SKETCH = "effect_pen_sketch";
    public static final String PIXELIZE = "effect_pixelize";
    public static final String POSTERIZE = "effect_posterize";

    public static final String GRAY = "effect_gray";
    public static final String NEGATIVE = "effect_negative";
    public static final String RELIEF = "effect_relief";

    public static final String CURVES_COLD = "effect_curves_cold";
    public static final String CURVES_WARM = "effect_curves_warm";
    public static final String CURVES_VELVIA = "effect_curves_velvia";

    /**
     * The constant is always the receiver of equals, so a null effect falls through to a null
     * result without throwing. The sized filters are given width and height at construction, so
     * these should match the frames later passed to process.
     */
    public static IFrameFilter getFilter(String effect, int width, int height) {
        IFrameFilter filter = null;
        if (NONE.equals(effect)) {
            filter = null;
        } else if (PENCIL_SKETCH.equals(effect)) {
            filter = new Sketch(width, height, Sketch.SketchType.PENCIL_SKETCH);
        } else if (PEN_SKETCH.equals(effect)) {
            filter = new Sketch(width, height, Sketch.SketchType.PEN_SKETCH);
        } else if (PIXELIZE.equals(effect)) {
            filter = new Pixelize(width, height);
        } else if (POSTERIZE.equals(effect)) {
            filter = new Posterize(width, height);
        } else if (GRAY.equals(effect)) {
            filter = new Gray(width, height);
        } else if (NEGATIVE.equals(effect)) {
            filter = new Negative(width, height);
        } else if (RELIEF.equals(effect)) {
            filter = new Relief(width, height);
        } else if (CURVES_COLD.equals(effect)) {
            filter = new ColdCurve();
        } else if (CURVES_WARM.equals(effect)) {
            filter = new WarmCurve();
        } else if (CURVES_VELVIA.equals(effect)) {
            filter = new VelviaCurve();
        }
        return filter;
    }
}
