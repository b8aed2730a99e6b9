package android.log;

import android.util.Log;

/**
 * The SDK's log front: every line goes to the Android log, under the given tag or "SDK".
 */
public final class L {
    /**
     * Tag used by the overloads that take no tag.
     */
    private static final String TAG = "SDK";

    private L() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Passes the throwable on, so its stack trace is logged along with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
