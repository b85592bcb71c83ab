package org.norneto.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's settings file, opened once at start by the application.
 */
public class SettingsHelper {

    private static SharedPreferences preferences;

    public static void init(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }
}
