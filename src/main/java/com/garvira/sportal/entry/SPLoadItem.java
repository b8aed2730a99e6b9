package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * One gateway line of a load-balanced cluster and its current load.
 */
public class SPLoadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String host = "";
    public int port;
    /**
     * Only compared between lines of the same cluster.
     */
    public int load;
}
