/*
 * Checks that ComboPreferences sees what the settings screen writes, and that stored values
 * outlive the instance. One test hosts SettingsFragment in a bare activity, taps checkbox rows and
 * sets the storage path, then reads the values through the preferences. The other writes the
 * preferred camera, the filter type and a camera-local timer and filter key, then reads them
 * through a fresh getPreference call and under another local id.
 */
package net.ralnelio.kxcamera3.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import net.ralnelio.kxcamera3.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ComboPreferencesTest {

    /** Taps the preference with this key in the settings list. */
    private static void tap(SettingsFragment fragment, String key) {
        // Only the screen's top-level entries are searched. A key inside a nested group is not
        // found and raises an AssertionError carrying the key.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // Clicking the row by its position is what toggles the preference, as a user's tap
                // would.
                screen.onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void settingsScreenChangesWhatTheCameraReads() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SettingsFragment fragment = new SettingsFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .commitNow();
        ComboPreferences prefs = ComboPreferences.getPreference(activity);
        // The local id is chosen before the taps, and the reads below run with the same id.
        prefs.setLocalId(activity, 98);

        tap(fragment, "pref_camera_shutter_sound_key");
        tap(fragment, "pref_camera_focus_sound_key");
        tap(fragment, "pref_camera_hard_key_shutter_key");
        ((EditTextPreference) fragment.findPreference("pref_camera_storage_key"))
                .setText("/sdcard/Pictures/Camera");

        // Each default given here is the opposite of the expected value, so an assertion passes
        // only if a value was actually stored.
        assertFalse(prefs.getBoolean("pref_camera_shutter_sound_key", true));
        assertTrue(prefs.getBoolean("pref_camera_focus_sound_key", false));
        assertTrue(prefs.getBoolean("pref_camera_hard_key_shutter_key", false));
        assertEquals("/sdcard/Pictures/Camera", prefs.getString("pref_camera_storage_key", null));
    }

    @Test
    public void cameraAndFilterHoldForBothCamerasAndTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        ComboPreferences prefs = ComboPreferences.getPreference(app);
        // With nothing written yet, the preferred camera reads 99.
        assertEquals(99, prefs.readPreferredCameraId());
        // The filter is stored when the preview opens, before the camera is named.
        prefs.edit().putString("pref_filter_type", "effect_gray").commit();
        // Local id 98 is set, so the timer and filter key written next are written with it.
        prefs.setLocalId(app, 98);
        prefs.writePreferredCameraId(98);
        prefs.edit().putInt("pref_camera_timer_key", 3).putString("pref_filter_key", "level_other")
                .commit();

        ComboPreferences next = ComboPreferences.getPreference(app);
        // A new instance must read back the preferred camera and both filter values, so they
        // persist beyond the object.
        assertEquals(98, next.readPreferredCameraId());
        assertEquals("effect_gray", next.getString("pref_filter_type", "effect_none"));
        assertEquals("level_other", next.getString("pref_filter_key", "level_global"));
        next.setLocalId(app, 99);
        // The timer, written under 98, still reads 3 under id 99, so both cameras share it.
        assertEquals(3, next.getInt("pref_camera_timer_key", 0));
    }
}
