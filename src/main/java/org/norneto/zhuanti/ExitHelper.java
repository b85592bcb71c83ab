/*
 * Turns the back key into a two-press exit: a press within 2000 ms of the last one finishes the
 * activity and exits the process, otherwise it records the time and shows a toast.
 */
package org.norneto.zhuanti;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

public class ExitHelper {
    /**
     * Starts at zero, so a first press only warns.
     */
    public static long lastBackPressTime = 0;

    public static boolean handleBackPress(Activity activity, int keyCode,
                                          KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - lastBackPressTime) < 2000) {
                activity.finish();
                System.exit(0);
                return false;
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(activity, activity.getString(R.string.BackInfo_exitMessage, String.valueOf(2)), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }
}
