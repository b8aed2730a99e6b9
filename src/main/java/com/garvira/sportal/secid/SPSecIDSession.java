package com.garvira.sportal.secid;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One SecID user on this device. userinfo is the logged-in state that is kept; during a login
 * with several steps the latest reply and its token wait in the two transient fields.
 */
public class SPSecIDSession implements Serializable {
    private static final long serialVersionUID = 1L;

    public SPSecIDUserInfo userinfo;
    /**
     * Transient, so a pending login step is not written by store and does not survive a restart.
     */
    public transient SPSecIDUserInfo cahcedUserInfo;
    public transient String cachedAccessToken;

    public boolean isOnline() {
        return userinfo != null && !TextUtils.isEmpty(userinfo.access_token);
    }

    /**
     * A new userinfo ends any pending login step.
     */
    public void setUserinfo(SPSecIDUserInfo info) {
        userinfo = info;
        cahcedUserInfo = null;
        cachedAccessToken = null;
    }
}
