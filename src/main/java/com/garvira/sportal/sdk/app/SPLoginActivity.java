package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;
import com.garvira.sportal.service.PortalSession;

/**
 * The login screen: it connects to the session's gateway and shows the auth page
 * (SPLoginPageAuth: password, 360ID QR code or token) for each step the gateway asks for.
 * A finished login goes back to the caller with the credentials.
 */
public class SPLoginActivity extends SPLoginBaseActivity implements SPAuthModel.OnAuthModelCallback {
    private SPAuthModel mAuthModel;
    private SPLoginPageHolder mPage;

    public static void initSecurePortal(Context context) {
        SPLibBridge.initLibrary(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSecurePortal(this);
        mAuthModel = new SPAuthModel(this, this, true);
        mPage = new SPLoginPageAuth();
        setContentView(mPage.inflate(this, mAuthModel));
        mAuthModel.vpnConnect(PortalSession.vpnHost(), PortalSession.vpnPort());
    }

    @Override
    protected void onDestroy() {
        mAuthModel.vpnAbort();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mPage.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAuthModelBusy(SPAuthModel m, boolean busy, String tip) {
        mPage.setBusy(busy);
    }

    @Override
    public void onAuthModelError(SPAuthModel m, int errcode, String errmsg) {
        SPAuthViewKit.showMsgBox(this, "提示", TextUtils.isEmpty(errmsg) ? GatewayErrorText.getErrMsg(errcode) : errmsg);
    }

    @Override
    public void onAuthModelStageChanged(SPAuthModel m, int stage) {
        if (stage == SPAuthModel.STAGE_AUTH_UNAME || stage == SPAuthModel.STAGE_AUTH_VCODE) {
            mPage.setPageActived(true);
        } else if (stage == SPAuthModel.STAGE_AUTH_OVER) {
            m.saveTracks();
            Bundle credentials = new Bundle();
            credentials.putString("vpn_username", m.userinfo.username);
            credentials.putString("vpn_password", m.userinfo.password);
            if (m.userdata.pkg_appinfo != null) {
                updateAppSelf(m.userdata, credentials, null);
            } else {
                commitLogin(m.userdata, credentials, null);
            }
        }
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel m, SPAuthServerInfo auth) {
        mPage.onAuthModelAuthChanged(m, auth);
    }
}
