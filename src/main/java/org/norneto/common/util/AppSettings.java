package org.norneto.common.util;

/**
 * Settings of the circle kept in the app's settings file: when its list last loaded.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    /** When the circle list last loaded, in milliseconds; 0 before the first load. */
    public long getTimestamp() {
        return SettingsHelper.getPreferences().getLong("circle_timestamp", 0);
    }

    public void setTimestamp(long timestamp) {
        SettingsHelper.getPreferences().edit().putLong("circle_timestamp", timestamp).apply();
    }
}
