package org.norneto.common.broadcast;

public class BroadcastActions {
    public static final String ACTION_SHOW_BADGE = "org.norneto.common.SHOW_BADGE";
    public static final String ACTION_HIDE_BADGE = "org.norneto.common.HIDE_BADGE";
    /** The loaded list has the newest posts, so its broadcast hides the badge. */
    public static final String ACTION_CIRCLE_LOADED = ACTION_HIDE_BADGE;
    public static final String ACTION_LOGIN_STATE_CHANGED = "org.norneto.common.LOGIN_STATE_CHANGED";
}
