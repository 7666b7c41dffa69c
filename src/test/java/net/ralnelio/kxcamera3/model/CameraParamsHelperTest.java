/*
 * Checks how CameraParamsHelper writes a location into camera parameters and decides whether
 * tap-to-focus is possible. The first test seeds the system location service with a last known
 * network fix, reads it back through the app's LocationManager, and inspects the gps-* keys. The
 * second changes the shadow's focus-area count and focus modes between checks.
 */
package net.ralnelio.kxcamera3.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraParamsHelperTest {
    /**
     * Listener with empty bodies; the tests only need the location lookup, not the on-screen
     * indicator.
     */
    private static final LocationManager.Listener NO_INDICATOR = new LocationManager.Listener() {
        @Override
        public void showGpsOnScreenIndicator(boolean hasSignal) {
        }

        @Override
        public void hideGpsOnScreenIndicator() {
        }
    };

    @Test
    public void pictureCarriesTheLastKnownLocation() {
        Application app = RuntimeEnvironment.getApplication();
        Location known = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        known.setLatitude(48.5);
        known.setLongitude(9.25);
        // The time is in milliseconds; the gps-timestamp key below must hold it divided by 1000,
        // in seconds.
        known.setTime(1700000000000L);
        android.location.LocationManager system = (android.location.LocationManager) app
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(system).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER,
                known);
        LocationManager locations = new LocationManager(app, NO_INDICATOR);
        Camera.Parameters params = Camera.open().getParameters();

        CameraParamsHelper.setGpsParameters(params, locations.getCurrentLocation());
        assertEquals("48.5", params.get("gps-latitude"));
        assertEquals("9.25", params.get("gps-longitude"));
        // The processing method is the provider name in capitals: network becomes NETWORK.
        assertEquals("NETWORK", params.get("gps-processing-method"));
        assertEquals("1700000000", params.get("gps-timestamp"));

        // The next picture without a location drops the previous one's.
        CameraParamsHelper.setGpsParameters(params, null);
        // Passing null removes the coordinates, so a later picture can't carry stale ones, while a
        // gps-timestamp stays set.
        assertNull(params.get("gps-latitude"));
        assertNotNull(params.get("gps-timestamp"));
    }

    @Test
    public void tapFocusNeedsFocusAreasAndAutoFocus() {
        Camera.Parameters params = Camera.open().getParameters();
        ShadowCamera.ShadowParameters shadow = shadowOf(params);
        shadow.setMaxNumFocusAreas(1);
        shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_INFINITY);
        // Two things are required: at least one focus area and auto among the focus modes.
        // Infinity alone fails, and zero areas fail even with auto present.
        assertFalse(CameraParamsHelper.isFocusAreaSupported(params));
        shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        assertTrue(CameraParamsHelper.isFocusAreaSupported(params));
        shadow.setMaxNumFocusAreas(0);
        assertFalse(CameraParamsHelper.isFocusAreaSupported(params));
    }
}
