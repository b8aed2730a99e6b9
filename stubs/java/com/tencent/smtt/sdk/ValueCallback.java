/*
 * Stand-in for the TBS SDK's ValueCallback (com.tencent.tbs:tbssdk): receives a value once.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
