package com.valvirex.module.call.model;

/**
 * The engine replaced the call at oldCallIndex by the one at callIndex.
 */
public class CallReplaceEvent {
    /**
     * Both are plain public ints and read 0 until set.
     */
    public int oldCallIndex;
    public int callIndex;
}
