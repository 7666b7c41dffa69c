/*
 * Shares its simple name with android.location.LocationManager, so the system class is written in
 * full below. getCurrentLocation asks the system for last known fixes only and never starts
 * updates. Each call updates the on-screen GPS indicator through the Listener given at
 * construction.
 */
package net.ralnelio.kxcamera3.model;

import android.content.Context;
import android.location.Location;

/**
 * Gives the camera the device's last known location for the GPS data of a picture.
 */
public class LocationManager {

    /** Told whether a location is known when a picture asks for one. */
    public interface Listener {
        /**
         * hasSignal is true when a location was found.
         */
        void showGpsOnScreenIndicator(boolean hasSignal);

        void hideGpsOnScreenIndicator();
    }

    private final Context mContext;
    private final Listener mListener;

    /**
     * listener must not be null, because getCurrentLocation calls it on every call.
     */
    public LocationManager(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * The last location known to the GPS provider, else to the network provider; null when
     * neither knows one or location access is not granted.
     */
    public Location getCurrentLocation() {
        android.location.LocationManager lm = (android.location.LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;
        try {
            // GPS comes first; the network provider is asked only when GPS has no fix.
            loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // Location permission refused: the picture is saved without a location.
        }
        // The indicator is updated on every call, also after a refused permission, which shows no
        // signal.
        mListener.showGpsOnScreenIndicator(loc != null);
        return loc;
    }
}
