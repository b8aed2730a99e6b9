package com.garvira.comm.net;

/**
 * A route as dotted network address and dotted mask.
 */
public class SPIPRouteItem {
    /**
     * Both strings start empty rather than null for the no-argument constructor.
     */
    public String network = "";
    public String mask = "";

    public SPIPRouteItem() {
    }

    public SPIPRouteItem(String network, String mask) {
        this.network = network;
        this.mask = mask;
    }
}
