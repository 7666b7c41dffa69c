/*
 * readFrom and ComboEditor.writeTo choose a file for each key by the same GLOBAL_KEYS rule. The
 * reader also falls back to the global file when the local one lacks the key, while the writer
 * does not. getPreference makes a fresh instance on each call, so setLocalId on one instance
 * leaves the others without local preferences. An editor fixes its local file when edit() is
 * called.
 */
package net.ralnelio.kxcamera3.model.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.ralnelio.kxopencvlib.camera.CameraBridgeViewBase2;

/**
 * The camera's preferences: global ones, shared by both cameras, in the application's default
 * preferences (the file the settings screen writes), and local ones kept per camera once
 * setLocalId has named the camera. Reads of a key not global look in the current camera's
 * preferences first; edits of such a key go there.
 */
@SuppressWarnings("deprecation")
public class ComboPreferences {
    /**
     * Global key holding the preferred camera id.
     */
    private static final String KEY_CAMERA_ID = "pref_camera_id_key";

    /** Keys that hold for both cameras and across launches. */
    private static final List<String> GLOBAL_KEYS = Arrays.asList(KEY_CAMERA_ID,
            "pref_camera_timer_key", "pref_camera_guide_line", "pref_filter_key",
            "pref_filter_type", "ADshowen", "pref_camera_shutter_sound_key",
            "pref_camera_focus_sound_key", "pref_camera_hard_key_shutter_key",
            "pref_camera_storage_key");

    private final SharedPreferences mPrefGlobal;
    /**
     * Null until setLocalId; all reads and writes go to the global file until then.
     */
    private SharedPreferences mPrefLocal;

    private ComboPreferences(Context context) {
        mPrefGlobal = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call returns a new instance with no local preferences set.
     */
    public static ComboPreferences getPreference(Context context) {
        return new ComboPreferences(context);
    }

    /** Makes cameraId's preferences the local ones. */
    public void setLocalId(Context context, int cameraId) {
        // One private file per camera, named after the package, "_preferences_" and the id, e.g.
        // id 0 ends in "_preferences_0"; this differs from the default file by the suffix.
        mPrefLocal = context.getSharedPreferences(
                context.getPackageName() + "_preferences_" + cameraId, Context.MODE_PRIVATE);
    }

    /** The camera last used: 99 (back) or 98 (front); the back one until another is chosen. */
    public int readPreferredCameraId() {
        // With nothing stored, CameraBridgeViewBase2.CAMERA_ID_BACK is returned.
        return mPrefGlobal.getInt(KEY_CAMERA_ID, CameraBridgeViewBase2.CAMERA_ID_BACK);
    }

    public void writePreferredCameraId(int cameraId) {
        // commit writes at once and blocks until the file is written.
        mPrefGlobal.edit().putInt(KEY_CAMERA_ID, cameraId).commit();
    }

    private SharedPreferences readFrom(String key) {
        // A global key always reads from the global file; a local key reads from the global file
        // before setLocalId, or when the current camera's file lacks it, so its default can come
        // from the settings file.
        if (GLOBAL_KEYS.contains(key) || mPrefLocal == null || !mPrefLocal.contains(key)) {
            return mPrefGlobal;
        }
        return mPrefLocal;
    }

    public String getString(String key, String defValue) {
        return readFrom(key).getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return readFrom(key).getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return readFrom(key).getBoolean(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return new ComboEditor();
    }

    /** Puts each key into the preferences it is read from. */
    private class ComboEditor implements SharedPreferences.Editor {
        /**
         * Both editors are taken when edit() is called, so a later setLocalId does not redirect
         * this editor.
         */
        private final SharedPreferences.Editor mGlobal = mPrefGlobal.edit();
        private final SharedPreferences.Editor mLocal =
                mPrefLocal == null ? null : mPrefLocal.edit();

        private SharedPreferences.Editor writeTo(String key) {
            // Unlike readFrom, this ignores whether the local file holds the key, so once local
            // preferences exist, a non-global key's first write lands there and later reads find
            // it there.
            return GLOBAL_KEYS.contains(key) || mLocal == null ? mGlobal : mLocal;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            writeTo(key).putString(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            writeTo(key).putStringSet(key, values);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            writeTo(key).putInt(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            writeTo(key).putLong(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            writeTo(key).putFloat(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            writeTo(key).putBoolean(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            writeTo(key).remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Clears both files, global keys included.
            mGlobal.clear();
            if (mLocal != null) {
                mLocal.clear();
            }
            return this;
        }

        @Override
        public boolean commit() {
            // The local commit is attempted even when the global one fails; true only when both
            // succeed.
            boolean ok = mGlobal.commit();
            return (mLocal == null || mLocal.commit()) && ok;
        }

        @Override
        public void apply() {
            // Both writes go out asynchronously, with no result.
            mGlobal.apply();
            if (mLocal != null) {
                mLocal.apply();
            }
        }
    }
}
