package org.norneto.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    /** A post's time as shown in the list, e.g. "2026-12-16 17:30". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
