/*
 * Stateless helpers on a Camera.Parameters. setGpsParameters rewrites the GPS fields of the next
 * picture, and the support checks read the camera's limits and mode lists.
 */
package net.ralnelio.kxcamera3.model;

import android.hardware.Camera.Parameters;
import android.location.Location;

import java.util.List;

/**
 * Questions and settings on Camera.Parameters that the camera screen shares.
 */
@SuppressWarnings("deprecation")
public class CameraParamsHelper {

    /**
     * Replaces the GPS data of the next picture: the time always, the position only when a
     * location with a non-zero latitude or longitude is given.
     */
    public static void setGpsParameters(Parameters parameters, Location loc) {
        // Clears the previous picture's location.
        parameters.removeGpsData();
        // The time is set before the location checks, so even a picture without a position gets a
        // time stamp.
        parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);
        if (loc != null) {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            // 0,0 is taken as no fix, and then only the time stamp is set.
            if (lat != 0.0d || lon != 0.0d) {
                parameters.setGpsLatitude(lat);
                parameters.setGpsLongitude(lon);
                // The provider name is uppercased, e.g. "gps" becomes "GPS".
                parameters.setGpsProcessingMethod(loc.getProvider().toUpperCase());
                // A network location has no altitude.
                parameters.setGpsAltitude(loc.hasAltitude() ? loc.getAltitude() : 0);
                if (loc.getTime() != 0) {
                    // Location time is in milliseconds, the GPS time stamp in seconds.
                    parameters.setGpsTimestamp(loc.getTime() / 1000);
                }
            }
        }
    }

    /** Focus areas need at least one area and the auto focus mode that measures them. */
    public static boolean isFocusAreaSupported(Parameters params) {
        // Both conditions must hold; a camera with areas but no auto focus mode gives false.
        return params.getMaxNumFocusAreas() > 0
                && isSupported(Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
    }

    public static boolean isMeteringAreaSupported(Parameters params) {
        // Metering needs only a non-zero area count.
        return params.getMaxNumMeteringAreas() > 0;
    }

    public static boolean isSupported(String value, List<String> supported) {
        // A null list means unsupported; indexOf compares with equals.
        return supported != null && supported.indexOf(value) >= 0;
    }
}
