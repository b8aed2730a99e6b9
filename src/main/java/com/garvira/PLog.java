package com.garvira;

import com.garvira.comm.SPLog;

/**
 * Process-wide shortcut to an SPLog under the default tag, for code that keeps no logger of its
 * own.
 */
public final class PLog {
    /**
     * One logger for the process, made when PLog is first used. A null tag picks the default.
     */
    private static final SPLog LOG = SPLog.getLog(null);

    private PLog() {
    }

    public static void v(String format, Object... params) {
        LOG.v(format, params);
    }

    public static void v(Throwable ex) {
        LOG.v(ex);
    }

    public static void d(String format, Object... params) {
        LOG.d(format, params);
    }

    public static void d(Throwable ex) {
        LOG.d(ex);
    }

    public static void i(String format, Object... params) {
        LOG.i(format, params);
    }
}
