package org.norneto.common.util;

/**
 * Settings of the circle kept in the app's settings file: when its list last loaded, and whether
 * the badge of newer posts shows.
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

    public boolean isBadgeShown() {
        return SettingsHelper.getPreferences().getBoolean("badge_shown", false);
    }

    public void setBadgeShown(boolean shown) {
        SettingsHelper.getPreferences().edit().putBoolean("badge_shown", shown).apply();
    }
}
