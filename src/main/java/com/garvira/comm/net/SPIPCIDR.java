package com.garvira.comm.net;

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
}
