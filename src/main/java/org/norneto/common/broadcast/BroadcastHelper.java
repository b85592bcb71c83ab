/*
 * Wraps LocalBroadcastManager, so the app's broadcasts are sent and received through one shared
 * manager for the process. A receiver is registered for a set of action names, and the same
 * receiver object must later be passed to unregisterReceiver. Senders pass only an action, so no
 * broadcast carries extras.
 */
package org.norneto.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's broadcasts, sent and received inside the app only.
 */
public class BroadcastHelper {

    /**
     * Every action goes into one filter, so this receiver gets any of them. With no actions, the
     * filter matches nothing.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Removes the receiver from every action it was registered for.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Listeners such as the circle list reload when they get this.
     */
    public static void sendLoginStateChangedAction(Context context) {
        sendBroadcast(context, BroadcastActions.ACTION_LOGIN_STATE_CHANGED);
    }
}
