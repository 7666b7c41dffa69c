/*
 * Inflates the preference hierarchy from XML in onCreate and, once the view exists, paints it with
 * an opaque background resolved from the activity theme, because the fragment is shown over the
 * preview.
 */
package net.ralnelio.kxcamera3.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;

import professionellcamera.camera.hd.filter.effect.R;

/**
 * The camera's settings: shutter sound, focus sound, volume-key shutter and storage folder. They
 * are kept in the application's default preferences, where ComboPreferences reads them.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource names an XML preference hierarchy; its keys become the names of the stored
        // settings.
        addPreferencesFromResource(R.xml.camera_preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shown over the camera preview: the theme's background keeps the settings readable.
        TypedValue background = new TypedValue();
        // With resolveRefs true, references are followed to the end, so data holds the final
        // colour value rather than a resource id.
        getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        view.setBackgroundColor(background.data);
    }
}
