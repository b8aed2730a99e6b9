/*
 * Drives the login page that authenticates against the selected auth server by username and
 * password, a certificate file, a token from LibSecIDSDKLite, or a QR-code quick login. Clicks are
 * routed through onClick. Server changes reach onAuthModelAuthChanged, which resets every control
 * and then reshapes the form for the server's sub_type and QR setting. The QR flow runs qrcodeGet,
 * then authorizeApp in another activity, then onActivityResult, then repeated qrcodeCheck calls,
 * and each gateway reply arrives in onGatewayBrokerRsp. The fields qrcode, qrtime and mQRCodeTask
 * carry that flow's state, and setPageActived(false) clears it so polling stops.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopupChoice;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

import java.io.File;

public class SPLoginPageAuth extends SPLoginPageHolder implements GatewayBroker.BrokerCallback {
    private View mBackBtn;
    private TextView mAuthsvrText;
    private TextView mCertfileText;
    private TextView mModeText;
    private TextView mSecTokenBtn;
    private View mUnameMoreView;
    private View mAuthsvrMoreView;
    private View mAuthsvrPane;
    private View mSecidBtn;
    private ImageView mPasswmaskImage;
    private ImageView mModeImage;
    private CheckBox mRememberCKBox;
    private EditText mUnameText;
    private EditText mPasswText;
    private ViewFlipper mModeFlipper;
    // quick-login QR code state
    private SPAuthQRCodeInfo qrcode = null;
    /**
     * Start of the current one-minute QR polling window in milliseconds; 0 means no window is
     * open, which makes qrcodeCheck do nothing.
     */
    private long qrtime = 0;
    /**
     * Pending gateway request, kept so setPageActived(false) can abort it; it is cleared when a
     * reply arrives.
     */
    private GatewayBroker mQRCodeTask = null;

    @Override
    protected void onInflatedView() {
        mModeFlipper = findSubView("sportal_login_flipper_mode");
        mAuthsvrPane = findSubView("sportal_login_pane_authsvr");
        mAuthsvrText = findSubView("sportal_login_txt_authsvr");
        mAuthsvrMoreView = findSubView("sportal_login_ic_authsvr_more");
        mCertfileText = findSubView("sportal_login_txt_certfile");
        mUnameMoreView = findSubView("sportal_login_ic_uname_more");
        mUnameText = findSubView("sportal_login_edit_username");
        mPasswText = findSubView("sportal_login_edit_password");
        mPasswmaskImage = findSubView("sportal_login_img_passmask");
        mSecTokenBtn = findSubView("sportal_login_btn_secid");
        mRememberCKBox = findSubView("sportal_login_chk_autologin");
        mSubmitBtn = findSubView("sportal_login_btn_login");
        mSecidBtn = findSubView("sportal_login_img_mode_qrcode");
        mModeText = findSubView("sportal_login_txt_mode");
        mModeImage = findSubView("sportal_login_img_mode_ic");
        mBackBtn = findSubView("sportal_login_img_back");
        // The base class writes returned tokens into mSecIDTokenText, so aliasing it to the
        // password field puts tokens there; mSecIDUnameText stays null, so the base class never
        // fills a username on this page.
        mSecIDTokenText = mPasswText;
        SPViewUtil.disableAutoKB(mActivity, mUnameText);
        mBackBtn.setVisibility(View.INVISIBLE);
        mAuthsvrText.setOnClickListener(this);
        mCertfileText.setOnClickListener(this);
        mPasswmaskImage.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mSecidBtn.setOnClickListener(this);
        mModeText.setOnClickListener(this);
        mModeImage.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSecTokenBtn.setOnClickListener(this);
        // The mode switch starts hidden; onAuthModelAuthChanged shows it only in the password
        // branch and only when sub_qrcode > 0.
        mModeImage.setVisibility(View.INVISIBLE);
        mModeText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setBusy(boolean actived) {
        super.setBusy(actived);
        mSubmitBtn.setEnabled(!actived);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result here ends the authorizeApp step of the QR flow. setPageActived(false) aborts
        // any pending request and zeroes qrtime, and only afterwards is qrtime set to now, which
        // opens a fresh one-minute polling window.
        if (requestCode == 36023) {
            setPageActived(false);
            qrtime = System.currentTimeMillis();

            int errcode = 0;
            // data may be null, and calling getIntExtra on null throws; the catch leaves errcode
            // at 0, so polling still starts.
            try {
                errcode = data.getIntExtra("secid_errcode", 0);
            } catch (Exception exp) {
            }
            if (errcode == 0) {
                qrcodeCheck();
            }
            return true;
        } else {
            return super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            mAuthModel.remember = mRememberCKBox.isChecked();
            String uname;
            // sub_type 5 sends the certificate file path from mCertfileText as the username
            // instead of the typed name.
            if (mAuthModel.currentAuthServer().sub_type == 5) {
                File file = new File(mCertfileText.getText().toString());
                // A missing file, or one of 10 KB or more such as 12,000 bytes, is rejected. The
                // SD-card PIN route is offered instead only when an external SD card path exists
                // and smxCertEnable is set, and that route then authenticates with empty
                // credentials.
                if (!file.exists() || file.length() >= 10 * 1024) {
                    if (SPFileUtil.getExtSdCardPath(mActivity) == null || !mAuthModel.portalInfo.smxCertEnable) {
                        SPAuthViewKit.showMsgBox(mActivity, "提示", "请选择正确的证书文件");
                    } else {
                        SPAuthViewKit.verifySdcardPin(mActivity, "", mAuthModel.portalInfo.smxAlgCipher, mAuthModel.portalInfo.smxContainer, mAuthModel.portalInfo.smxApp, new SPRunnable<String>() {
                            @Override
                            public void run() {
                                mAuthModel.vpnAuth("", "", null, null);
                            }
                        });
                    }
                    return;
                }
                uname = file.getAbsolutePath();
            } else if (TextUtils.isEmpty(mUnameText.getText().toString())) {
                SPAuthViewKit.showMsgBox(mActivity, "提示", "请输入正确的用户名");
                return;
            } else {
                uname = mUnameText.getText().toString();
            }

            mAuthModel.vpnAuth(uname, mPasswText.getText().toString(), null, null);
        } else if (v == mAuthsvrText) {
            // With a single server there is nothing to choose, so the click is ignored. The popup
            // preselects the entry whose name matches the shown text and falls back to index 0.
            if (mAuthModel.portalInfo.authList.size() > 1) {
                String[] ss = new String[mAuthModel.portalInfo.authList.size()];
                int sel = 0;
                for (int i = 0; i < mAuthModel.portalInfo.authList.size(); ++i) {
                    ss[i] = mAuthModel.portalInfo.authList.get(i).name;
                    if (ss[i].equals(mAuthsvrText.getText())) {
                        sel = i;
                    }
                }
                SPPopupChoice.singleChoice(mActivity, "指定认证服务器", ss, sel, new SPPopupChoice.SPChoiceCallback() {
                    @Override
                    public void OnPopupChoicedIndex(int text, CharSequence extra) {
                        mAuthModel.setAuthServer(text);
                    }
                });
            }

        } else if (v == mSecidBtn) {
            qrcodeGet();
        } else if (v == mModeText || v == mModeImage) {
            // Toggles the view: child 0, the password form, flips to the QR view, and the QR view
            // flips back.
            onAuthViewFliped(mModeFlipper.getDisplayedChild() == 0 ? true : false);
        } else if (v == mBackBtn) {
            mAuthModel.goBack();
        } else if (v == mPasswmaskImage) {
            // The image is selected while the password is shown, so passing its state masks a
            // visible password and unmasks a masked one.
            setPasswordMask(mPasswmaskImage.isSelected());
        } else if (v == mCertfileText) {
            SPPopupChoice.choiceFile(mActivity, new String[]{".pfx", ".p12", ".pem"}, new SPPopupChoice.SPChoiceCallback() {
                @Override
                public void OnPopupChoicedIndex(int text, CharSequence extra) {
                    mCertfileText.setText(extra);
                }
            });
        } else if (v == mSecTokenBtn) {
            LibSecIDSDKLite.generateToken(mActivity, "", 443, "", true);
        }
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel mode, SPAuthServerInfo info) {
        // Every control is reset to its default first, so the branches below change only what
        // differs and nothing carries over from the previous server.
        mAuthsvrText.setText(info.name);
        mUnameText.setVisibility(View.VISIBLE);
        mUnameMoreView.setVisibility(View.INVISIBLE);
        mCertfileText.setVisibility(View.INVISIBLE);
        mModeImage.setVisibility(View.INVISIBLE);
        mModeText.setVisibility(View.INVISIBLE);
        mSecTokenBtn.setVisibility(View.GONE);
        mPasswmaskImage.setSelected(true);
        mPasswmaskImage.setVisibility(View.VISIBLE);
        // sub_qrcode 0 forces the password view, 2 or more forces the QR view, and 1 keeps the
        // last choice held in qrcode_state.
        onAuthViewFliped(info.sub_qrcode > 0 && (info.sub_qrcode > 1 || mAuthModel.qrcode_state));

        boolean recheckPassword = false;
        if (info.sub_type == 5) {
            recheckPassword = true;
            mUnameText.setVisibility(View.INVISIBLE);
            mUnameMoreView.setVisibility(View.VISIBLE);
            mCertfileText.setVisibility(View.VISIBLE);
            mCertfileText.setText(mAuthModel.getUsername());
            mCertfileText.setHint("请单击选择证书文件");
            mPasswText.setHint("请输入证书密码");
        } else if (info.sub_type == 16) {
            // With sub_token 1 or 2 the typed text is combined with the token, which matches the
            // base class appending tokens instead of replacing them when sub_token > 0.
            if (info.sub_token == 1) {
                mPasswText.setHint("请输入密码+360ID动态口令");
            } else if (info.sub_token == 2) {
                mPasswText.setHint("请输入前缀+360ID动态口令");
            } else {
                mPasswText.setHint("请输入360ID动态口令");
            }
            mSecTokenBtn.setVisibility(View.VISIBLE);
            mPasswmaskImage.setVisibility(View.INVISIBLE);

            // Posting the click 50 ms later on the main thread calls generateToken as soon as this
            // server is shown.
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onClick(mSecTokenBtn);
                }
            }, 50);
        } else {
            mUnameText.setText(mAuthModel.getUsername());
            recheckPassword = true;
            mModeImage.setVisibility(info.sub_qrcode > 0 ? View.VISIBLE : View.INVISIBLE);
            mModeText.setVisibility(info.sub_qrcode > 0 ? View.VISIBLE : View.INVISIBLE);
            mPasswText.setHint("请输入登录密码");
        }

        // Certificate and password servers get a masked password, while the token branch shows it
        // as plain text.
        setPasswordMask(recheckPassword);
        mPasswText.setText(mAuthModel.getPassword());
    }

    /**
     * masked true sets a password input type and deselects the image; false shows plain text and
     * selects the image.
     */
    private void setPasswordMask(boolean masked) {
        mPasswmaskImage.setSelected(!masked);
        int inputtype;
        if (masked) {
            inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else {
            inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        mPasswText.setInputType(inputtype);
        // Puts the cursor back at the end of the text after the input type change.
        mPasswText.setSelection(mPasswText.getText().length());
    }

    private void onAuthViewFliped(boolean qrc) {
        // qrcode_state is stored in the model so the choice survives a later server change when
        // sub_qrcode is 1.
        mAuthModel.qrcode_state = qrc;
        mModeFlipper.setDisplayedChild(qrc ? 1 : 0);
        mModeImage.setSelected(!qrc);
        mModeText.setText(qrc ? "用户名密码登录" : "360ID快速登录");
    }

    @Override
    public void setPageActived(boolean actived) {
        if (actived) {
            SPAuthServerInfo info = mAuthModel.currentAuthServer();
            mAuthsvrText.setText(info.name);
            // The arrow appears only when there is more than one server to pick.
            mAuthsvrMoreView.setVisibility(mAuthModel.portalInfo.authList.size() > 1 ? View.VISIBLE : View.GONE);
            // showAuthen 2 always hides the server pane, and showAuthen 0 hides it only when a
            // single server exists.
            if (mAuthModel.portalInfo.showAuthen == 2 || (mAuthModel.portalInfo.showAuthen == 0 && mAuthModel.portalInfo.authList.size() == 1)) {
                mAuthsvrPane.setVisibility(View.INVISIBLE);
            }

            onAuthModelAuthChanged(null, info);
            // Auto-login presses submit 100 ms later, after the form has been filled above.
            if (mAuthModel.pkgconfig.auth_autologin || mAuthModel.record.auto_login) {
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onClick(mSubmitBtn);
                    }
                }, 100);
            }
        } else {
            // Leaving the page clears the busy state, aborts any QR request in flight, and zeroes
            // qrtime, so a scheduled qrcodeCheck finds no open window and stops.
            mAuthModel.fireBusy(false, "");
            if (mQRCodeTask != null) {
                mQRCodeTask.abort();
            }
            mQRCodeTask = null;
            qrtime = 0;
        }
    }

    private void qrcodeGet() {
        // Clearing qrcode turns any qrcodeCheck made before the new reply into a no-op. The reply
        // arrives in onGatewayBrokerRsp under msgid sac_qrcode_get.
        qrcode = null;
        GatewayReq js = new GatewayReq("sac_qrcode_get");
        js.data.put("auth_sub_id", String.valueOf(mAuthModel.currentAuthServer().sub_id));
        mQRCodeTask = mAuthModel.vpnRequest(js, this);
    }

    private void qrcodeCheck() {
        // qrcode is set only by a successful get response and is null while a new get request
        // is pending. qrcodeCheck is reached after authorizeApp returns a result.
        if (qrtime > 0 && qrcode != null) {
            GatewayReq js = new GatewayReq("sac_qrcode_check");
            js.data.put("auth_sub_id", String.valueOf(mAuthModel.currentAuthServer().sub_id));
            js.data.put("token", qrcode.token);
            mQRCodeTask = mAuthModel.vpnRequest(js, this);
        }
    }

    @Override
    public void onGatewayBrokerRsp(GatewayRsp rsp) {
        // The request has finished either way, so there is nothing left to abort.
        mQRCodeTask = null;
        if (rsp.errcode != 0) {
            // An empty errmsg falls back to the text that GatewayErrorText gives for errcode.
            SPAuthViewKit.showMsgBox(mActivity, "提示", "360ID快速认证失败: " + (TextUtils.isEmpty(rsp.errmsg) ? GatewayErrorText.getErrMsg(rsp.errcode) : rsp.errmsg));
        } else if ("sac_qrcode_get".equals(rsp.msgid)) {
            qrcode = new SPAuthQRCodeInfo();
            qrcode.parse(rsp.json);
            // Status 200 passes qrcode_data to authorizeApp; its result comes back through
            // onActivityResult, which starts the check polling.
            if (qrcode.status == 200) {
                LibSecIDSDKLite.authorizeApp(mActivity, "", 443, "", qrcode.qrcode_data, "", "");
            } else {
                SPAuthViewKit.showMsgBox(mActivity, "提示", "360ID快速认证失败: " + qrcode.message);
            }
        } else if ("sac_qrcode_check".equals(rsp.msgid)) {
            // A null qrcode means a newer get request has replaced this one, so the stale reply is
            // dropped.
            if (qrcode != null) {
                SPAuthQRCodeInfo ss = new SPAuthQRCodeInfo();
                ss.parse(rsp.json);
                qrcode.uid = ss.uid;

                if (ss.status == 200) {
                    // The uid from the check reply and the token from the get reply are used
                    // together to authenticate.
                    mAuthModel.vpnAuth(qrcode.uid, "", qrcode.token, null);
                } else if (ss.status == 405) {
                    // still waiting for confirmation: poll every second for up to a minute
                    if (System.currentTimeMillis() - qrtime > 60 * 1000) {
                        // Polling ends here once more than 60000 ms have passed since qrtime, for
                        // example on a check answered at 60.5 s.
                        SPAuthViewKit.showMsgBox(mActivity, "提示", "SecID快速认证超时，请重试");
                    } else {
                        SPIntentUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // qrcodeCheck checks qrtime and qrcode again, so a page
                                // deactivated during the one-second wait sends nothing.
                                qrcodeCheck();
                            }
                        }, 1000);
                    }
                } else {
                    SPAuthViewKit.showMsgBox(mActivity, "提示", "360ID快速认证失败: " + ss.message);
                }
            }
        }
    }

    @Override
    public int index() {
        return 1;
    }

    @Override
    protected String layoutResName(Context context) {
        // SPLoginPageHolder.inflate resolves this name to a layout resource.
        return "sportal_page_login_auth";
    }
}
