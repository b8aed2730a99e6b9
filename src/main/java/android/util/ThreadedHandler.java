package android.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Handler on a thread of its own: create starts a HandlerThread with the given name and
 * priority and binds the handler to its looper.
 */
public class ThreadedHandler extends Handler {

    /**
     * Private so that create can start the thread first. getLooper gives no looper for a thread
     * that hasn't started.
     */
    private ThreadedHandler(HandlerThread thread, Handler.Callback callback) {
        super(thread.getLooper(), callback);
    }

    public static ThreadedHandler create(String name, int priority) {
        return create(name, priority, null);
    }

    public static ThreadedHandler create(String name, int priority, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name, priority);
        // Started before the handler is built, so that getLooper returns the thread's looper.
        thread.start();
        return new ThreadedHandler(thread, callback);
    }
}
