package com.garvira.comm.entry;

/**
 * Like SPMessageCallback, with one more value that depends on the sender.
 */
public interface SPMessageCallbackEx {
    /**
     * msgid and msgtext work as in SPMessageCallback. extra may be of any type.
     */
    void onMessageCallbackEx(int msgid, String msgtext, Object extra);
}
