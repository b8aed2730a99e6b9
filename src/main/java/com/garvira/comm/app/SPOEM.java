package com.garvira.comm.app;

import android.text.TextUtils;

/**
 * Customer (OEM) switches. The name itself is kept by SPApplication; these checks compare it
 * with the names the SDK knows.
 */
public class SPOEM {
    public static final String OEM_BANKCOMM = "bankcomm";
    public static final String OEM_SINOPEC = "sinopec";
    public static final String OEM_MPOLICY_ZJ = "mpolicyzj";
    public static final String OEM_JYGX = "jygx";

    public static String oemName() {
        return SPApplication.oemName();
    }

    /**
     * With keepCurrent set, an empty name leaves the name chosen earlier (for instance by the
     * login parameters) in place.
     */
    public static void setOEMName(String name, boolean keepCurrent) {
        // Example: ("", true) keeps the current name; ("", false) sets it to empty.
        if (!keepCurrent || !TextUtils.isEmpty(name)) {
            SPApplication.setOEMName(name);
        }
    }

    private static boolean is(String name) {
        // Case-insensitive. The constant comes first, so a null current name gives false.
        return name.equalsIgnoreCase(oemName());
    }

    public static boolean isOEM_Bankcomm() {
        return is(OEM_BANKCOMM);
    }

    public static boolean isOEM_MPolicyZJ() {
        return is(OEM_MPOLICY_ZJ);
    }

    public static boolean isOEM_jygx() {
        return is(OEM_JYGX);
    }

    /**
     * The gateway host name is resolved once and the address kept for the whole session.
     */
    public static boolean isHostResolveOnce() {
        return is(OEM_SINOPEC);
    }
}
