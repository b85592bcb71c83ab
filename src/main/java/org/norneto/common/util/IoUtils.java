package org.norneto.common.util;

import java.io.Closeable;

public class IoUtils {

    /** Closes the resource, if any, ignoring a failure to close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.logInfoWithThrowable("IoUtils", "close failed", e);
            }
        }
    }
}
