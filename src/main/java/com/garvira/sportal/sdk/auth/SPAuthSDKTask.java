/*
 * Drives a VPN login for the SDK client. vpnAuth stores the caller's Properties and asks the model
 * to connect. The model then reports stages through onAuthModelStageChanged, which submits the
 * first credentials, starts a second verification step or reports success. vpnVerifyCode continues
 * that second step, either by asking the gateway to send a code or by submitting one. mState
 * records which step was reached, and results and errors reach the caller as message ids posted to
 * the main thread.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.util.Locale;
import java.util.Properties;

public class SPAuthSDKTask implements GatewayBroker.BrokerCallback, SPAuthModel.OnAuthModelCallback {
    /**
     * Values held in mState; vpnVerifyCode compares it with STATE_AUTHEN_ONE and STATE_SENT_CODE
     * to decide what a call means.
     */
    private static final int STATE_ERROR = 10;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_FINISHED = 4;
    private static final int STATE_AUTHEN_ONE = 2;
    private static final int STATE_SENT_CODE = 3;

    private Context mContext;
    private SPVPNClient.OnVPNLoginCallback mCallback;
    private SPAuthModel mModel;
    /**
     * Gateway request in flight for a code send; cleared on response or abort and read by
     * isPending.
     */
    private GatewayBroker mPendingTask;
    private int mState;

    private Properties mParams;

    public SPAuthSDKTask(Context context, SPVPNClient.OnVPNLoginCallback callback)
    {
        // Only the application context is kept; with a null context, mContext stays null and that
        // null goes to the model.
        if (context != null) mContext = context.getApplicationContext();
        setCallback(callback);
        mPendingTask = null;
        mModel = new SPAuthModel(mContext, this, false);
        mState = 0;
    }
    /**
     * A null callback keeps the previous one, so this cannot detach a listener.
     */
    public void setCallback(SPVPNClient.OnVPNLoginCallback callback) {
        if (callback != null) {
            mCallback = callback;
        }
    }
    @Override
    public void onGatewayBrokerRsp(GatewayRsp msg) {
        // Any response clears the pending request, but only a nonzero errcode is reported; success
        // sends nothing from here.
        mPendingTask = null;
        if (msg.errcode != 0) {
            fireErrorMessage(msg.errcode, msg.errmsg);
        }
    }
    public boolean isPending() {
        return mPendingTask != null || mModel.hasPendingTask();
    }
    public void abort() {
        if (mPendingTask != null) {
            mPendingTask.abort();
            mPendingTask = null;
        }
        mModel.vpnAbort();
    }
    /**
     * Resets mState and keeps params for the stage 1 branch, which reads them; the connection
     * result arrives later through onAuthModelStageChanged.
     */
    public void vpnAuth(String server, int port, Properties params) {
        mState = 0;
        mParams = params;
        mModel.vpnConnect(server, port);
    }
    public void vpnVerifyCode(String username, String target, String code) {
        username = SPStringUtil.opt(username);
        target = SPStringUtil.opt(target);
        code = SPStringUtil.opt(code);
        // For sub_type 16 the code is submitted at once, whatever mState is, falling back to the
        // model's stored username when none is given.
        if (mModel.currentAuthServer().sub_type == 16) {
            if (username.length() <= 0) username = mModel.getUsername();
            mModel.vpnAuth(username, "", code, null);
            return;
        } else if (target.length() > 0 && mState == STATE_AUTHEN_ONE) {
            GatewayReq msg = new GatewayReq("sac_code_send");
            if (mModel.currentAuthServer().sub_type == 9) {
                msg.data.put("code_type", "sms");
            } else if (mModel.currentAuthServer().sub_type == 14) {
                msg.data.put("code_type", "email");
            } else return;
            // Stored on the server info so later stages see the chosen target.
            mModel.currentAuthServer().vcode_target = target;
            msg.data.put("code_target", target);
            mPendingTask = mModel.vpnRequest(msg, this);
            mState = STATE_SENT_CODE;
            // Reports message 33 for sub_type 9 and 34 otherwise, with the target as the text.
            fireLoginMessage(mModel.currentAuthServer().sub_type == 9 ? 33 : 34, target, 10);
            return;
        } else if (code.length() > 0 && mState == STATE_SENT_CODE) {
            mModel.vpnAuth(mModel.getUsername(), "", code, null);
            return;
        }
        // Any other case, such as a code given in STATE_AUTHEN_ONE with no target, reports message
        // 256 with a fixed session error text.
        fireLoginMessage(256, "[02000404]无效的认证会话", 10);
    }

    /**
     * Posts to the main thread after delayMillis; exceptions from the callback are caught so they
     * do not reach the main thread.
     */
    private void fireLoginMessage(final int msgid, final String msgtext, final long delayMillis) {
        if (mCallback != null) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onVPNLoginMessage(msgid, msgtext);
                    } catch (Exception e) {
                    }
                }
            }, delayMillis);
        }
    }
    /**
     * Message 256 carries error text. With no errmsg, the text comes from GatewayErrorText for the
     * code. Otherwise, when withErrorCode is set, the code is prefixed as eight uppercase hex
     * digits; for example, 0x0F0000E0 gives [0F0000E0] followed by errmsg.
     */
    private void fireErrorMessage(int errcode, String errmsg) {
        if (TextUtils.isEmpty(errmsg)) {
            fireLoginMessage(256, GatewayErrorText.getErrMsg(errcode), 10);
        } else if (GatewayErrorText.withErrorCode) {
            fireLoginMessage(256, String.format(Locale.getDefault(), "[%08X]%s", errcode, errmsg), 10);
        } else {
            fireLoginMessage(256, errmsg, 10);
        }
    }

    @Override
    public void onAuthModelError(SPAuthModel model, int errcode, String errmsg) {
        // STATE_ERROR makes the later code branches of vpnVerifyCode no longer match.
        mState = STATE_ERROR;
        fireErrorMessage(errcode, errmsg);
    }
    @Override
    public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo server) {
    }
    @Override
    public void onAuthModelStageChanged(final SPAuthModel model, final int status) {
        if (status == 1) {
            SPAuthServerInfo s = mModel.currentAuthServer();
            // TF card initialisation must not run on the main thread
            if ((s.sub_type == 5) && mModel.portalInfo.smxCertEnable && SPSystemUtil.isRunInMainThread()) {
                // Re-runs this method on a new thread, where the main-thread check is false, so
                // the second pass falls through to the credential submission.
                new Thread() {
                    @Override
                    public void run() {
                        onAuthModelStageChanged(model, status);
                    }
                }.start();
                return;
            } else {
                mState = STATE_CONNECTED;
            }
            // mParams must be non-null here; it is read for auth_server, auth_username,
            // auth_password and sdcard_pin.
            mModel.setAuthServer(mParams.getProperty("auth_server"));
            String user = mParams.getProperty("auth_username");
            String pwd = mParams.getProperty("auth_password");
            String icid = mParams.getProperty("sdcard_pin");
            // For that OEM, an empty PIN is replaced by a fixed value.
            if (SPOEM.isOEM_MPolicyZJ() && TextUtils.isEmpty(icid)) {
                icid = "1111111";
            }

            SPLiteBundle extra = new SPLiteBundle();
            // Each key starting with extra_ is copied with its prefix kept and its value trimmed.
            for (Object o : mParams.keySet()) {
                String key = o.toString();
                if (key.startsWith("extra_")) {
                    extra.put(key, mParams.getProperty(key, "").trim());
                }
            }
            if ((s.sub_type == 5) && mModel.portalInfo.smxCertEnable) {
                // In this mode the PIN becomes the password and also initialises setSSLSMX; if
                // that fails, an error is reported but vpnAuth below still runs.
                pwd = icid; user = ""; icid = "";
                GatewayRsp r = SPLibBridge.setSSLSMX(mModel.portalInfo.smxAlgCipher, mModel.portalInfo.smxContainer,
                        mModel.portalInfo.smxApp, pwd);
                if (r.errcode != 0) {
                    onAuthModelError(null, 0x0F0000F1, "初始化国密TF卡失败");
                }
            } else if (s.sub_type != 19) {
                icid = "";
            }
            mModel.vpnAuth(user, pwd, icid, extra);
        } else if (status == 2) {
            // Stage 2 means a second verification step is needed.
            mState = STATE_AUTHEN_ONE;
            SPAuthServerInfo s = mModel.currentAuthServer();
            if (s.sub_type == 16) {
                fireLoginMessage(36, "", 10);
            } else if (s.sub_type == 12 || s.sub_type == 20) {
                fireLoginMessage(35, "", 10);
            } else {
                // With a known target, a code send is requested now and the state moves to
                // STATE_SENT_CODE. Otherwise message 17 or 18 asks for a target and the state
                // stays STATE_AUTHEN_ONE, so the target branch of vpnVerifyCode applies. For
                // example, sub_type 9 with a target sends sms and reports 33.
                String target = SPStringUtil.opt(s.vcode_target);
                int msgid = 0;
                String codeType = "";
                if (s.sub_type == 9) {
                    msgid = TextUtils.isEmpty(s.vcode_target) ? 17 : 33;
                    codeType = "sms";
                } else if (s.sub_type == 14) {
                    msgid = TextUtils.isEmpty(s.vcode_target) ? 18 : 34;
                    codeType = "email";
                } else {
                    onAuthModelError(null, 0x0F0000E0, "不支持的多步认证");
                    return;
                }
                if (!TextUtils.isEmpty(s.vcode_target)) {
                    GatewayReq msg = new GatewayReq("sac_code_send");
                    msg.data.put("code_target", s.vcode_target);
                    msg.data.put("code_type", codeType);
                    mPendingTask = mModel.vpnRequest(msg, this);
                    mState = STATE_SENT_CODE;
                }
                fireLoginMessage(msgid, target, 10);
            }
        } else if (status == 10) {
            // Success is reported as message 0 with empty text after 200 ms, not 10.
            mState = STATE_FINISHED;
            fireLoginMessage(0, "", 200);
        }
    }

    @Override
    public void onAuthModelBusy(SPAuthModel model, boolean busy, String text) {

    }
}
