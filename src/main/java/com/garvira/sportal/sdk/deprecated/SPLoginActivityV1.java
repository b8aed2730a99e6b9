/*
 * Drives a login screen for a portal session. It fetches the portal's list of auth servers and
 * lets the user pick a server. The user then enters a username and password, or picks a
 * certificate file from the SD card root, and SPLoginTaskV1 runs the login, reporting back through
 * this activity's callbacks. Control runs from onCreate to onUILoaded after a 100 ms post; from
 * there it goes straight into startLogin when the loaded config asks for auto-login, or restores
 * saved preferences and fetches the portal. SPortalGetPortalTask fills mPortalInfo and the server
 * list that the dialog, the form and performLogin share, so performLogin needs that fetch to have
 * succeeded first.
 */
package com.garvira.sportal.sdk.deprecated;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPTripleDes;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopup;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPLoginBaseActivity;
import com.garvira.sportal.sdk.app.SPNotifyManager;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Acts as the click listener for its own controls and as the login task's listener, so the task
 * reports busy state (onLoginBusy) and result (onLoginFinish) straight back here.
 */
public class SPLoginActivityV1
        extends SPLoginBaseActivity
        implements View.OnClickListener, SPLoginTaskV1.OnLoginListener {

    private View mRootView;
    private ImageView mTopBanner;
    private ViewGroup mPaneCover;
    private ProgressBar mProgressBar;
    private View mPaneAuthSvr, mPaneUsername, mPanePassword;
    private TextView mTextAuthSvr, mTextCertFile, mTextNotice;
    private EditText mEditUsername, mEditPassword;
    private CheckBox mCkboxRemember, mCkboxAutoLogin;
    private Button mBtnLogin;

    private SPPortalInfo mPortalInfo;
    private SPortalConf mConfig;

    private String mSvrIP;
    private int mSvrPort = 443;
    private String mAuthSvrName = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mRemember = false;
    private boolean mAutoLogin = false;
    /**
     * Holds the sub_type of the selected auth server; the value 5 switches the form to
     * certificate-file mode, where the username is a file name under the SD card root. It starts
     * at 0, so the username field shows until a portal fetch picks a server.
     */
    private int mAuthProtocol = 0;
    /**
     * Built from the filtered mPortalInfo.authList in the same order, so a dialog index maps
     * straight back into authList; it stays null until a fetch succeeds, and the server picker
     * does nothing until then.
     */
    private String[] mAuthSvrNameList = null;                                                       // 认证服务器名称列表


    /**
     * Static, so the native library can be loaded before any instance of this activity exists.
     */
    public static void initSecurePortal(Context context) {
        SPLibBridge.initLibrary(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config is loaded once and read later for auto-login, the server name, the SD card
        // PIN and extras; mPortalInfo starts null, so the first call to startLogin fetches the
        // portal.
        mConfig = SPortalConf.load(this);
        mPortalInfo = null;

        // 加载界面
        mRootView = View.inflate(this, SPResourseKit.getResId(this, "layout", "sportal_activity_login_v1"), null);
        setContentView(mRootView);

        // 控件初始化
        mTopBanner = (ImageView) SPResourseKit.findViewByName(mRootView, "sportal_login_banner");
        mPaneAuthSvr = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_authsvr");
        mPaneUsername = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_username");
        mPanePassword = SPResourseKit.findViewByName(mRootView, "sportal_login_pane_password");
        mTextAuthSvr = (TextView) SPResourseKit.findViewByName(mRootView, "sportal_login_txt_authsvr");
        mTextCertFile = (TextView) SPResourseKit.findViewByName(mRootView, "sportal_login_txt_certfile");
        mEditUsername = (EditText) SPResourseKit.findViewByName(mRootView, "sportal_login_edit_username");
        mEditPassword = (EditText) SPResourseKit.findViewByName(mRootView, "sportal_login_edit_password");
        mCkboxRemember = (CheckBox) SPResourseKit.findViewByName(mRootView, "sportal_login_chk_remmeber");
        mCkboxAutoLogin = (CheckBox) SPResourseKit.findViewByName(mRootView, "sportal_login_chk_autologin");
        mBtnLogin = (Button) SPResourseKit.findViewByName(mRootView, "sportal_login_btn_login");
        mTextNotice = (TextView) SPResourseKit.findViewByName(mRootView, "sportal_login_txt_notice");
        mPaneCover = (ViewGroup) SPResourseKit.findViewByName(mRootView, "sportal_login_pane_cover");
        mProgressBar = (ProgressBar) SPResourseKit.findViewByName(mRootView, "sportal_login_prog_waiting");

        // 优化横幅
        optimizeBannerView(mRootView, mTopBanner);

        // 初始化认证服务器
        mAuthSvrName = mConfig.auth_server;
        // The config's server name is only a starting value: onUILoaded may clear or replace it
        // from preferences, and the portal fetch replaces it with the matching or first supported
        // server.
        mTextAuthSvr.setText(mAuthSvrName);

        // 4.2以下版本使用setPadding调整复选框左边距
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int left = (int) SPViewUtil.dp2px(this, 36.0f);
            mCkboxRemember.setPadding(left, mCkboxRemember.getPaddingTop(), mCkboxRemember.getPaddingRight(), mCkboxRemember.getPaddingBottom());
            mCkboxAutoLogin.setPadding(left, mCkboxAutoLogin.getPaddingTop(), mCkboxAutoLogin.getPaddingRight(), mCkboxAutoLogin.getPaddingBottom());
        }

        // 注册事件
        mTextAuthSvr.setOnClickListener(this);
        mTextCertFile.setOnClickListener(this);
        mCkboxRemember.setOnClickListener(this);
        mCkboxAutoLogin.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);

        // 初始化服务器相关组件
        onAuthProtocolChanged();

        // UI加载完毕
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 100 ms after onCreate, through the root view's message
                // queue.
                onUILoaded();
            }
        }, 100);
    }


    /**
     * Chooses between two start paths. With auth_autologin set in the config, credentials come
     * from the config, the form is hidden and login begins without any input checks; otherwise
     * saved preferences refill the form and the portal is fetched, with login following right
     * after only when the saved auto-login flag was on.
     */
    private void onUILoaded() {
        SPNotifyManager.showNotification(this, false);

        // 执行自动登录
        if (mConfig.auth_autologin) {

            // 自动登录的配置优先
            mUsername = mConfig.auth_username;
            mPassword = mConfig.auth_password;

            // 隐藏多余部件
            mPaneAuthSvr.setVisibility(View.INVISIBLE);
            mPaneUsername.setVisibility(View.INVISIBLE);
            mPanePassword.setVisibility(View.INVISIBLE);
            mCkboxRemember.setVisibility(View.INVISIBLE);
            mCkboxAutoLogin.setVisibility(View.INVISIBLE);
            mBtnLogin.setVisibility(View.INVISIBLE);
            startLogin();
        } else {

            // 恢复配置
            readOrWriteConfig(true);
            if (mRemember) {
                mEditUsername.setText(mUsername);
                mEditPassword.setText(mPassword);
                // In certificate mode the saved username is the certificate file name, so it is
                // shown on the picker as well; an empty name shows the prompt text instead.
                mTextCertFile.setText(TextUtils.isEmpty(mUsername) ? "请选择证书文件" : mUsername);
            }
            mCkboxRemember.setChecked(mRemember);
            mCkboxAutoLogin.setChecked(mAutoLogin);

            // 执行认证
            new SPortalGetPortalTask(mAutoLogin).execute();
        }
    }


    @Override
    public void onClick(View v) {
        // Input checks run only for button presses; both auto-login paths reach startLogin without
        // them.
        if (v == mBtnLogin) {
            // 收集登录信息
            mAuthSvrName = mTextAuthSvr.getText().toString();
            if (mAuthProtocol == 5) {
                mUsername = mTextCertFile.getText().toString();
            } else {
                mUsername = mEditUsername.getEditableText().toString();
            }
            mPassword = mEditPassword.getEditableText().toString();
            mAutoLogin = mCkboxAutoLogin.isChecked();
            // Auto-login implies remembering: auto-login checked with remember unchecked still
            // stores the credentials after a successful login.
            mRemember = mAutoLogin || mCkboxRemember.isChecked();

            // 登录信息校验
            if (mAuthProtocol == 5) {
                // The path is the SD card root plus the picked name, and the check gets both path
                // and password, so a bad file and a wrong password give the same message.
                if (!SPFileUtil.checkKeyStoreCertFile(SPFileUtil.getSdCardPath() + "/" + mTextCertFile.getText(), mPassword)) {
                    SPAuthViewKit.showMsgBox(this, "提示", "证书文件无效或密码错误");
                    return;
                }
            } else {
                if (TextUtils.isEmpty(mUsername)) {
                    SPAuthViewKit.showMsgBox(this, "提示", "用户名不能为空");
                    return;
                } else if (TextUtils.isEmpty(mPassword)) {
                    SPAuthViewKit.showMsgBox(this, "提示", "密码不能为空");
                    return;
                }
            }

            // 开始登录
            startLogin();
        } else if (v == mCkboxRemember) {
            // The two checkbox handlers keep one rule: auto-login is never left checked while
            // remember is unchecked.
            if (!mCkboxRemember.isChecked()) {
                mCkboxAutoLogin.setChecked(false);
            }
        } else if (v == mCkboxAutoLogin) {
            if (mCkboxAutoLogin.isChecked()) {
                mCkboxRemember.setChecked(true);
            }
        } else if (v == mTextAuthSvr) {
            onSelectAuthSvr();
        } else if (v == mTextCertFile) {
            onPickCertFile();
        }
    }


    /**
     * Stops the NC service connection and clears the notice before each attempt. With no portal
     * fetched yet, it runs the fetch with andLogin set, so performLogin follows once the server
     * list is ready; otherwise it logs in at once.
     */
    private void startLogin() {
        SPNotifyManager.showNotification(this, false);

        // 中断NC服务连接
        SPNCServiceManagement.startOrStopNC(this, false, true, true);

        // 清理上次的登录信息
        if (null != mTextNotice) {
            mTextNotice.setText("");
        }

        // 执行登录
        if (null == mPortalInfo) {
            new SPortalGetPortalTask(true).execute();
        } else {
            performLogin();
        }
    }


    private void performLogin() {
        if (mConfig.extras == null) {
            mConfig.extras = new SPLiteBundle();
        }
        // Marks extras with sportal=0 on every attempt, creating the bundle first if the config
        // had none.
        mConfig.extras.put("sportal", "0");

        String userName = mUsername;
        // In certificate mode, a name under 128 characters that names an existing file under the
        // SD card root is replaced by that file's bytes as single-line Base64; any other text is
        // sent unchanged.
        if (mAuthProtocol == 5) {
            if ((userName.length() < 128) && new File(SPFileUtil.getSdCardPath() + "/" + userName).exists()) {
                userName = Base64.encodeToString(SPFileUtil.readFile(SPFileUtil.getSdCardPath() + "/" + userName), Base64.NO_WRAP);
            }
        }
        // The user name passed here may be the Base64 form, while mUsername keeps the original
        // text for saving and for the credentials bundle.
        new SPLoginTaskV1(this, mPortalInfo, null, mAuthSvrName, userName, mPassword, mConfig.sdcard_pin, mConfig.extras, this).execute();
    }


    /**
     * The one shown caller passes isPortal true, so preferences are written whenever the login was
     * not driven by the config's auto-login. vpn_username carries the raw mUsername, which in
     * certificate mode is the file name, not the Base64 sent to the task.
     */
    private void onLoginSPortalSuccess(boolean isPortal, SPAppInfo appInfo) {
        // 常规登录需要记住密码
        if (!mConfig.auth_autologin && isPortal) {
            mRemember = mAutoLogin || mRemember;
            readOrWriteConfig(false);
        }

        // 获取用户信息
        SPUserDataInfo userData = PortalSession.instance(this).userdata();

        // 提交认证凭证
        Bundle credentials = new Bundle();
        credentials.putString("vpn_username", mUsername);
        credentials.putString("vpn_password", mPassword);
        if (null != appInfo) {
            updateAppSelf(userData, credentials, null);
        } else {
            commitLogin(userData, credentials, null);
        }
    }


    /**
     * Opens only when more than one supported server exists; with one or none, the tap does
     * nothing.
     */
    private void onSelectAuthSvr() {
        // 创建服务器列表
        if ((null != mAuthSvrNameList) &&
                (mAuthSvrNameList.length > 1)) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this, SPPopup.theme());
            dlg.setTitle("选择认证服务器");
            dlg.setCancelable(true);
            dlg.setItems(mAuthSvrNameList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes mAuthSvrNameList, built from this same filtered authList, so
                    // it selects the matching server and its sub_type, and the form then switches
                    // mode to fit.
                    mAuthSvrName = mPortalInfo.authList.get(which).name;
                    mTextAuthSvr.setText(mAuthSvrName);
                    mAuthProtocol = mPortalInfo.authList.get(which).sub_type;
                    onAuthProtocolChanged();
                }
            });
            dlg.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>取消</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = dlg.show();
            alert.setCanceledOnTouchOutside(true);
        }
    }


    /**
     * Uses INVISIBLE, which keeps the hidden control's layout space, rather than GONE.
     */
    protected void onAuthProtocolChanged() {
        if (mAuthProtocol == 5) {
            mEditUsername.setVisibility(View.INVISIBLE);
            mTextCertFile.setVisibility(View.VISIBLE);
        } else {
            mEditUsername.setVisibility(View.VISIBLE);
            mTextCertFile.setVisibility(View.INVISIBLE);
        }
    }


    protected void onPickCertFile() {
        // Lists only names directly in the SD card root that end in .pfx or .p12, matched
        // case-sensitively; File.list returns null if the directory cannot be read, which the
        // click handler guards against.
        final String[] pkfiles = (new File(SPFileUtil.getSdCardPath())) .list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.endsWith(".pfx") || filename.endsWith(".p12"));
            }
        });

        AlertDialog.Builder dlg = new AlertDialog.Builder(this, SPPopup.theme());
        dlg.setTitle("请选择证书文件");
        dlg.setCancelable(true);
        dlg.setItems(pkfiles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != pkfiles && which < pkfiles.length) {
                    // Only the bare file name is stored; onClick and performLogin prefix the SD
                    // card path again.
                    mTextCertFile.setText(pkfiles[which]);
                }
            }
        });
        dlg.setNegativeButton(Html.fromHtml("<font color='#13a0d6'>取消</font>"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dlg.show();
        alert.setCanceledOnTouchOutside(true);
    }


    /**
     * On read, remember is forced on when auto-login was saved, and without remember the server
     * name, username and password are all cleared, overriding the server name taken from the
     * config; the password is stored encrypted with SPTripleDes and decrypted here. On write, the
     * server name is kept even when remember is off, while username and password are blanked.
     */
    private void readOrWriteConfig(boolean isRead) {
        if (isRead) {
            // 读取配置
            SharedPreferences preferences = getSharedPreferences("sportal", Context.MODE_PRIVATE);
            mAutoLogin = preferences.getBoolean("autologin", false);
            mRemember = preferences.getBoolean("remember", false);
            mRemember = mAutoLogin || mRemember;
            mAuthSvrName = mRemember ? preferences.getString("auth_server", "") : "";
            mUsername = mRemember ? preferences.getString("username", "") : "";
            mPassword = mRemember ? SPTripleDes.decrypt(preferences.getString("password", "")) : "";
        } else {
            // 写配置
            SharedPreferences preferences = getSharedPreferences("sportal", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("remember", mRemember);
            editor.putBoolean("autologin", mAutoLogin);
            editor.putString("auth_server", mAuthSvrName);
            editor.putString("username", mRemember ? mUsername : "");
            editor.putString("password", mRemember ? SPTripleDes.encrypt(mPassword) : "");
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so it does not block the UI thread.
            editor.apply();
        }
    }


    /**
     * Toggles every form control and shows the cover pane while busy; the portal fetch calls it,
     * and the login task reaches it through the listener interface.
     */
    @Override
    public void onLoginBusy(boolean busy) {
        mTextAuthSvr.setEnabled(!busy);
        mTextCertFile.setEnabled(!busy);
        mEditUsername.setEnabled(!busy);
        mEditPassword.setEnabled(!busy);
        mCkboxRemember.setEnabled(!busy);
        mCkboxAutoLogin.setEnabled(!busy);
        mBtnLogin.setEnabled(!busy);
        mPaneCover.setVisibility(busy ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onLoginFinish(String errmsg, SPAppInfo appInfo) {
        if (TextUtils.isEmpty(errmsg)) {
            onLoginSPortalSuccess(true, appInfo);
        } else {
            // In config auto-login mode the form stays disabled after a failure, since its
            // controls were hidden in onUILoaded; the error box is still shown.
            if (!mConfig.auth_autologin) {
                onLoginBusy(false);
            }
            SPAuthViewKit.showMsgBox(this, "无法登录应用", errmsg);
            if (null != mTextNotice) {
                mTextNotice.setText("");
            }
        }
    }


    /**
     * Fetches portal info off the main thread, then on the main thread drops unsupported servers,
     * selects one, and either logs in or refreshes the form mode, depending on andLogin.
     */
    private class SPortalGetPortalTask extends AsyncTask<String, String, String> {

        private boolean andLogin = false;

        public SPortalGetPortalTask(boolean isAndLogin) {
            andLogin = isAndLogin;
        }


        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread against the session's VPN host, port and SNI. Success is
            // errcode 0, and a null payload becomes an empty SPPortalInfo; an empty return string
            // means success, anything else is the error text.
            GatewayRsp gwrsp = GatewayAgentAuth.getPortal(PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI());
            if (gwrsp.errcode == 0) {
                mPortalInfo = (SPPortalInfo) gwrsp.getData();
                if (null == mPortalInfo) {
                    mPortalInfo = new SPPortalInfo();
                }
                return "";
            }
            return gwrsp.errmsg;
        }


        @Override
        protected void onPreExecute() {
            onLoginBusy(true);
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(String errmsg) {
            if (TextUtils.isEmpty(errmsg)) {

                int i = 0, idx = 0;
                for (i = 0; i < mPortalInfo.authList.size(); ++i) {
                    SPAuthServerInfo authSvr = mPortalInfo.authList.get(i);
                    // Drops entries whose id differs from sub_id, whose sub_qrcode is 2, or whose
                    // sub_type is one of the listed values.
                    if ((authSvr.id != authSvr.sub_id)
                            || (authSvr.sub_qrcode == 2)
                            || (authSvr.sub_type == 9)
                            || (authSvr.sub_type == 14)
                            || (authSvr.sub_type == 12)
                            || (authSvr.sub_type == 6)
                            || (authSvr.sub_type == 4)
                            || (authSvr.sub_type == 13)
                            || (authSvr.sub_type == 18)
                            ) {
                        // 删除不支持的服务器类型
                        mPortalInfo.authList.remove(i);
                        // Stepping i back after a removal re-examines the element that shifted
                        // into slot i. For example, with [A dropped, B], removing A at 0 sets i to
                        // -1, the loop's ++i returns to 0 and B is checked. Once an index is kept,
                        // later removals only happen above it, so idx stays valid.
                        --i;
                    } else {
                        // 记录已选服务器的位置
                        if (mAuthSvrName.equals(mPortalInfo.authList.get(i).name)) {
                            // idx starts at 0, so when the remembered name is absent the first
                            // supported server is chosen.
                            idx = i;
                        }
                    }
                }

                // 设置列表
                if (!mPortalInfo.authList.isEmpty()) {
                    mAuthSvrName = mPortalInfo.authList.get(idx).name;
                    mAuthProtocol = mPortalInfo.authList.get(idx).sub_type;
                    mTextAuthSvr.setText(mAuthSvrName);
                    mAuthSvrNameList = new String[mPortalInfo.authList.size()];
                    for (int j = 0; j < mPortalInfo.authList.size(); ++j) {
                        mAuthSvrNameList[j] = mPortalInfo.authList.get(j).name;
                    }
                }

                // 是否显示认证框
                boolean hide = mConfig.auth_autologin || (i <= 1);
                // After the loop, i equals the filtered list size, so the server pane is hidden
                // when at most one server remains or the config drives auto-login; two kept
                // servers give i = 2 and show it.
                mPaneAuthSvr.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

                // Clears the busy state before branching, so the form is usable again when only
                // the server list was refreshed.
                onLoginBusy(false);
                if (andLogin) {
                    performLogin();
                } else {
                    onAuthProtocolChanged();
                }
            } else {
                onLoginBusy(false);
                SPAuthViewKit.showMsgBox(SPLoginActivityV1.this, "无法连接应用", errmsg);
            }
        }
    }
}
