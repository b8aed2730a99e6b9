/*
 * Receives the result of a fingerprint check: success, or failure with a message.
 */
package com.garvira.comm.utils;

public interface SPFingerprintCallback {
    void onFPAuthSucceeded();
    void onFPAuthFailed(CharSequence errString);
}
