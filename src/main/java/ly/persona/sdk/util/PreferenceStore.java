/*
 * Wraps one private SharedPreferences file, opened once in the constructor. Reads fall back to the
 * given default for a missing key. Writes use apply(), which queues the disk write instead of
 * waiting for it.
 */
package ly.persona.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across runs in the app's private shared preferences file of the given name.
 */
public final class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
