package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * One hosts-file line: an internal address and a name for it.
 */
public class IPHost implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ip;
    public String host;

    public IPHost(String ip, String host) {
        this.ip = ip;
        this.host = host;
    }

    @Override
    public String toString() {
        // The order of a hosts-file line: the address first, then the name.
        return ip + " " + host;
    }
}
