/*
 * Lazily builds one process-wide reader over the private adnw_config preferences and answers
 * boolean lookups, falling back to the caller's default.
 */
package com;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's ads config, read from its SharedPreferences file; one instance per process. */
public class ConfigManager {
    private static ConfigManager instance;
    private final SharedPreferences preferences;

    private ConfigManager(Context context) {
        this.preferences = context.getSharedPreferences("adnw_config", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton holds no
            // activity or service; the first call creates it and later calls reuse it.
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }
}
