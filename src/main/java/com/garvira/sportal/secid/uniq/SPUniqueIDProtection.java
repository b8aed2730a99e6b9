package com.garvira.sportal.secid.uniq;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Checks that the device's user is present before an identity is used: protect() opens
 * SPUniqueIDPassActvity (flags: 1 gesture, 2 face) and the screen reports back here.
 * Result flag: the check that ran (1 gesture, 2 face). Result code: 2 passed, 3 failed or
 * nothing to check, 4 cancelled or unavailable.
 */
public class SPUniqueIDProtection {
    public interface Callback {
        void onProtectResult(int resultFlag, int resultCode);
    }

    /**
     * Ids start at the clock, so an id from an earlier process run finds no callback.
     */
    private static final AtomicLong mNextID = new AtomicLong(System.currentTimeMillis());
    /**
     * Guarded by itself, since requests and results may come on different threads.
     */
    private static final Map<Long, Callback> mPending = new HashMap<Long, Callback>();

    public static void protect(Context context, int flags, Callback callback) {
        long id = mNextID.incrementAndGet();
        synchronized (mPending) {
            mPending.put(id, callback);
        }
        // NEW_TASK lets a non-activity context start the screen.
        context.startActivity(new Intent(context, SPUniqueIDPassActvity.class)
                .putExtra(SPUniqueIDPassActvity.KEY_AUTHREQ_ID, id)
                .putExtra(SPUniqueIDPassActvity.KEY_AUTHREQ_FLAGS, flags)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void onProtectResult(long reqId, int resultFlag, int resultCode) {
        Callback callback;
        synchronized (mPending) {
            // Removed on the first result, so each callback runs at most once. An unknown or
            // repeated id is ignored, and the callback runs outside the lock.
            callback = mPending.remove(reqId);
        }
        if (callback != null) {
            callback.onProtectResult(resultFlag, resultCode);
        }
    }
}
