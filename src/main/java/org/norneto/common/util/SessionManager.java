package org.norneto.common.util;

import android.content.SharedPreferences;

import org.norneto.common.circle.json.SessionInfo;

/**
 * The signed-in user's session, kept in the app's settings across starts.
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    /** Stores the session the server opened; null signs out. */
    public void setSession(SessionInfo session) {
        SharedPreferences.Editor editor = SettingsHelper.getPreferences().edit();
        if (session == null) {
            editor.remove("session_id").remove("user_id").remove("app_name").remove("user_type");
        } else {
            editor.putString("session_id", session.getSessionId()).putString("user_id", session.getUserId())
                    .putString("app_name", session.getAppName()).putInt("user_type", session.getUserType());
        }
        editor.apply();
    }

    /** The session id, or "" when signed out. */
    public String getSessionId() {
        return ParamUtils.safeString(SettingsHelper.getPreferences().getString("session_id", null));
    }

    public boolean isLoggedIn() {
        return getSessionId().length() > 0;
    }

    /** Whether the signed-in user is the one named by these three. */
    public boolean isCurrentUser(String userId, String appName, int userType) {
        SharedPreferences preferences = SettingsHelper.getPreferences();
        return isLoggedIn() && userId != null && userId.equals(preferences.getString("user_id", null))
                && ParamUtils.safeString(appName).equals(ParamUtils.safeString(preferences.getString("app_name", null)))
                && userType == preferences.getInt("user_type", 0);
    }
}
