package com.valvirex.util;

/**
 * Booleans carried in int message arguments: 0 is false, anything else true.
 */
public final class Booleans {
    private Booleans() {
    }

    /**
     * Any nonzero value, negative ones included, reads as true.
     */
    public static boolean i2b(int value) {
        return value != 0;
    }

    public static int b2i(boolean value) {
        return value ? 1 : 0;
    }
}
