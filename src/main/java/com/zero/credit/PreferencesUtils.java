/*
 * Reads and writes keys in one private SharedPreferences file named credit, reached through
 * CreditApplication, so it works only after the Application's onCreate.
 */
package com.zero.credit;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    public static final String IS_FIRST_OPEN = "is_first_open";
    private static final String PREFERENCE_NAME = "credit";

    private static SharedPreferences preferences() {
        return CreditApplication.getInstance().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // sees the value.
        preferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return preferences().getString(key, null);
    }
}
