/*
 * Static logging facade that passes each call straight to android.util.Log, so it needs the
 * Android runtime or a shadow such as Robolectric's. critical goes to the wtf level.
 */
package com.apptimize;

public class Log {
    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable thrown) {
        android.util.Log.e(tag, message, thrown);
    }

    public static void critical(String tag, String message, Throwable thrown) {
        android.util.Log.wtf(tag, message, thrown);
    }
}
