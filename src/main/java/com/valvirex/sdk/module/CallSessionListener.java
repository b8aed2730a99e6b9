/*
 * Callback that CallModule invokes on an IO-scheduler thread with the latest call sessions.
 */
package com.valvirex.sdk.module;

import android.util.SparseArray;

import com.valvirex.module.call.data.CallSession;

public interface CallSessionListener {

    void handleCallSessionChanged(SparseArray<CallSession> callSessions);
}
