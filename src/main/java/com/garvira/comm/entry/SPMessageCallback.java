package com.garvira.comm.entry;

/**
 * Result of an asynchronous request: 0 and the result text, or an error code and its message.
 */
public interface SPMessageCallback {
    /**
     * A non-zero msgid is an error code, and msgtext is then its message.
     */
    void onMessageCallback(int msgid, String msgtext);
}
