/*
 * Wraps one private ReentrantLock, created per instance and never exposed.
 */
package com.valvirex.sdk.module.lock;

import java.util.concurrent.locks.ReentrantLock;

public class LockHolder {

    private final ReentrantLock lock = new ReentrantLock();

}
