package org.norneto.common.circle;

/**
 * Settings of the circle that the app gives at start.
 */
public class CircleConfig {

    /** Size in pixels that avatars are loaded at. */
    public static final int AVATAR_SIZE = 200;

    private static final CircleConfig instance = new CircleConfig();

    public boolean enabled;
    public boolean awardEnabled = true;
    private String appName;

    public static CircleConfig getInstance() {
        return instance;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** The key the circle's app is registered under: its name. */
    public String getAppKey() {
        return appName;
    }

    public int getPageSize() {
        return 10;
    }
}
