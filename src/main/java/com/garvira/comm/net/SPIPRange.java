/*
 * Holds an inclusive IPv4 range as two longs, so addresses above 2^31 stay positive; toString
 * prints the dotted start and end joined by a hyphen.
 */
package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.io.Serializable;

/**
 * An inclusive IPv4 address range, addresses as unsigned 32-bit values.
 */
public class SPIPRange implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing here keeps start <= end; SPIPPool.pushIPRange orders and masks the ends before
     * creating one.
     */
    public long start;
    public long end;

    public SPIPRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return SPIPUtil.longToIP(start) + "-" + SPIPUtil.longToIP(end);
    }
}
