package com.garvira.comm.utils;

/**
 * A Runnable that carries one value to its run().
 */
public abstract class SPRunnable<T> implements Runnable {
    /**
     * Null until set when the no-argument constructor was used.
     */
    protected T mUserObject;

    public SPRunnable() {
    }

    public SPRunnable(T userObject) {
        mUserObject = userObject;
    }

    public void setUserObject(T userObject) {
        mUserObject = userObject;
    }
}
