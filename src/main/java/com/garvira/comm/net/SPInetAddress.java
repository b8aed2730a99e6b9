package com.garvira.comm.net;

/**
 * An address with a port range port1..port2 (port1 the lower end).
 */
public class SPInetAddress {
    public String ip = "";
    public int port1;
    public int port2;

    /**
     * Widens this range by [from, to] when the two overlap or touch; returns false and leaves it
     * unchanged otherwise.
     */
    public boolean mergePort(int from, int to) {
        // Touching ranges merge. For example, 80-89 and 90-99 give 80-99, but 80-89 and 91-99 stay
        // apart.
        if (from > port2 + 1 || to < port1 - 1) {
            return false;
        }
        port1 = Math.min(port1, from);
        port2 = Math.max(port2, to);
        return true;
    }
}
