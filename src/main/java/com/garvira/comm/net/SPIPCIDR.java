package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

/**
 * An IPv4 network as address and prefix length, e.g. 10.0.0.0/8.
 */
public class SPIPCIDR {
    public long address;
    public int prefix;

    public SPIPCIDR(long address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return SPIPUtil.longToIP(address) + "/" + prefix;
    }
}
