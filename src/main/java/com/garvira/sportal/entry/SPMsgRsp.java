package com.garvira.sportal.entry;

/**
 * A reply with an error code, its message and, on success, a typed result.
 */
public class SPMsgRsp<T> {
    public int errcode;
    public String errmsg = "";
    private T mData;

    public void setData(T data) {
        mData = data;
    }

    /**
     * Null until setData, and it is also null on error replies.
     */
    public T data() {
        return mData;
    }
}
