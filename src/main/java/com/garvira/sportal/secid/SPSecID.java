/*
 * Wraps the SecID account protocol on the client side. Each public call builds a GatewayReq with a
 * message id and token fields, sends it through GatewayBroker to the host and port stored in the
 * user's session, and packs the errcode and parsed JSON into an SPMsgRsp. Sessions come from the
 * SPSecIDSessionBox singleton, keyed by SPSecIDUID; a successful login or token refresh replaces a
 * session's userinfo, marks that user active and stores the box. Most authenticated calls check
 * whether the low 16 bits of the error equal 1028; if so, they run the blocking refreshToken and
 * resend once with the session's new tokens. TOTP generation, bind-data encryption and backup
 * encryption go to native commands through SPLibBridge.exeCmd, which write a JSON reply into a
 * fixed-size byte buffer.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.SPLog;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Has no instance state: every member is static, so the class works as a namespace for SecID calls
 * plus the cached device id.
 */
public class SPSecID {
    public static SPLog mLog = SPLog.getLogp("[ID]");

    /**
     * Error codes exposed to callers. Within this class only SECID_INVALID_USER and
     * SECID_UNRECOGOIZE_QRCODE are ever assigned to a response.
     */
    public static final int SECID_LOGIN_CODE_SMS = 252772355;
    public static final int SECID_LOGIN_CODE_MAIL = 252772356;
    public static final int SECID_LOGIN_PASS_RESET = 252772357;
    public static final int SECID_AUTH_FAILED = 252772360;
    public static final int SECID_INVALID_USER = 33555460;
    public static final int SECID_INVALID_QRCODE = 285213696;
    public static final int SECID_UNRECOGOIZE_QRCODE = 285213718;


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID login/relogin/logout
    // TOTP create token
    //
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Device id identifying this device, read from the device info on first use and cached.
     */
    private static String mDevID;
    /**
     * Caches the devid entry of SPDeviceUtil.getDeviceInfo in mDevID. The lookup repeats on every
     * call while the cached value is null or empty. After the first non-empty result the context
     * argument is ignored, so callers that pass null, such as getUserdata, depend on the id
     * already being cached.
     */
    public static String devid(Context context) {
        if (TextUtils.isEmpty(mDevID)) {
            Map<String, String> deviceInfo = SPDeviceUtil.getDeviceInfo(context);
            mDevID = deviceInfo.get("devid");
        }
        return mDevID;
    }

    /**
     * Handle returned by the asynchronous refreshToken so the caller can cancel it. broker is
     * reassigned when the first reply starts the second request, so abort always targets whichever
     * gateway request was issued last.
     */
    public static class SecIDRequest {
        private GatewayBroker broker = null;

        /**
         * Private, so handles can only be created inside SPSecID.
         */
        private SecIDRequest() {

        }

        /**
         * Does nothing while broker is null, for example when refreshToken found no online session
         * and returned a handle without sending anything.
         */
        public void abort() {
            if (broker != null) {
                broker.abort();
            }
        }
    }
    
    /**
     * Invoked by the asynchronous refreshToken with the final errcode and either the session's
     * userinfo or, when no online session exists, a placeholder built from the SPSecIDUID.
     */
    public interface SecIDUserinfoCallback {
        void onMsgRspSecIDUserinfo(SPMsgRsp<SPSecIDUserInfo> rsp);
    }

    /**
     * Asynchronous two-step refresh. It sends secid_refresh_token with the stored tokens; on
     * success it sends secid_get_userdata with the newly issued access token. It then builds fresh
     * userinfo, copies host, port, username and both new tokens into it, replaces
     * session.userinfo, marks the user active and stores the box. The callback receives the
     * errcode of whichever step ended the chain.
     */
    public static SecIDRequest refreshToken(final Context context, final SPSecIDUID iduid, final SecIDUserinfoCallback callback) {
        // Seeds SPSecIDSessionBox.mSingleUsername with the first non-empty username seen. A value
        // that is already set is never overwritten here.
        if (iduid != null) {
            if (!TextUtils.isEmpty(iduid.username)) {
                if (TextUtils.isEmpty(SPSecIDSessionBox.mSingleUsername)) {
                    SPSecIDSessionBox.mSingleUsername = iduid.username;
                }
            }
        }

        // Reloads the session box for this device id before the lookup below; it is the
        // counterpart of the store calls made after a successful refresh or login.
        SPSecIDSessionBox.instance().load(context, devid(context));
        // Final so both nested callbacks fill in the same response object across the two gateway
        // steps.
        final SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();

        final SecIDRequest secReq = new SecIDRequest();

        // The lookup can return null; null or an offline session both lead to the
        // SECID_INVALID_USER branch without any network request. The true flag is used by every
        // token-based call here, while loginServer and secidResetPassword pass false.
        final SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session != null && session.isOnline()) {
            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_refresh_token";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            req.data.put("dev_id", devid(context));

            // Uses the callback overload of GatewayBroker.request. The returned broker is stored
            // so abort() can cancel this first step.
            secReq.broker = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port, session.userinfo.host, new GatewayBroker.BrokerCallback() {
                @Override
                public void onGatewayBrokerRsp(final GatewayRsp rsp1) {
                    // Copies the refresh errcode first, so a failure here reaches the callback
                    // even though the second request is never sent.
                    rsp.errcode = rsp1.errcode;
                    if (rsp1.errcode == 0) {
                        // The new tokens are captured in final locals because the inner callback
                        // needs them later. They are written to the session only after user data
                        // also arrives.
                        final String refresh_token = rsp1.json.optString("refresh_token");
                        final String access_token = rsp1.json.optString("access_token");

                        GatewayReq req = new GatewayReq(0);
                        req.msgid = "secid_get_userdata";
                        req.data.put("access_token", access_token);
                        req.data.put("dev_id", devid(context));
                        // The device fingerprint is added only when the stored userinfo has
                        // gather_dev_feature set.
                        if (session.userinfo.gather_dev_feature) {
                            req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));
                        }

                        // Replaces the handle's broker with this second request, so from now on an
                        // abort targets the user-data fetch.
                        secReq.broker = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port, session.userinfo.host, new GatewayBroker.BrokerCallback() {
                            @Override
                            public void onGatewayBrokerRsp(GatewayRsp rsp2) {
                                rsp.errcode = rsp2.errcode;
                                if (rsp2.errcode == 0) {
                                    // Carries host, port and username over from the old session,
                                    // and both tokens from the refresh step, into the parsed
                                    // userinfo before it becomes session.userinfo.
                                    SPSecIDUserInfo userinfo1 = SPSecIDUserInfo.parse(rsp2.json, devid(context));
                                    userinfo1.host = session.userinfo.host;
                                    userinfo1.port = session.userinfo.port;
                                    userinfo1.username = session.userinfo.username;
                                    userinfo1.refresh_token = refresh_token;
                                    userinfo1.access_token = access_token;
                                    session.userinfo = userinfo1;

                                    // mark this user as the active one
                                    SPSecIDSessionBox.instance().setActive(iduid);

                                    // Runs only after both steps succeed, so on any failure the
                                    // stored session keeps its previous tokens.
                                    SPSecIDSessionBox.instance().store(context, devid(context));
                                    rsp.setData(userinfo1);
                                }

                                // setData here overwrites the value set just above with
                                // session.userinfo. On success both are the same object; on
                                // failure the caller gets the previous userinfo alongside a
                                // nonzero errcode.
                                if (callback != null) {
                                    rsp.setData(session.userinfo);
                                    callback.onMsgRspSecIDUserinfo(rsp);
                                }
                            }
                        });
                    } else {
                        // First-step failure: the callback gets the refresh errcode and the
                        // unchanged userinfo, and no second request is made.
                        if (callback != null) {
                            rsp.setData(session.userinfo);
                            callback.onMsgRspSecIDUserinfo(rsp);
                        }
                    }
                }
            });
        } else {
            // Offline or missing session: the callback runs before refreshToken returns. It gets a
            // placeholder carrying only the host, port and username from iduid, so the caller can
            // still tell which account failed.
            if (callback != null) {
                SPSecIDUserInfo userinfo = new SPSecIDUserInfo();
                userinfo.host = iduid.svr_host;
                userinfo.port = iduid.svr_port;
                userinfo.username = iduid.username;
                rsp.errcode = SECID_INVALID_USER;
                rsp.setData(userinfo);
                callback.onMsgRspSecIDUserinfo(rsp);
            }
        }

        // On the online path the handle's broker already points at the first request when it is
        // returned.
        return secReq;
    }

    /**
     * Blocking version of the same two-step refresh, built on the synchronous
     * GatewayBroker.request and getUserdata; every refresh-and-retry in this class uses it. When a
     * session is found, rsp.data is always session.userinfo, whether or not the refresh succeeded.
     * Otherwise the result is a blank SPSecIDUserInfo with SECID_INVALID_USER.
     */
    public static SPMsgRsp<SPSecIDUserInfo> refreshToken(Context context, SPSecIDUID iduid) {
        if (iduid != null) {
            if (!TextUtils.isEmpty(iduid.username)) {
                if (TextUtils.isEmpty(SPSecIDSessionBox.mSingleUsername)) {
                    SPSecIDSessionBox.mSingleUsername = iduid.username;
                }
            }
        }

        SPSecIDSessionBox.instance().load(context, devid(context));
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();

        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session != null && session.isOnline()) {
            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_refresh_token";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            req.data.put("dev_id", devid(context));

            // The synchronous overload returns the gateway reply directly; its errcode decides
            // whether user data is fetched.
            GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            rsp.errcode = rsp1.errcode;
            if (rsp1.errcode == 0) {
                // These tokens are set onto the fetched userinfo below, overriding whatever
                // SPSecIDUserInfo.parse produced, so the session ends up with the tokens from this
                // refresh reply.
                String access_token = rsp1.json.optString("access_token");
                String refresh_token = rsp1.json.optString("refresh_token");

                SPMsgRsp<SPSecIDUserInfo> userinfo1 = getUserdata(context, session.userinfo.host, session.userinfo.port, access_token, session.userinfo.gather_dev_feature);
                // The errcode becomes that of the second step, so a final zero means both calls
                // succeeded.
                rsp.errcode = userinfo1.errcode;
                if (userinfo1.errcode == 0) {
                    userinfo1.data().host = session.userinfo.host;
                    userinfo1.data().port = session.userinfo.port;
                    userinfo1.data().username = session.userinfo.username;
                    userinfo1.data().access_token = access_token;
                    userinfo1.data().refresh_token = refresh_token;
                    // The retry paths in the other methods read access_token and refresh_token
                    // back from session.userinfo after calling this, so this assignment is where
                    // they pick up the new tokens.
                    session.userinfo = userinfo1.data();

                    // mark this user as the active one
                    SPSecIDSessionBox.instance().setActive(iduid);

                    // Stored only on full success; a failure in either step leaves the stored box
                    // as it was.
                    SPSecIDSessionBox.instance().store(context, devid(context));
                }
            }
            // Set on both success and failure, so callers always get some userinfo when a session
            // exists.
            rsp.setData(session.userinfo);
        } else {
            rsp.errcode = SECID_INVALID_USER;
            rsp.setData(new SPSecIDUserInfo());
        }

        return rsp;
    }


    /**
     * Fetches account data for an access token with secid_get_userdata. It returns parsed userinfo
     * with only host and port added; the caller fills in username and tokens. The device id comes
     * from the mDevID cache (devid(null) and the raw field), so devid must already have run with a
     * real Context, as refreshToken does before it calls this.
     */
    private static SPMsgRsp<SPSecIDUserInfo> getUserdata(Context context, String host, int port, String access_token, boolean gather_dev_feature) {
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_get_userdata";
        req.data.put("access_token", access_token);
        req.data.put("dev_id", devid(null));
        if (gather_dev_feature) {
            req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));
        }

        GatewayRsp rsp1 = GatewayBroker.request(req, host, port);
        rsp.errcode = rsp1.errcode;
        if (rsp1.errcode == 0) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(rsp1.json, mDevID);
            userinfo.host = host;
            userinfo.port = port;
            rsp.setData(userinfo);
        }

        return rsp;
    }


    /**
     * SecID login; must not be called on the main thread.
     */
    public static SPMsgRsp<SPSecIDUserInfo> loginServer(Context context, String host, int port, Properties data) {
        // Fails with an unchecked exception instead of returning an error response, so callers
        // must move the call off the main thread themselves.
        if (SPSystemUtil.isRunInMainThread()) {
            throw new RuntimeException("Cann't be invoked in main thread");
        }
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_login";

        // The session key is the username from data plus the target host and port. This call site
        // dereferences the result directly, so it depends on get returning a session object for
        // this iduid when passed false.
        SPSecIDUID iduid = new SPSecIDUID(data.getProperty("username", ""), host, port);
        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, false);

        req.data.put("username", data.getProperty("username", ""));
        req.data.put("password", data.getProperty("password", ""));
        // req_code defaults to "1" when the caller omits it. Whether the login is committed is
        // decided below by the req_code the server returns, not by this one.
        req.data.put("req_code", data.getProperty("req_code", "1"));
        req.data.put("dev_id", devid(context));

        // Token fallback order: an explicit access_token in data, then the token cached on the
        // session by an earlier uncommitted login, else empty. For example, a first call whose
        // reply has a token but req_code 1 caches that token, and a follow-up call carrying
        // check_code_sms reuses it.
        String access_token = data.getProperty("access_token", "");
        if (TextUtils.isEmpty(access_token)) {
            if (TextUtils.isEmpty(session.cachedAccessToken)) {
                access_token = "";
            } else {
                access_token = session.cachedAccessToken;
            }
        }
        req.data.put("access_token", access_token);
        req.data.put("check_code_sms", data.getProperty("check_code_sms", ""));
        req.data.put("check_code_mail", data.getProperty("check_code_mail", ""));

        // Certificate fields are always sent, as empty strings when absent.
        req.data.put("auth_cert_type", data.getProperty("auth_cert_type", ""));
        req.data.put("auth_cert_base64", data.getProperty("auth_cert_base64", ""));
        req.data.put("auth_cert_pass", data.getProperty("auth_cert_pass", ""));
        req.data.put("auth_cert_sign", data.getProperty("auth_cert_sign", ""));

        // dev_id is written again here from a fresh getDeviceInfo call, replacing the value taken
        // from devid(context) above.
        Map<String, String> deviceInfo = SPDeviceUtil.getDeviceInfo(context);
        req.data.put("dev_id", deviceInfo.get("devid"));
        req.data.put("dev_os", deviceInfo.get("os"));
        req.data.put("dev_os_version", deviceInfo.get("os_version"));
        req.data.put("dev_model", deviceInfo.get("model"));
        req.data.put("virus", data.getProperty("virus", "0"));
        // Booleans go out as "1"/"0" strings, the same encoding used for refuse and allows
        // elsewhere in this class.
        req.data.put("rooted", SPDeviceUtil.isRooted() ? "1" : "0");
        req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));

        // Forwards every property whose key starts with extra_ unchanged. Other keys not read
        // above are not sent.
        Iterator iter = data.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next().toString();
            if (key.startsWith("extra_")) {
                req.data.put(key, data.getProperty(key));
            }
        }

        GatewayRsp rsp1 = GatewayBroker.request(req, host, port);
        rsp.errcode = rsp1.errcode;
        // A zero errcode without a JSON body still leaves rsp.data unset and the session
        // untouched.
        if (rsp1.errcode == 0 && rsp1.json != null) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(rsp1.json, devid(context));
            userinfo.host = host;
            userinfo.port = port;

            // If the reply carries no token, the one that was sent is kept. A returned token is
            // also cached on the session for the next login step.
            if (TextUtils.isEmpty(userinfo.access_token)) {
                userinfo.access_token = access_token;
            } else {
                session.cachedAccessToken = userinfo.access_token;
            }

            rsp.setData(userinfo);

            // cahcedUserInfo holds the latest login reply, plus the username and password from
            // data, even when the login is not yet committed. secidResetPassword prefers it over
            // session.userinfo.
            session.cahcedUserInfo = userinfo;
            session.cahcedUserInfo.username = data.getProperty("username", "");
            session.cahcedUserInfo.password = data.getProperty("password", "");
            
            // Only a server req_code of 0 commits the login: the cached info becomes the session's
            // userinfo, the user is marked active and the box is stored. Any other value leaves
            // the committed userinfo as it was and is only returned to the caller.
            if (rsp.data().req_code == 0) {
                session.setUserinfo(session.cahcedUserInfo);
                
                // mark this user as the active one
                SPSecIDSessionBox.instance().setActive(iduid);

                SPSecIDSessionBox.instance().store(context, devid(context));
            }
        }

        return rsp;
    }

    /**
     * Removes the session from the box before telling the server, so the local logout holds
     * whatever the gateway returns. The tokens are read from the session reference taken before
     * removal. It returns null when no session was found, otherwise the raw gateway reply from
     * iduid's host and port.
     */
    public static GatewayRsp logout(Context context, SPSecIDUID iduid) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        GatewayRsp rsp = null;
        if (session != null) {
            SPSecIDSessionBox.instance().remove(context, devid(context), iduid);

            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_logout";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            req.data.put("dev_id", devid(context));
            rsp = GatewayBroker.request(req, iduid.svr_host, iduid.svr_port);
        }

        return rsp;
    }

    /**
     * Builds the TOTP parameters from the session's userinfo, with the numbers as strings, and
     * passes them to the native token_generate_totp command. errcode starts at -1 and is
     * overwritten by SECID_INVALID_USER or by the native return code.
     */
    public static SPTOtpTokenInfo totpGenerateToken(SPSecIDUID iduid) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        SPTOtpTokenInfo tokenInfo = new SPTOtpTokenInfo();
        tokenInfo.errcode = -1;
        if (session == null) {
            Log.d("totpGenerateToken", "totpGenerateToken can not find session for " + iduid.username + "@" + iduid.svr_host + ":" + iduid.svr_port);
            tokenInfo.errcode = SECID_INVALID_USER;
        } else {
            JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "key", session.userinfo.otp_key);
            SPJSONUtil.put(json, "mask", session.userinfo.otp_mask);
            SPJSONUtil.put(json, "offset", String.valueOf(session.userinfo.otp_offset));
            SPJSONUtil.put(json, "step", String.valueOf(session.userinfo.otp_step));
            SPJSONUtil.put(json, "digits", String.valueOf(session.userinfo.otp_digits));
            SPJSONUtil.put(json, "algo", session.userinfo.otp_algo);
            // The reply must fit in this 1024-byte buffer; the whole buffer is decoded with the
            // platform default charset.
            byte[] out = new byte[1024];
            // The native return code becomes errcode directly, and the reply is parsed only when
            // it is 0. left falls back to otp_step when the reply omits it.
            tokenInfo.errcode = SPLibBridge.exeCmd("token_generate_totp", json.toString(), out);
            if (tokenInfo.errcode == 0) {
                JSONObject response = SPJSONUtil.parseObject(new String(out));
                tokenInfo.token = response.optString("token_totp");
                tokenInfo.left = response.optInt("left", (int)session.userinfo.otp_step);
            }
        }
        return tokenInfo;
    }

    /**
     * Same native command without a session: mask is empty, offset is 0 and digits is fixed at 6,
     * while step and algo come from the caller. Unlike totpGenerateToken, offset, step and digits
     * are put as JSON numbers rather than strings.
     */
    public static SPTOtpTokenInfo totpGenerateTokenOffline(String key, long timeOffset, long step, String algo) {
        SPTOtpTokenInfo tokenInfo = new SPTOtpTokenInfo();
        tokenInfo.errcode = -1;

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "key", key);
        SPJSONUtil.put(json, "mask", "");
        SPJSONUtil.put(json, "offset", 0);
        SPJSONUtil.put(json, "step", Long.valueOf(step));
        SPJSONUtil.put(json, "digits", 6);
        SPJSONUtil.put(json, "algo", algo);
        byte[] out = new byte[1024];
        tokenInfo.errcode = SPLibBridge.exeCmd("token_generate_totp", json.toString(), out);
        if (tokenInfo.errcode == 0) {
            JSONObject response = SPJSONUtil.parseObject(new String(out));
            tokenInfo.token = response.optString("token_totp");
            // When the reply has no left field it defaults to the step, e.g. a step of 30 gives
            // left 30.
            tokenInfo.left = response.optInt("left", (int) step);
        }
        return tokenInfo;
    }

    /**
     * Sends only the otp_uri to token_generate_totp, with no separate key, step or digits fields.
     * On success it keeps the uri and the full reply (through setResponseJSON) on the result, and
     * left defaults to 30 when missing.
     */
    public static SPTOtpTokenInfo otpAuth(String otpuri) {
        SPTOtpTokenInfo tokenInfo = new SPTOtpTokenInfo();
        tokenInfo.errcode = -1;

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "otp_uri", otpuri);
        byte[] out = new byte[1024];
        tokenInfo.errcode = SPLibBridge.exeCmd("token_generate_totp", json.toString(), out);
        if (tokenInfo.errcode == 0) {
            JSONObject response = SPJSONUtil.parseObject(new String(out));

            tokenInfo.otpuri = otpuri;
            tokenInfo.setResponseJSON(response);
            tokenInfo.token = response.optString("token_totp");
            tokenInfo.left = response.optInt("left", 30);
        }
        return tokenInfo;
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID common app function
    //
    //////////////////////////////////////////////////////////////////////////////////

    private static SPMsgRsp<SPSecIDAppInfo> secidGetAppInfo(Context context, final SPSecIDSession session, String app_code) {
        // Looks up app info for an app code with secid_get_appinfo. On a retry the same request
        // map is reused, with only the two token fields replaced.
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_get_appinfo";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("app_code", app_code);
        req.data.put("dev_id", devid(context));

        // Any errcode whose low 16 bits are 1028 triggers one refresh-and-retry below. For
        // example, 0x00010404 and 0x404 both match because 0x404 is 1028; the upper bits are
        // ignored.
        GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

        // refreshToken needs an SPSecIDUID, so one is rebuilt from the session's own username,
        // host and port.
        SPSecIDUID iduid = new SPSecIDUID(session.userinfo.username, session.userinfo.host, session.userinfo.port);

        // try refresh user token and access
        if ((rsp1.errcode & 0xFFFF) == 1028) {

            // refresh token by refresh token
            SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
            // Retries once, and only if the refresh succeeded; the new tokens are read back from
            // session.userinfo, the field refreshToken updates on success. If the refresh fails,
            // the original reply is reported.
            if (rspRefreshToken.errcode == 0) {

                // retry get app info
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        // When a retry happened, only the second attempt's errcode is reported.
        rsp.errcode = rsp1.errcode;
        if (rsp.errcode == 0) {
            rsp.setData(SPSecIDAppInfo.parse(rsp1.json));
        }

        return rsp;
    }

    /**
     * Resolves a scanned QR payload against the user's server, since recognize receives the
     * session's host and port, then fetches the app info for the recognized code and passes its
     * errcode through. A missing session gives SECID_INVALID_USER and an unrecognized payload
     * gives SECID_UNRECOGOIZE_QRCODE, neither with a network request.
     */
    public static SPMsgRsp<SPSecIDAppInfo> secidAuthenQRCode(Context context, SPSecIDUID iduid, String qrData) {

        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();
        final SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session == null) {
            Log.e("SPSecID", "session is null");
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        } else {
            SPSecIDQRCode code = SPSecIDQRCode.recognize(qrData, session.userinfo.host, session.userinfo.port);
            if (code == null) {
                Log.e("SPSecID", "recognize qrcode error");
                rsp.errcode = SPSecID.SECID_UNRECOGOIZE_QRCODE;
            } else {
                SPMsgRsp<SPSecIDAppInfo> rspGetInfo = secidGetAppInfo(context, session, code.code);
                rsp.errcode = rspGetInfo.errcode;
                if (rspGetInfo.errcode == 0) {
                    rsp.setData(rspGetInfo.data());
                }
            }
        }

        return rsp;
    }


    /**
     * Answers an app authentication request identified by info.sid and info.appid with
     * secid_auth_app; denyAuth sends refuse as "1". username and password are included only when
     * appUserData is non-null, as empty strings for missing properties. On success the reply is
     * parsed into an SPSecIDAuthResult.
     */
    public static SPMsgRsp<SPSecIDAuthResult> secidAuthenApp(Context context, SPSecIDUID iduid, SPSecIDAppInfo info, boolean denyAuth, Properties appUserData) {
        SPMsgRsp<SPSecIDAuthResult> rsp = new SPMsgRsp<SPSecIDAuthResult>();

        final SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session == null) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        } else {
            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_auth_app";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            req.data.put("sid", info.sid);
            req.data.put("app_id", info.appid);
            req.data.put("dev_id", SPSecID.devid(context));
            req.data.put("refuse", denyAuth ? "1" : "0");

            if (appUserData != null) {
                req.data.put("username", appUserData.getProperty("username", ""));
                req.data.put("password", appUserData.getProperty("password", ""));
            }

            GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

            // try refresh user token and access
            if ((rsp1.errcode & 0xFFFF) == 1028) {

                // refresh token by refresh token
                SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
                // Resends the same map, so sid, app_id, refuse and any credentials stay the same
                // while the tokens are updated.
                if (rspRefreshToken.errcode == 0) {

                    // retry the request
                    req.data.put("access_token", session.userinfo.access_token);
                    req.data.put("refresh_token", session.userinfo.refresh_token);
                    rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
                }
            }

            rsp.errcode = rsp1.errcode;
            if (rsp.errcode == 0) {
                SPSecIDAuthResult authResult = new SPSecIDAuthResult();
                authResult.parse(rsp1.json);
                rsp.setData(authResult);
            }
        }

        return rsp;
    }

    /**
     * Encrypts bind data with the session's sid_pubkey through the native secid_encrypt_authinfo
     * command and returns the bind_data field of its reply. It returns an empty string both when
     * no session exists and when the native call fails, so the two cases look the same to a
     * caller.
     */
    public static String secidEncryptBindData(SPSecIDUID iduid, String bindData) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session != null) {
            // Limits the native reply to 64 KiB, decoded with the platform default charset.
            byte[] response = new byte[64 * 1024];

            JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "pubkey", session.userinfo.sid_pubkey);
            SPJSONUtil.put(json, "bind_data", bindData);

            int errcode = SPLibBridge.exeCmd("secid_encrypt_authinfo", json.toString(), response);
            if (errcode != 0) {
                return "";
            } else {
                JSONObject responseJson = SPJSONUtil.parseObject(new String(response));

                return responseJson.optString("bind_data");
            }
        } else {
            return "";
        }
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID data backup
    //
    //////////////////////////////////////////////////////////////////////////////////
    private static SPMsgRsp<List<SPSecIDBindInfo>> secidDecryptBackup(String password, String backup_data) {
        // Decrypts a downloaded backup with the user's password through the native command and
        // parses the bind list. Success is judged only by the _errcode field of the reply JSON,
        // which defaults to Integer.MAX_VALUE when absent, so a reply without that field counts as
        // a failure.
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();

        // decrypt backup secid bind data
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "password", password);
        SPJSONUtil.put(json, "backup_data", backup_data);
        byte[] response = new byte[64 * 1024];
        SPLibBridge.exeCmd("secid_decrypt_backup", json.toString(), response);

        JSONObject responseJson = SPJSONUtil.parseObject(new String(response));
        rsp.errcode = responseJson.optInt("_errcode", Integer.MAX_VALUE);
        if (rsp.errcode == 0) {
            rsp.setData(SPSecIDBindInfo.parseBackup(responseJson.optString("backup_data")));
        } else {
            // On failure errmsg gets a fixed message and data stays unset.
            rsp.errmsg = "解密数据失败";
        }

        return rsp;
    }

    /**
     * Serializes the bind list with buildBackup, encrypts it with the password through the native
     * command, then uploads the ciphertext via secid_backup_upload with the usual single
     * refresh-and-retry. rsp.errcode is assigned only from the upload reply, and no request is
     * sent when local encryption fails.
     */
    public static SPMsgRspEmpty secidPutBackup(Context context, SPSecIDUID iduid, String password, List<SPSecIDBindInfo> bindData) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();

        final SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session == null) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        // encrypt backup secid bind data
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "password", password);
        SPJSONUtil.put(json, "backup_data", SPSecIDBindInfo.buildBackup(bindData));
        byte[] response = new byte[64 * 1024];
        SPLibBridge.exeCmd("secid_encrypt_backup", json.toString(), response);

        JSONObject responseJson = SPJSONUtil.parseObject(new String(response));
        // Same convention as secidDecryptBackup: a missing _errcode reads as Integer.MAX_VALUE,
        // which skips the upload.
        int errcode = responseJson.optInt("_errcode", Integer.MAX_VALUE);
        if (errcode == 0) {
            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_backup_upload";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            // Only the encrypted output is sent; the password itself never goes into the gateway
            // request.
            req.data.put("backup_data", responseJson.optString("backup_data"));
            req.data.put("dev_id", SPSecID.devid(context));

            GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

            // try refresh user token and access
            if ((rsp1.errcode & 0xFFFF) == 1028) {

                // refresh token by refresh token
                SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
                if (rspRefreshToken.errcode == 0) {

                    // retry the request
                    req.data.put("access_token", session.userinfo.access_token);
                    req.data.put("refresh_token", session.userinfo.refresh_token);
                    rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
                }
            }

            rsp.errcode = rsp1.errcode;
        }

        return rsp;
    }

    /**
     * Downloads the encrypted backup with secid_backup_download, refreshing and retrying once on
     * 1028. The password is used only for local decryption and is never sent to the server.
     */
    public static SPMsgRsp<List<SPSecIDBindInfo>> secidGetBackup(Context context, SPSecIDUID iduid, String password) {
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();

        final SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session == null) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_backup_download";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", SPSecID.devid(context));

        GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

        // try refresh user token and access
        if ((rsp1.errcode & 0xFFFF) == 1028) {

            // refresh token by refresh token
            SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
            if (rspRefreshToken.errcode == 0) {

                // retry the request
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = rsp1.errcode;
        if (rsp1.errcode == 0) {
            // Returns secidDecryptBackup's response in place of rsp, so on this path errcode and
            // errmsg describe decryption, not the download.
            return secidDecryptBackup(password, rsp1.json.optString("backup_data"));
        } else {
            // On download failure errmsg gets a fixed message and the gateway errcode is kept.
            rsp.errmsg = "获取备份数据失败";
        }

        return rsp;
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID reset password
    //
    //////////////////////////////////////////////////////////////////////////////////
    public static SPMsgRspEmpty secidResetPassword(Context context, SPSecIDUID iduid, String password_new, String password_old, String verify_code) {
        // Resets the password with secid_reset_password. cahcedUserInfo, set by loginServer on
        // each successful reply, takes precedence over the committed session.userinfo, so a reset
        // can use the token and req_code of a login that is not yet committed. Null passwords and
        // empty verify codes are sent as empty strings.
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();

        final SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, false);
        // Fails only when neither a cached login result nor a committed userinfo exists.
        if (session.cahcedUserInfo == null && session.userinfo == null) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_reset_password";
        SPSecIDUserInfo userinfo = null;
        if (session.cahcedUserInfo != null) {
            userinfo = session.cahcedUserInfo;
        } else {
            userinfo = session.userinfo;
        }
        req.data.put("access_token", userinfo.access_token);
        req.data.put("refresh_token", userinfo.refresh_token);
        req.data.put("req_code", String.valueOf(userinfo.req_code));
        req.data.put("password_new", password_new != null ? password_new : "");
        req.data.put("password_old", password_old != null ? password_old : "");
        req.data.put("verify_code", !TextUtils.isEmpty(verify_code) ? verify_code : "");
        req.data.put("dev_id", SPSecID.devid(context));

        // Sent to the host and port in the chosen userinfo, which loginServer fills in from its
        // own arguments.
        GatewayRsp rsp1 = GatewayBroker.request(req, userinfo.host, userinfo.port);

        // try refresh user token and access
        if ((rsp1.errcode & 0xFFFF) == 1028
                && userinfo.req_code == 0) {

            // refresh token by refresh token
            SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
            // Refresh is attempted only when the chosen userinfo has req_code 0. The retry then
            // takes tokens, host and port from session.userinfo, even if the first attempt used
            // cahcedUserInfo.
            if (rspRefreshToken.errcode == 0) {

                // retry the request
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = rsp1.errcode;

        return rsp;
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID authcode
    //
    //////////////////////////////////////////////////////////////////////////////////

    public static final String SECID_KEY_AUTH_CODE = "secid_auth_code";

    /**
     * Requests an auth code for app_id via secid_request_auth_code, forwarding extra_-prefixed
     * params the same way loginServer does; params may be null. On success data is the auth_code
     * string, and SECID_KEY_AUTH_CODE is the Bundle key startApp uses for such a code.
     */
    public static SPMsgRsp<String> secidRequestAuthCode(Context context, SPSecIDUID iduid, String app_id, Properties params) {
        SPMsgRsp<String> rsp = new SPMsgRsp<String>();

        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session == null) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
        } else {
            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_request_auth_code";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            req.data.put("app_id", app_id);
            req.data.put("dev_id", SPSecID.devid(context));

            if (params != null) {
                Iterator iter = params.keySet().iterator();
                String key;
                while (iter.hasNext()) {
                    key = iter.next().toString();
                    if (key.startsWith("extra_")) {
                        req.data.put(key, params.getProperty(key));
                    }
                }
            }

            GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

            // try refresh user token and access
            if ((rsp1.errcode & 0xFFFF) == 1028) {

                // refresh token by refresh token
                SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
                if (rspRefreshToken.errcode == 0) {

                    // retry the request
                    req.data.put("access_token", session.userinfo.access_token);
                    req.data.put("refresh_token", session.userinfo.refresh_token);
                    rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
                }
            }

            rsp.errcode = rsp1.errcode;
            if (rsp.errcode == 0) {
                rsp.setData(rsp1.json.optString("auth_code"));
            }
        }
        return rsp;
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID push
    //
    //////////////////////////////////////////////////////////////////////////////////
    public static SPMsgRspEmpty secidPushAllows(Context context, SPSecIDUID iduid, String push_id, boolean allows) {
        // Answers the push identified by push_id with secid_push_respond, sending allows as "1" or
        // "0". Only the errcode is returned, after the usual single refresh-and-retry on 1028.
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();

        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        if (session == null) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_push_respond";

        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", SPSecID.devid(context));

        req.data.put("push_id", push_id);
        req.data.put("allows", allows ? "1" : "0");


        GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

        // try refresh user token and access
        if ((rsp1.errcode & 0xFFFF) == 1028) {

            // refresh token by refresh token
            SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
            if (rspRefreshToken.errcode == 0) {

                // retry the request
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = rsp1.errcode;

        return rsp;
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID device management
    //
    //////////////////////////////////////////////////////////////////////////////////
    public static SPMsgRspEmpty secidUnbindDevID(Context context, SPSecIDUID iduid, String devid) {
        // Unbinds another device from the account: dev_id is this device and dev_id_target is the
        // one to remove. The target passes through SPStringUtil.opt before the length check. An
        // empty target gets SECID_INVALID_USER without contacting the server, the same code as a
        // missing session.
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();

        SPSecIDSession session = SPSecIDSessionBox.instance().get(iduid, true);
        devid = SPStringUtil.opt(devid);
        if (session == null || devid.length() < 1) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_unbind_device";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", SPSecID.devid(context));
        req.data.put("dev_id_target", devid);

        GatewayRsp rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);

        // try refresh user token and access
        if ((rsp1.errcode & 0xFFFF) == 1028) {

            // refresh token by refresh token
            SPMsgRsp<SPSecIDUserInfo> rspRefreshToken = refreshToken(context, iduid);
            if (rspRefreshToken.errcode == 0) {

                // retry the request
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                rsp1 = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = rsp1.errcode;

        return rsp;
    }


    //////////////////////////////////////////////////////////////////////////////////
    //
    // SecID start loading application
    //
    //////////////////////////////////////////////////////////////////////////////////
    public static void startApp(Context context, String appid, String authCode) {
        // Launches appid through SPIntentUtil.loadApp with authCode in a Bundle under
        // SECID_KEY_AUTH_CODE.
        Bundle bundle = new Bundle();
        bundle.putString(SECID_KEY_AUTH_CODE, authCode);
        SPIntentUtil.loadApp(context, appid, null, bundle);
    }
}
