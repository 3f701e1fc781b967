package com.quabetia.broadcastme.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single place for the app's settings. Every value lives in one SharedPreferences file, so all
 * screens read and write the same keys.
 */
public class PersistedPreferences {

    private static final String PREFERENCES_NAME = "broadcastme_prefs";

    /**
     * Kept by clearPreferences: whether the tutorial was already shown belongs to the install,
     * not to the signed-in user or the stream settings.
     */
    private static final String KEY_FIRST_TIME = "first_time";

    private static final String TWITCH_PREFIX = "twitch_";
    private static final String KEY_STREAM_TO_TWITCH = "stream_to_twitch";

    /**
     * Holds no Context. Every call takes one, so the singleton keeps no Activity alive.
     */
    private static final PersistedPreferences instance = new PersistedPreferences();

    private PersistedPreferences() {
    }

    public static PersistedPreferences getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        // Every method opens this one file by name, so all callers share the same keys.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public int getIntegerValue(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * Returns a copy, because the set SharedPreferences hands out must not be changed.
     */
    public Set<String> getStringSetValues(Context context, String key, Set<String> defaultValues) {
        // Null is passed here so that the default comes back as the same object, uncopied; only
        // stored sets are copied.
        Set<String> values = getPreferences(context).getStringSet(key, null);
        if (values == null) {
            return defaultValues;
        }
        return new HashSet<>(values);
    }

    /**
     * A null value removes the key.
     */
    public void persistString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public void persistBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public void persistInteger(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Stores a copy, so later changes to the caller's set are not picked up. A null set removes
     * the key.
     */
    public void persistStringSet(Context context, String key, Set<String> values) {
        Set<String> copy = values == null ? null : new HashSet<>(values);
        getPreferences(context).edit().putStringSet(key, copy).apply();
    }

    /**
     * Removes every stored value except the "first_time" flag, so the tutorial is not shown again.
     */
    public void clearPreferences(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // All removals are queued on one editor and take effect together at apply().
        List<String> keys = new ArrayList<>(preferences.getAll().keySet());
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            // A null key, if any, is removed too, because equals is called on the constant.
            if (!KEY_FIRST_TIME.equals(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Removes the Twitch values: every key starting with "twitch_" and "stream_to_twitch".
     */
    public void clearTwitchInfo(Context context) {
        SharedPreferences preferences = getPreferences(context);
        List<String> keys = new ArrayList<>(preferences.getAll().keySet());
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            if (key.startsWith(TWITCH_PREFIX)) {
                editor.remove(key);
            }
        }
        // This key lacks the "twitch_" prefix, so the loop does not catch it and it is removed by
        // name.
        editor.remove(KEY_STREAM_TO_TWITCH);
        editor.apply();
    }
}
