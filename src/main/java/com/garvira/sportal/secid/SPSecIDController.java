/*
 * Dispatches another app's request by its command key and fills a reply bundle with an error code,
 * an error text and the command's result. The user key comes from the request's user name, host
 * and port. The session box is loaded before any command runs, and it reads its file only on the
 * first call. Each command takes its errcode from SPSecID, and an unknown command gets
 * ERR_SECID_UNKOWN.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.os.Bundle;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;

import java.util.Properties;

/**
 * Answers the requests other apps send to this app's SecID service (LibSecIDSDKLite's keys):
 * a TOTP token, an auth code for an app, the authorisation of a scanned app QR code, a logout.
 * The user is the one the request names, or the active one. Runs off the main thread.
 */
public class SPSecIDController {

    public static Object request(Context context, Bundle req) {
        Bundle rsp = new Bundle();
        String cmd = SPStringUtil.opt(req.getString(LibSecIDSDKLite.KEY_REQUEST_CMD));
        SPSecIDUID uid = new SPSecIDUID(SPStringUtil.opt(req.getString(LibSecIDSDKLite.KEY_SECID_USERNAME)),
                SPStringUtil.opt(req.getString(LibSecIDSDKLite.KEY_SECID_HOST)),
                SPStringUtil.parseInt(req.getString(LibSecIDSDKLite.KEY_SECID_PORT, "443")));
        SPSecIDSessionBox.instance().load(context, SPSecID.devid(context));
        int errcode;
        if (LibSecIDSDKLite.REQUEST_CMD_GEN_TOKEN.equals(cmd)) {
            SPTOtpTokenInfo token = SPSecID.totpGenerateToken(uid);
            errcode = token.errcode;
            rsp.putString(LibSecIDSDKLite.KEY_TOTP_TOKEN, token.token);
            rsp.putInt(LibSecIDSDKLite.KEY_TOTP_EXPIRES, token.left);
        } else if (LibSecIDSDKLite.REQUEST_CMD_GET_AUTHCODE.equals(cmd)) {
            // Only a logged-in session is used. With no session, or no app whose package matches,
            // appid stays empty and is passed on that way. When several apps share the package,
            // the last one wins.
            SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
            String appid = "";
            for (int i = 0; session != null && i < session.userinfo.apps.size(); i++) {
                if (session.userinfo.apps.get(i).pkgname.equals(req.getString(LibSecIDSDKLite.KEY_SECID_APP_PKGNAME))) {
                    appid = session.userinfo.apps.get(i).appid;
                }
            }
            SPMsgRsp<String> code = SPSecID.secidRequestAuthCode(context, uid, appid, null);
            errcode = code.errcode;
            rsp.putString(LibSecIDSDKLite.KEY_SECID_AUTHCODE, SPStringUtil.opt(code.data()));
        } else if (LibSecIDSDKLite.REQUEST_CMD_AUTH_APP.equals(cmd)) {
            SPMsgRsp<SPSecIDAppInfo> app = SPSecID.secidAuthenQRCode(context, uid, req.getString(LibSecIDSDKLite.KEY_SECID_APP_QRCODE));
            errcode = app.errcode;
            if (errcode == 0) {
                Properties appUser = null;
                // App credentials go along only when an app user name is given. A missing password
                // becomes empty.
                if (!SPStringUtil.opt(req.getString(LibSecIDSDKLite.KEY_SECID_APP_UNAME)).isEmpty()) {
                    appUser = new Properties();
                    appUser.setProperty("username", req.getString(LibSecIDSDKLite.KEY_SECID_APP_UNAME));
                    appUser.setProperty("password", SPStringUtil.opt(req.getString(LibSecIDSDKLite.KEY_SECID_APP_PASSW)));
                }
                // Runs only after the QR code was accepted, and its errcode replaces the one from
                // the QR step.
                errcode = SPSecID.secidAuthenApp(context, uid, app.data(), false, appUser).errcode;
            }
        } else if ("logout".equals(cmd)) {
            GatewayRsp out = SPSecID.logout(context, uid);
            // A null logout reply counts as SECID_INVALID_USER.
            errcode = out == null ? SPSecID.SECID_INVALID_USER : out.errcode;
        } else {
            errcode = LibSecIDSDKLite.ERR_SECID_UNKOWN;
        }
        rsp.putInt(LibSecIDSDKLite.KEY_SECID_ERRCODE, errcode);
        // The text is empty on success and names the command when the command is unknown. Other
        // errors show the code in hex, so errcode 26 appears as "1a".
        rsp.putString(LibSecIDSDKLite.KEY_SECID_ERRMSG, errcode == 0 ? "" : (errcode == LibSecIDSDKLite.ERR_SECID_UNKOWN ? "不支持的请求 " + cmd : "请求失败[" + Integer.toHexString(errcode) + "]"));
        return rsp;
    }
}
