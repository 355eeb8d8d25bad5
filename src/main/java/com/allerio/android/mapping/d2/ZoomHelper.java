package com.allerio.android.mapping.d2;

/**
 * Keeps map scale factors within the zoom range of the 2D map.
 */
public class ZoomHelper {

    /**
     * The same range the surface view map uses for its own clamp.
     */
    private static final float ZOOM_MIN = 0.2f;
    /**
     * limitZoom returns exactly this value for any larger scale.
     */
    private static final float ZOOM_MAX = 3f;

    /**
     * Clamps a scale to the zoom range. A scale already in range is returned unchanged, so callers
     * can compare the result with the value they had to see whether anything changed. For example,
     * 3.2 gives 3.0, 0.1 gives 0.2 and 1.4 gives 1.4.
     */
    public static float limitZoom(float scale) {
        // A NaN scale fails both comparisons and is returned unchanged.
        if (scale < ZOOM_MIN) {
            return ZOOM_MIN;
        }
        if (scale > ZOOM_MAX) {
            return ZOOM_MAX;
        }
        return scale;
    }
}
