/*
 * Drives a staged gateway login for the app. vpnConnect asks the gateway for the portal, and
 * vpnAuth sends the first credentials and then, if the server asks, a second step.
 * onGatewayBrokerRsp routes each broker reply by msgid to advance the stage, fetch user data, bind
 * the host or check for an app update. accomplish then hands everything to PortalSession.
 * mAuthChain holds the auth servers of the current attempt: its last entry is the active server,
 * and its size tells the first step from the second. Every host callback reaches the listener on
 * the main thread, reposted when raised on another thread.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网关认证流程。
 * <p>步骤：<br>
 * 1.vpnConnect 输入网关地址，取到门户配置<br>
 * 2.第一次vpnAuth：<br>
 * 输入第一次认证信息，取到userinfo，弹出后续认证输入框<br>
 * 3.第二次vpnAuth：<br>
 * 输入第二次认证信息，取到userdata，认证成功
 * <p>使用方式：<br>
 * 1.新建一个AuthModel，绑定一个AuthModelCallback，等待回调<br>
 * 2.调用vpnConnect，取到门户信息，完成门户信息绑定<br>
 * 3.调用vpnAuth，回调弹出验证信息<br>
 * 4.第二次调用vpnAuth，认证结束
 */
public class SPAuthModel implements GatewayBroker.BrokerCallback {

    /**
     * 步骤：连接网关
     */
    public static final int STAGE_CONNECT = 0;

    /**
     * 步骤：初始账号认证状态
     */
    public static final int STAGE_AUTH_UNAME = 1;

    /**
     * 步骤：辅助验证码提交状态
     */
    public static final int STAGE_AUTH_VCODE = 2;

    /**
     * 步骤：认证成功结束
     */
    public static final int STAGE_AUTH_OVER = 10;

    /**
     * Listener for busy, error, stage and auth-server changes; the fire* methods below always
     * invoke it on the main thread.
     */
    public interface OnAuthModelCallback {

        /**
         * 处理忙碌状态
         *
         * @param m    Self
         * @param busy 忙碌标识
         * @param tip  提示消息
         */
        void onAuthModelBusy(SPAuthModel m, boolean busy, String tip);

        /**
         * 错误提示
         *
         * @param m       Self
         * @param errcode 错误码
         * @param errmsg  错误消息
         */
        void onAuthModelError(SPAuthModel m, int errcode, String errmsg);

        /**
         * 步骤变更
         *
         * @param m     Self
         * @param stage 新的步骤
         */
        void onAuthModelStageChanged(SPAuthModel m, int stage);

        /**
         * 变更账号来源
         */
        void onAuthModelAuthChanged(SPAuthModel m, SPAuthServerInfo auth);
    }

    /**
     * 网关地址
     */
    public String vpn_host = "";

    /**
     * 网关端口
     */
    public int vpn_port = 443;

    /**
     * 门户信息
     */
    public SPPortalInfo portalInfo = null;

    /**
     * 第一次认证信息
     */
    public SPUserInfo userinfo = null;

    /**
     * 第二次认证信息
     */
    public SPUserDataInfo userdata = null;

    /**
     * VPN连接的当前状态，连接、身份认证、信息输入、认证成功
     */
    public int stage = STAGE_CONNECT;

    /*
     * 参数配置
     * */

    /**
     * 记住密码
     */
    public boolean remember = false;

    /**
     * 二维码输入开关
     */
    public boolean qrcode_state = true;

    /**
     * 预先设置的宿主包配置
     */
    public SPortalConf pkgconfig = null;

    /*
     * 存储信息
     * */

    /**
     * 上次登陆的相关信息
     */
    public SPAuthRecord record = null;

    /**
     * 上下文对象
     */
    private Context mContext = null;

    /**
     * 回调
     */
    private OnAuthModelCallback mCallback = null;

    /**
     * 认证历史相关跟踪，认证成功后提交
     */
    private SPAuthRecord mTrack = null;

    /**
     * 账号认证链，永远加入最后一个认证服务器，好方便于回撤以前一阶段
     */
    private List<SPAuthServerInfo> mAuthChain = new ArrayList<>();

    /**
     * 当前用户认证随带信息
     */
    private SPLiteBundle mExtras = null;

    /**
     * 最后一次登陆请求，登录成功后赋予PortalSession
     */
    private GatewayReq mLoginReq = null;

    /**
     * 当前挂起任务，进行中任务
     */
    private GatewayBroker mPendingBroker = null;

    /**
     * 是否为独立打包APP
     */
    private boolean mIsRepacked = false;

    /**
     * 已经发起过绑定请求
     */
    private boolean mHasBinded = false;

    /**
     * 第一次，用于设置OEM_Name
     */
    private boolean mFirstTime = true;

    /*
     * 数据成员准备完毕，初始化函数
     **/

    public SPAuthModel(Context ctx, OnAuthModelCallback c, boolean isRepacked) {
        // A null context falls back to the application context, which is then registered globally
        // before the native library is initialised with it.
        mContext = (ctx == null) ? SPApplication.appContext() : ctx;
        SPApplication.setAppContext(mContext);
        SPLibBridge.initLibrary(mContext);

        this.mIsRepacked = isRepacked;
        // Repacked apps load their preset configuration from the context; otherwise an empty
        // default configuration is used, so pkgconfig is never null afterwards.
        pkgconfig = isRepacked ? SPortalConf.load(mContext) : new SPortalConf();

        record = new SPAuthRecord();
        record.load(mContext);
        // The QR-code switch starts from the saved record's flag, on when the flag is greater than
        // zero.
        qrcode_state = (record.qrcode_flag > 0);

        // reset clears vpn_host and vpn_port, so the package defaults must be applied after it, as
        // done at the end of the constructor.
        reset();
        mCallback = c;

        // 保证非空
        vpn_host = SPStringUtil.opt(pkgconfig.vpn_host);
        vpn_port = pkgconfig.vpn_port;
    }

    /**
     * Clears only per-attempt state; userdata, record, mTrack, mHasBinded and remember survive a
     * reset.
     */
    private void reset() {
        vpn_host = "";
        vpn_port = 443;
        portalInfo = null;
        userinfo = null;
        stage = STAGE_CONNECT;
        mAuthChain.clear();
        mPendingBroker = null;
        mExtras = null;
        mLoginReq = null;
    }

    /*
     * 认证流程处理过程
     * */

    /**
     * 获得认证用户名称
     */
    public String getUsername() {
        // Carried names (carry 1 or 2) win. On the first step the autologin config comes next,
        // then the saved username, but only when the saved server matches. On the second step only
        // the saved second name for a matching server is used. A server must be selected first,
        // because auth is null on an empty chain.
        String uname = "";
        SPAuthServerInfo auth = currentAuthServer();
        if (auth.carry == 1 || auth.carry == 2) {
            uname = auth.carry_uname;
        } else if (mAuthChain.size() == 1) {
            if (pkgconfig.auth_autologin) {
                uname = SPStringUtil.opt(pkgconfig.auth_username);
            } else if (currentAuthServer().name.equals(record.auth_server)
                    && SPStringUtil.opt(record.username).length() > 0) {
                uname = SPStringUtil.opt(record.username);
            }
        } else if (mAuthChain.size() == 2) {
            // 第二步认证，二次登陆，不支持自动登录
            if (currentAuthServer().name.equals(record.second_authname)) {
                uname = SPStringUtil.opt(record.second_uname);
            }
        }
        return SPStringUtil.opt(uname);
    }

    /**
     * 获取认证用户密码
     * */
    public String getPassword() {

        // Only carry 2 carries a password (carry 1 carries just the name). A saved password is
        // used only when the record has auto_login and names the same server, and never on the
        // second step.
        SPAuthServerInfo info = currentAuthServer();

        String passw = "";
        if (info.carry == 2) {
            passw = info.carry_passw;
        } else if (mAuthChain.size() == 1) {
            // 第一步路径代表是第一次认证
            if (pkgconfig.auth_autologin) {
                passw = pkgconfig.auth_password;
            } else if (record.auto_login && currentAuthServer().name.equals(record.auth_server)) {
                if (!TextUtils.isEmpty(record.password)) {
                    passw = record.password;
                }
            }
        }
        // pkgconfig.auth_password may be null, so the result is normalised to an empty string.
        return passw != null ? passw : "";
    }

    /**
     * mTrack exists only after a first-step success. In autologin mode the stored credentials, QR
     * flag and auto_login are wiped so the preset ones are not persisted; without remember only
     * the password is dropped.
     */
    public void saveTracks() {
        if (mTrack != null) {
            if (pkgconfig.auth_autologin) {
                mTrack.username = "";
                mTrack.password = "";
                mTrack.qrcode_flag = 0;
                mTrack.auto_login = false;
            } else if (!mTrack.auto_login) {
                mTrack.password = "";
            }
            mTrack.store(mContext);
        }
    }

    /**
     * 任务进行中
     *
     * @return true, in-processing
     */
    public boolean hasPendingTask() {
        return mPendingBroker != null;
    }

    /**
     * 提交忙碌状态
     */
    public void fireBusy(final boolean busy, final String tip) {
        if (mCallback == null) {
            return;
        }
        // Off the main thread this reposts itself; the repost then takes the direct branch.
        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelBusy(this, busy, tip);
        } else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireBusy(busy, tip);
                }
            }, 5);
        }
    }

    /**
     * 提交错误状态
     *
     * @param errcode 错误码
     * @param errmsg  错误内容
     */
    private void fireError(final int errcode, final String errmsg) {
        if (mCallback == null) {
            return;
        }
        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelError(this, errcode, errmsg);
        } else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Posts the listener call directly instead of recursing; the effect matches
                    // the other fire* methods.
                    mCallback.onAuthModelError(SPAuthModel.this, errcode, errmsg);
                }
            }, 5);
        }
    }

    /**
     * 广播步骤变更
     *
     * @param stage new stage
     */
    private void fireStageChanged(final int stage) {
        if (mCallback == null) {
            return;
        }
        if (SPSystemUtil.isRunInMainThread()) {
            mCallback.onAuthModelStageChanged(this, stage);
        } else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireStageChanged(stage);
                }
            }, 5);
        }
    }

    /**
     * 广播账号切换
     */
    private void fireAuthServerChanged() {
        if (mCallback == null) {
            return;
        }
        if (SPSystemUtil.isRunInMainThread()) {
            // When reposted, currentAuthServer is read at delivery time, so the listener sees the
            // chain as it is then.
            mCallback.onAuthModelAuthChanged(this, currentAuthServer());
        } else {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireAuthServerChanged();
                }
            }, 5);
        }
    }

    /**
     * The last chain entry is the active server; returns null when nothing is selected.
     */
    public SPAuthServerInfo currentAuthServer() {
        SPAuthServerInfo auth = null;
        if (mAuthChain.size() > 0) {
            auth = mAuthChain.get(mAuthChain.size() - 1);
        }
        return auth;
    }

    /**
     * Replaces the whole chain with one server, discarding any second step; needs portalInfo
     * loaded and a valid index for authList.get.
     */
    public SPAuthServerInfo setAuthServer(int netNo) {
        SPAuthServerInfo auth = portalInfo.authList.get(netNo);
        mAuthChain.clear();
        mAuthChain.add(auth);
        fireAuthServerChanged();
        return auth;
    }

    /**
     * Names are compared null-safe and the first match wins. An unknown name selects index 0,
     * which still needs a non-empty list.
     */
    public SPAuthServerInfo setAuthServer(String authName) {
        for (int i = 0; i < portalInfo.authList.size(); ++i) {
            if (SPStringUtil.opt(portalInfo.authList.get(i).name).equals(authName)) {
                return setAuthServer(i);
            }
        }
        // 找不到默认返回第一个
        return setAuthServer(0);
    }

    /*
     * 网关请求接口处理
     * */

    @Override
    public void onGatewayBrokerRsp(GatewayRsp rsp) {
        // Every reply, errors included, first clears the pending broker and the busy state.
        mPendingBroker = null;
        fireBusy(false, "");

        PLog.v("onGatewayBrokerRsp msgid=%s, errcode=%d, errmsg=%s", rsp.msgid, rsp.errcode, rsp.errmsg);

        // 通信过程可能很艰难，需要查日志
        SPVPNTool.setLogFlush();

        // Auth replies check their own error codes in onBrokerAuthResponse. They then fall through
        // the msgid chain below without matching any branch.
        if ("sac_auth".equals(rsp.msgid) || "sac_auth_sub".equals(rsp.msgid)) {
            onBrokerAuthResponse(rsp);
        } else if ("sac_app_list".equals(rsp.msgid)) {
            // A failed or empty app list still finishes the login via accomplish, so the update
            // check never blocks it.
            if (rsp.errcode == 0 && rsp.json != null) {

                final String pname = mContext.getPackageName();
                SPAppInfo appinfo = null;

                // 遍历获取最新APP信息
                JSONArray jsarr = rsp.json.optJSONArray("applist");
                // Keeps the entry with the largest mtime among those whose package_name is this
                // app; on equal mtime the earlier entry stays.
                for (int i = 0; jsarr != null && i < jsarr.length(); ++i) {
                    if (jsarr.optJSONObject(i) == null) {
                        continue;
                    }

                    if (!pname.equals(jsarr.optJSONObject(i).optString("package_name"))) {
                        continue;
                    }

                    SPAppInfo appx = SPAppInfo.fromBrokerJSON(jsarr.optJSONObject(i));
                    if ((appinfo == null) || (appx.mtime > appinfo.mtime)) {
                        appinfo = appx;
                    }
                }

                // 与当前安装包时间不同，说明有新版本
                if (appinfo != null && appinfo.mtime != SPSystemUtil.getAppPackTime(mContext) / 1000) {
                    if (!TextUtils.isEmpty(appinfo.iconfile)) {
                        // A relative icon path is turned into an https URL on the gateway host and
                        // current port.
                        appinfo.iconfile = String.format(Locale.ENGLISH, "https://%s:%d%s", vpn_host, vpn_port, appinfo.iconfile);
                    }
                    if (!TextUtils.isEmpty(appinfo.appfile)) {
                        // The app file name only gates this step; the URL itself is rebuilt from
                        // appid on the gateway's download page.
                        appinfo.appfile = String.format(Locale.ENGLISH, "https://%s:%d/fw/down.php?id=%d", vpn_host, vpn_port, appinfo.appid);
                    }
                    // userdata here comes from the sac_get_userdata reply that started this
                    // app-list request.
                    userdata.pkg_appinfo = appinfo;
                }
            }
            accomplish();
        } else {
            // 其他处理，出错直接返回

            if (rsp.errcode != 0) {
                // Any other reply with an error stops here, so the portal, userdata and bind
                // branches below run only on success.
                fireError(rsp.errcode, rsp.errmsg);
                return;
            }
        }


        if ("sac_get_portal".equals(rsp.msgid)) {
            // vpnConnect 返回 Portal以后，进入账号认证步骤

            portalInfo = SPPortalInfo.fromBrokerJSON(rsp.json);
            // A positive vpnPortEx moves the port and registers the new address with
            // ssl_smx_global set to 1; otherwise it is 0. Global-only is always 1, and these
            // options go to the native library as sys_set_oem.
            JSONObject opts = new JSONObject();
            if (portalInfo.vpnPortEx > 0) {
                vpn_port = portalInfo.vpnPortEx;
                PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host);
                SPJSONUtil.put(opts, "ssl_smx_global", "1");
            } else {
                SPJSONUtil.put(opts, "ssl_smx_global", "0");
            }
            SPJSONUtil.put(opts, "ssl_smx_global_only", "1");
            SPLibBridge.exeCmdEx("sys_set_oem", opts);

            // The initial server is the one named in the saved record, then the package config,
            // then the first in the list.
            mAuthChain.clear();
            if (portalInfo.authList.size() > 0) {
                SPAuthServerInfo auth = null;
                auth = portalInfo.getAuthServerByName(record.auth_server);
                if (auth == null) {
                    auth = portalInfo.getAuthServerByName(pkgconfig.auth_server);
                }
                if (auth == null) {
                    auth = portalInfo.authList.get(0);
                }
                mAuthChain.add(auth);

                stage = STAGE_AUTH_UNAME;
                fireStageChanged(stage);
            } else {
                // An empty auth list leaves the stage at STAGE_CONNECT and reports an error.
                fireError(33555458, "无效认证服务器");
            }
        }
        // 获取用户数据
        else if ("sac_get_userdata".equals(rsp.msgid)) {
            userdata = SPUserDataInfo.fromBrokerJSON(rsp.json);

            // 需要绑定设备
            if ((userdata.needsBind != 0) && !mHasBinded) {
                vpnPutHostBinddings();
                return;
            }

            // Policy switches come from the package's app_policy JSON; missing keys read as 0,
            // meaning disabled.
            JSONObject appPolicy = SPJSONUtil.parseObject(pkgconfig.app_policy);
            userdata.policy.pkgappNCEnable = (appPolicy.optInt("nc_enable", 0) != 0);
            userdata.policy.pkgappNotifyEnable = (appPolicy.optInt("notify_enable", 0) != 0);
            userdata.policy.pkgappUpgrade = appPolicy.optInt("upgrade_policy", 0);

            // The update check runs only in repacked apps with a non-zero upgrade policy. Busy is
            // raised again because the reply handler already cleared it.
            if (mIsRepacked && (userdata.policy.pkgappUpgrade != 0)) {
                PLog.v("Check Update");
                fireBusy(true, "检查APP更新");

                // 查询APP列表以检查更新
                GatewayReq req = new GatewayReq("sac_app_list");
                req.ticket_str = userinfo.ticketstr;
                req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify);
                req.data.put("package_name", mContext.getPackageName());
                req.data.put("os", "Android");
                mPendingBroker = vpnRequest(req, this);
            } else {
                accomplish();
            }
        }
        // 绑定完成
        else if ("sac_bind_host".equals(rsp.msgid)) {
            // 直接重新请求用户数据
            vpnGetUserdata();
        }
    }

    private void accomplish() {
        // 账号初始化
        PortalSession ps = PortalSession.instance(mContext);
        // Needs portalInfo, userinfo, userdata and a non-empty chain. The session always gets the
        // first-step server (index 0), even after a second step.
        PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host, true, portalInfo.vpnIPFixed);
        ps.username = userinfo.username;
        ps.password = userinfo.password;
        ps.authsvr = mAuthChain.get(0);
        userinfo.authsvr = ps.authsvr;
        ps.setLogin(userinfo, mExtras);
        ps.portalInfo = portalInfo;
        // The saved first-step request gets the final ticket before the session keeps it.
        if (mLoginReq != null) {
            mLoginReq.ticket_str = userinfo.ticketstr;
        }
        ps.loginBrokerReq = mLoginReq;

        stage = STAGE_AUTH_OVER;
        ps.setUserdata(userdata);

        // On the main thread the stage notice is posted with a delay of 1000 in runOnMainThread's
        // units. On other threads it waits via sleepEx, and fireStageChanged then reposts to the
        // main thread.
        if (SPSystemUtil.isRunInMainThread()) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fireStageChanged(stage);
                }
            }, 1000);
        } else {
            SPSystemUtil.sleepEx(200);
            fireStageChanged(stage); // 立即提交
        }
    }


    /**
     * 响应请求和第二次认证请求
     */
    private void onBrokerAuthResponse(GatewayRsp rsp) {
        // Besides 0, code 33555497 is also handled as a usable reply.
        if (rsp.errcode != 0 && rsp.errcode != 33555497) {
            fireError(rsp.errcode, rsp.errmsg);
            return;
        }

        // 解析用户信息
        SPUserInfo next = SPUserInfo.fromBrokerJSON(rsp.json);
        SPAuthServerInfo nextsvr = next.authsvr;
        PLog.v("onBrokerAuthResponse next.sub_id=%d, nex.sub_type=%d", nextsvr.sub_id, nextsvr.sub_type);

        if ("sac_auth".equals(rsp.msgid)) {
            userinfo = next;
            // The password is taken from the request's callbackData, that is, the value passed to
            // vpnAuth.
            userinfo.password = rsp.callbackData.getStr("password");

            // 创建记录
            mTrack = new SPAuthRecord();
            mTrack.vpn_host = vpn_host;
            mTrack.vpn_port = vpn_port;
            mTrack.auth_server = mAuthChain.get(0).name;
            mTrack.auto_login = remember;
            mTrack.qrcode_flag = rsp.callbackData.getInt("qrcode_flag");
            mTrack.username = rsp.callbackData.getStr("username");
            mTrack.password = rsp.callbackData.getStr("password");

        } else if ("sac_auth_sub".equals(rsp.msgid)) {
            // Relies on mTrack from the first step and on the chain holding the second server at
            // index 1.
            mTrack.second_authname = mAuthChain.get(1).name;
            mTrack.second_uname = rsp.callbackData.getStr("username");
        }

        // 统一处理两次认证请求
        if (nextsvr.sub_id == 0) {
            mHasBinded = false;
            vpnGetUserdata();
        }
        // 只支持360ID口令、短信验证码、邮箱验证码
        else if ("sac_auth".equals(rsp.msgid) && (9 == nextsvr.sub_type || 14 == nextsvr.sub_type || 12 == nextsvr.sub_type || 20 == nextsvr.sub_type || 16 == nextsvr.sub_type)) {
            // With two entries, currentAuthServer returns the second server and vpnAuth sends
            // sac_auth_sub.
            mAuthChain.add(nextsvr);
            stage = STAGE_AUTH_VCODE;
            fireStageChanged(stage);
        } else {
            fireError(251658464, "第二步认证 只支持360ID口令、短信验证码、邮箱验证码");
        }
    }

    public void goBack() {
        // Only the two auth stages return to STAGE_CONNECT; portalInfo and userinfo are kept, and
        // other stages are left unchanged.
        if (stage == STAGE_AUTH_UNAME || stage == STAGE_AUTH_VCODE) {
            stage = STAGE_CONNECT;
            mAuthChain.clear();
            fireStageChanged(stage);
        }
    }

    /**
     * 中途取消
     */
    public void vpnAbort() {
        // Busy is cleared only when a request was actually pending.
        if (mPendingBroker != null) {
            mPendingBroker.abort();
            fireBusy(false, "");
        }
        mPendingBroker = null;
    }

    /**
     * 首先获取门户信息
     */
    public void vpnConnect(String addr, int port) {
        PLog.v("vpnConnect addr=%s:%d", addr, port);

        // Starts every connect from clean per-attempt state before applying the new address.
        reset();
        vpn_host = addr;
        vpn_port = port;
        mAuthChain.clear();
        fireBusy(true, "连接服务器");

        final GatewayReq req = new GatewayReq("sac_get_portal");
        req.data.put("hostname", vpn_host);

        // 第一次在后台线程设置OEM_Name后再发起请求
        if (mFirstTime) {
            mFirstTime = false;
            new Thread() {
                @Override
                public void run() {
                    SPOEM.setOEMName(pkgconfig.oem_name, true);
                    mPendingBroker = vpnRequest(req, SPAuthModel.this);
                }
            }.start();
        } else {
            mFirstTime = false;
            mPendingBroker = vpnRequest(req, this);
        }
    }

    /**
     * 提交认证（第一次或第二次）
     *
     * @param username 账号
     * @param password 密码
     * @param captcha  验证码
     */
    public void vpnAuth(final String username, final String password, final String captcha, final SPLiteBundle extras) {
        // Called on the main thread, it re-runs itself on a new thread, so everything below,
        // including file reads and card operations, runs off the main thread.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    vpnAuth(username, password, captcha, extras);
                }
            }.start();
            return;
        }

        SPAuthServerInfo auth = currentAuthServer();
        if (auth == null) {
            fireError(33555458, "无效认证服务器");
            return;
        }

        fireBusy(true, "认证用户信息");

        // device_info is added at JSON build time and only for sac_auth; msgid is assigned below,
        // before the request is built.
        GatewayReq req = new GatewayReq(0, true) {
            @Override
            protected void buildJSON(JSONObject json) {
                super.buildJSON(json);
                if ("sac_auth".equals(msgid)) {
                    JSONObject device_info = LoginReq.devInfo(null, extras);
                    if (SPOEM.isOEM_MPolicyZJ()) {
                        SPJSONUtil.put(device_info, "devid", SPDeviceUtil.getDevID_Enhanced(mContext));
                    }
                    SPJSONUtil.put(json, "device_info", device_info);
                }

            }
        };
        req.callbackData.put("username", username);
        String passw = password;
        // callbackData keeps the raw password even when passw is later blanked for sub_type 19.
        req.callbackData.put("password", password);

        // 第二次认证
        if (mAuthChain.size() > 1) {
            req.msgid = "sac_auth_sub";
        } else {
            mExtras = extras;
            req.msgid = "sac_auth";
            req.data.put(mExtras);
            // Only the first-step request is kept, for PortalSession in accomplish.
            mLoginReq = req; // 登陆请求要保持
        }
        // The ticket is empty before the first auth; the second step reuses the first step's
        // ticket.
        req.data.put("ticket", (userinfo != null) ? userinfo.ticketstr : "");
        req.data.put("auth_id", String.valueOf(auth.id));
        req.data.put("auth_sub_id", String.valueOf(auth.sub_id));
        req.data.put("auth_sub_type", String.valueOf(auth.sub_type));
        req.data.put("auth_sub_uname", auth.sub_uname);

        // 按认证子类型填写用户名和密码
        if (auth.sub_type == 5) {
            StringBuilder certpem = new StringBuilder();
            if (!TextUtils.isEmpty(username)) {
                File cert = new File(username);
                if (cert.isFile() && cert.canRead()) {
                    certpem.append(Base64.encodeToString(SPFileUtil.readFile(cert.getAbsolutePath()), Base64.NO_WRAP));
                } else {
                    certpem.append(username);
                }
            }
            req.data.put("username", certpem.toString());
            req.ssl_twoway = true;

            if (portalInfo.smxCertEnable) {
                req.ssl_smx = 2;
            }
        } else if (auth.sub_type == 13) {
            // sub_type 13 always sends the server's sub_uname and ignores the typed username.
            req.data.put("username", SPStringUtil.opt(auth.sub_uname));
        } else if (auth.sub_type == 19) {
            // 组合成两类参数提交
            String certpem = SPStringUtil.opt(username);
            String certsign = SPStringUtil.opt(password);
            String certpwd = SPStringUtil.opt(captcha);

            req.data.put("auth_key_container", portalInfo.smxContainer);
            req.data.put("auth_key_app", portalInfo.smxApp);
            req.data.put("auth_key_pin", certpwd);

            // When both certificate and signature are given they are sent directly, with the cert
            // type chosen by smxCertEnable.
            if ((certpem.length() > 0) && (certsign.length() > 0)) {
                req.data.put("auth_cert_base64", certpem);
                req.data.put("auth_cert_sign", certsign);
                if (portalInfo.smxCertEnable) {
                    req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
                } else {
                    req.data.put("auth_cert_type", "SM2_SM3_SM2_OPENSSL");
                }
            } else {
                SPX509Info x509Info = SPVPNTool.getTFCertInfo(certpwd, portalInfo.smxApp, portalInfo.smxContainer);
                // A positive notAfter means a certificate was read from the key; otherwise the key
                // signs certpem, and a non-zero errcode ends the attempt with an error.
                if (x509Info.notAfter > 0) {
                    req.data.put("auth_cert_base64", Base64.encodeToString(x509Info.pem.getBytes(), Base64.NO_WRAP));
                    req.data.put("auth_cert_sign", x509Info.signature);
                    req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
                } else {
                    SPMsgRspEmpty msg = SPVPNTool.getTFKeyCertSignImpl(certpwd, portalInfo.smxApp, portalInfo.smxContainer, certpem);
                    if (msg.errcode != 0) {
                        fireError(251658484, msg.errmsg);
                        return;
                    }
                    req.data.put("auth_cert_base64", msg.json.optString("pem"));
                    req.data.put("auth_cert_sign", msg.json.optString("signature"));
                    req.data.put("auth_cert_type", "SM2_SM3_SM2_SKF");
                }
            }
            // For sub_type 19 the plain username and password are sent empty; the certificate
            // fields carry the identity.
            req.data.put("username", "");
            passw = "";
        } else {
            // An empty username falls back to the server's sub_uname. QR login is flagged only
            // when the server supports it and a captcha is given, and the captcha is also sent as
            // verify_code.
            String username2 = SPStringUtil.opt(username);
            if (username2.length() < 1) {
                username2 = SPStringUtil.opt(auth.sub_uname);
            }
            req.data.put("username", username2);

            if (auth.sub_qrcode > 0 && !TextUtils.isEmpty(captcha)) {
                req.data.put("qrcode_flag", "1");
                req.data.put("qrcode_token", captcha);
            }
        }

        req.data.put("password", SPStringUtil.opt(passw));
        req.data.put("verify_code", SPStringUtil.opt(captcha));
        req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify);
        // The QR flag is echoed into callbackData so the first-step track can record it.
        req.callbackData.put("qrcode_flag", req.data.getStr("qrcode_flag"));

        mPendingBroker = vpnRequest(req, this);
    }

    /**
     * 登录成功后获取用户数据
     */
    public void vpnGetUserdata() {
        // Needs userinfo from a completed auth; the Wi-Fi MAC goes along as hostbinds.
        PLog.v("vpnGetUserdata");
        fireBusy(true, "获取用户数据");

        GatewayReq req = new GatewayReq("sac_get_userdata");
        req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify) ? mContext.getPackageName() : pkgconfig.app_identify);
        req.data.put("hostbinds", SPNetUtil.getWifiMac(mContext));
        req.data.put("username", userinfo.username);
        mPendingBroker = vpnRequest(req, this);
    }

    /**
     * 绑定设备信息，将触发新一轮的userdata获取
     */
    public void vpnPutHostBinddings() {
        PLog.v("vpnPutHostBinddings");
        fireBusy(true, "绑定设备信息");

        // Set before the request so the userdata reply that follows the bind does not bind again.
        mHasBinded = true;
        GatewayReq req = new GatewayReq("sac_bind_host");
        req.data.put("hostbinds", SPNetUtil.getWifiMac(mContext));
        mPendingBroker = vpnRequest(req, this);
    }

    /**
     * 提交VPN网关请求
     */
    public GatewayBroker vpnRequest(GatewayReq req, GatewayBroker.BrokerCallback c) {
        // Every request carries the current ticket, empty before the first auth, replacing any
        // ticket set on req.
        req.ticket_str = (userinfo != null) ? userinfo.ticketstr : "";
        return GatewayBroker.request(req, vpn_host, vpn_port, vpn_host, c);
    }
}
