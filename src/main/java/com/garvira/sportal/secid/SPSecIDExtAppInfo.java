package com.garvira.sportal.secid;

import java.io.Serializable;

/**
 * An app the SecID user may open with an auth code: its package name and its SecID app id.
 */
public class SPSecIDExtAppInfo implements Serializable {
    /**
     * Stored inside SPSecIDUserInfo.apps in the session file.
     */
    private static final long serialVersionUID = 1L;

    public String pkgname = "";
    public String appid = "";
}
