package org.norneto.common.circle.json;

/**
 * The session the server opens at login: its id and the signed-in user.
 */
public class SessionInfo {
    private String sessionId;
    private String userId;
    private String appName;
    private int userType;
    private String nickName;

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppName() {
        return appName;
    }

    public int getUserType() {
        return userType;
    }

    public String getNickName() {
        return nickName;
    }
}
