/*
 * Static entry points for an SSL VPN SDK. login either starts an authentication or continues one,
 * using a single shared SPAuthSDKTask held in mAuthTask, and later calls read the PortalSession
 * that this task fills in. logout aborts that task, stops the network-layer tunnel and sends a
 * gateway logout when a session is active. The remaining methods expose the native loopback proxy
 * (its port, a WebView proxy, port mappings and HTTP CONNECT sockets), the bypass lists kept in
 * PortalSession, tunnel-state broadcasts and service lists. login must run first, because it
 * stores the application context that logout, getOnlineInfo and getServiceList rely on.
 */
package com.garvira.sportal.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPUriUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 集成SDK提供的实用方法集合, 用于登录/登出、网络钩子管理等
 */
public class SPVPNClient {
    /**
     * 登录监听回调接口
     */
    public interface OnVPNLoginCallback {
        /**
         * 登录状态回调
         * @param errcode 消息码/错误码
         * @param errmsg 消息内容
         */
        public void onVPNLoginMessage(int errcode, String errmsg);
    }

    /**
     * SSL VPN登录成功
     */
    public  final static int MSGID_LOGIN_SUCC                   = 0;
    /**
     * SSL VPN登录: 用户名/密码认证成功, 需要接收短信验证码
     */
    public  final static int MSGID_LOGIN_NEED_VCCODE_SMS        = 0x21;
    /**
     * SSL VPN登录: 用户名/密码认证成功, 需要提供手机号码
     */
    public  final static int MSGID_LOGIN_NEED_PHONE_NUM         = 0x11;
    /**
     * SSL VPN登录: 用户名/密码认证成功, 需要提供邮箱地址
     */
    public  final static int MSGID_LOGIN_NEED_EMAIL_ADDR        = 0x12;
    /**
     * SSL VPN登录: 用户名/密码认证成功, 需要接收邮箱验证码
     */
    public  final static int MSGID_LOGIN_NEED_VCCODE_EMAIL      = 0x22;
    /**
     * SSL VPN登录: 用户名/密码认证成功, 需要令牌验证码
     */
    public  final static int MSGID_LOGIN_NEED_VCCODE_TOKEN      = 0x23;
    /**
     * SSL VPN登录: 用户名/密码认证成功, 需要提供新的SECID token
     */
    public  final static int MSGID_LOGIN_NEED_SECID_TOKEN       = 0x24;
    /**
     * SSL VPN登录失败
     */
    public  final static int MSGID_LOGIN_FAIL                   = 0x100;

    /**
     * SSL VPN登录参数: SSL VPN服务器地址
     */
    public  final static String PARAM_VPN_HOST                  = "vpn_host";
    /**
     * SSL VPN登录参数: SSL VPN服务器端口
     */
    public  final static String PARAM_VPN_PORT                  = "vpn_port";
    /**
     * Login Properties keys: username, password and auth server serve the first step, while
     * vcode_target, verify_code and the username are read again when login is called without a
     * host to submit a verification code.
     */
    public  final static String PARAM_AUTH_USERNAME             = "auth_username";
    public  final static String PARAM_AUTH_PASSWORD             = "auth_password";
    public  final static String PARAM_AUTH_SERVER               = "auth_server";
    public  final static String PARAM_VCODE_TARGET              = "vcode_target";
    public  final static String PARAM_VERIFY_CODE               = "verify_code";
    /**
     * A non-empty oem_name takes precedence over the host-based OEM choice made in login.
     */
    public  final static String PARAM_OEM_NAME                  = "oem_name";
    public  final static String PARAM_SDCARD_PIN                = "sdcard_pin";

    /**
     * 可选参数, 底层网络请求时使用的代理服务器设置
     */
    public  final static String PARAM_PROXY_AUTHEN_ENABLE       = "proxy_authen_enable";
    /**
     * These proxy keys and the enable key above are read by
     * PortalSession.proxyServerOption.fromProperties when login starts a new authentication.
     */
    public  final static String PARAM_PROXY_AUTHEN_USER         = "proxy_authen_user";
    public  final static String PARAM_PROXY_AUTHEN_PASS         = "proxy_authen_pass";
    public  final static String PARAM_PROXY_NO_HTTP             = "proxy_no_http";
    public  final static String PARAM_PROXY_NO_SOCKS4           = "proxy_no_socks4";
    public  final static String PARAM_PROXY_NO_SOCKS5           = "proxy_no_socks5";
    public  final static String PARAM_PROXY_NO_BYPASS           = "proxy_no_bypass";

    /**
     * 加载native动态库文件辅助方法
     */
    public static void loadNativeLibrary(String lib) {
        LibSecurePortal.systemLoadLibrary(lib);
    }

    /**
     * 执行SSL VPN登录流程, 使用SPVPNClient的接口执行各项操作时必须首先调用此接口
     * @param context 活动Activity的上下文对象
     * @param config 登录参数集合
     * @param cb 登录流程提示回调
     *
     * <p>未提供服务器地址时, 使用参数中的验证码继续当前的登录流程。</p>
     *
     * <p>本函数一次只能开启一个认证流程, 如果前一次认证流程没有结束, 而此时再次调用本函数,
     * 则返回错误“另一个登录流程正在进行中”</p>
     */
    public static void login(final Context context, final Properties config, final OnVPNLoginCallback cb) {
        PLog.i("SPVPNClient.login()");

        // Only a task that is still pending blocks a new call, and the rejection happens before
        // any state is touched; without a callback the call just returns. A finished task stays
        // stored so that a later verification-code call can reuse it.
        if(mAuthTask.get() != null && mAuthTask.get().isPending()) {
            if(cb != null) {
                PLog.i("SPVPNClient.login() repeated");
                cb.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[0F000009]另一个登录流程正在进行中");
            }
            return;
        }

        // The stored context is what logout, getOnlineInfo and getServiceList later use to reach
        // PortalSession.
        SPApplication.setAppContext(context);
        // The hook is installed only once, so repeated logins keep the first one; it flushes the
        // native debug log through SPVPNTool.setLogFlush.
        if(SPAppLifecycleHandler.activedHook == null) {
            SPAppLifecycleHandler.activedHook = new Runnable() {
                @Override
                public void run() {
                    SPVPNTool.setLogFlush();
                }
            };
        }

        String host = config.getProperty(PARAM_VPN_HOST, "");
        int port = SPStringUtil.propOptInt(config, PARAM_VPN_PORT, 443);

        // The host may be a bare name or a full URL; when it parses with a non-empty host part,
        // only that host part is kept.
        URL url = SPUriUtil.parseURL(host);
        if(url != null) {
            if(!TextUtils.isEmpty(url.getHost())) {
                host = url.getHost();
            }
            if(port < 1 && url.getPort() > 0) {
                port = url.getPort();
            }
        }

        host = SPStringUtil.opt(host);
        String oemName = SPStringUtil.opt(config.getProperty(PARAM_OEM_NAME, ""));
        if(oemName.length() > 0) {
            SPApplication.setOEMName(oemName);
        } else {
            // With no oem_name, the host picks one of two built-in OEM names: the first test
            // requires a domain suffix, the second matches the text anywhere in the host. Any
            // other host leaves the OEM name unchanged.
            if(host.endsWith(".customer-one.example")) {
                SPApplication.setOEMName("bankcomm");
            } else if(host.indexOf(".customer-two.example") != -1) {
                SPApplication.setOEMName("sinopec");
            }
        }

        // 禁止session配置文件持久化
        PortalSession.disablePersist = true;

        // A non-empty host with a positive port starts a new authentication; anything else is
        // treated as the next step of the existing one, submitting a verification code.
        if(host.length() > 0 && port > 0) {
            // Either "true" or "yes" is accepted, in any letter case; login only ever sets this
            // flag and never resets it.
            if( "true".equalsIgnoreCase(config.getProperty("hook_disable", "")) ||
                    "yes".equalsIgnoreCase(config.getProperty("hook_disable", ""))) {
                PortalSession.hookDisabled.set(true);
            }
            // initialize() is called before fromProperties reads the proxy_* keys from this
            // config.
            PortalSession.proxyServerOption.initialize();
            PortalSession.proxyServerOption.fromProperties(config);

            // 每次登录前都先退出登录
            logout();
            if(mAuthTask.get() != null) {
                mAuthTask.get().abort();
            }
            // The new task owns the callback and stays in mAuthTask for later verification-code
            // calls; vpnAuth begins the exchange, and its progress arrives through cb.
            mAuthTask.set(new SPAuthSDKTask(context, cb));
            mAuthTask.get().vpnAuth(host, port, config);
        } else {
            // With no earlier task there is nothing to continue, so the call fails with the
            // invalid-session message.
            if(mAuthTask.get() == null) {
                cb.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[02000404]无效的登录会话");
            } else {
                // The callback is swapped before verifying, so the result of the code reaches the
                // caller of this call rather than the one that started the login.
                mAuthTask.get().setCallback(cb);
                mAuthTask.get().vpnVerifyCode(config.getProperty(PARAM_AUTH_USERNAME),
                        config.getProperty(PARAM_VCODE_TARGET),
                        config.getProperty(PARAM_VERIFY_CODE));
            }
        }
    }

    /**
     *  注销SSL VPN登录信息, 关闭VPN隧道
     */
    public static void logout() {
        PLog.i("SPVPNClient.logout()");

        // A pending authentication is aborted before the tunnel is stopped and the session is
        // cleared.
        if(mAuthTask.get() != null) {
            mAuthTask.get().abort();
        }
        SPNCServiceManagement.stopNC(null);

        // If login never stored a context, only the task abort and the tunnel stop happen.
        if(SPApplication.appContext() != null) {
            PortalSession sess = PortalSession.instance(SPApplication.appContext());
            if(sess.isLogin()) {
                // The server logout carries the session ticket; it is sent with a null callback,
                // so its reply is not examined here.
                GatewayReq req = new GatewayReq("sac_logout");
                req.ticket_str = SPStringUtil.opt(sess.me().ticketstr);

                GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), null);
            }
            // Local login state is cleared whether or not a login was active.
            sess.setLogin(null, null);
        }
    }

    /**
     *  会话更新
     */
    public static GatewayRsp sessionRenew() {
        // Uses the broker's three-argument form with an empty host and port 0, and returns the
        // response directly, unlike heartbeat, which answers through a callback.
        return GatewayBroker.request(new GatewayReq("sp_vpn_session_renew"), "", 0);
    }

    /**
     *  获取当前已建立的VPN连接信息, 未登录时返回null
     */
    public static SPOnlineInfo getOnlineInfo() {
        // Returns null both when no context was stored and when the session is not logged in; the
        // fields are copied from PortalSession at the time of the call.
        if(SPApplication.appContext() != null) {
            PortalSession sess = PortalSession.instance(SPApplication.appContext());
            if(sess.isLogin()) {
                SPOnlineInfo info = new SPOnlineInfo();
                info.vpn_host    = PortalSession.vpnHost();
                info.vpn_port    = PortalSession.vpnPort();
                info.auth_server = sess.authsvr.name;
                info.uid         = sess.userdata().uid;
                info.username    = sess.username;
                return info;
            }
        }
        return null;
    }

    /**
     *  保活检测 (异步方式)
     *  @param cb 保活结果回调通知
     */
    public static void heartbeat(final OnVPNLoginCallback cb) {
        // The errcode and errmsg of the reply go to cb unchanged; without a login, cb receives
        // 0x02000404 at once. cb is called in both branches, so it must not be null.
        PortalSession sess = PortalSession.instance(null);
        if(sess.isLogin()) {
            GatewayReq req = new GatewayReq("sac_heartbeat");
            req.ticket_str = SPStringUtil.opt(sess.me().ticketstr);
            GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(), new GatewayBroker.BrokerCallback() {
                @Override
                public void onGatewayBrokerRsp(GatewayRsp rsp) {
                    cb.onVPNLoginMessage(rsp.errcode, rsp.errmsg);
                }
            });
        } else {
            cb.onVPNLoginMessage(0x02000404, "无效会话");
        }
    }

    /**
     *  当前登录用户是否拥有网络层VPN服务
     */
    public static boolean needsVPNTunnel() {
        PortalSession sess = PortalSession.instance(null);
        // True only when logged in and at least one network-layer service is listed; check this
        // before calling startVPNTunnel.
        return sess.isLogin() && sess.userdata().ncSvcList.size() > 0;
    }

    /**
     *  网络层VPN隧道已连接
     */
    public final static int NC_TUNNEL_STATE_CONNECTED      = 2;
    /**
     *  网络层VPN隧道正在连接中
     */
    public final static int NC_TUNNEL_STATE_CONNECTING     = 1;
    /**
     *  网络层VPN隧道已断开
     */
    public final static int NC_TUNNEL_STATE_STOPED         = 0;
    /**
     *  网络层VPN隧道连接出错并中断
     */
    public final static int NC_TUNNEL_STATE_ERROR          = 3;

    /**
     * BroadcastReceiver通过此字段获取VPN通道状态
     */
    public  final static String ACTION_NC_TUNNEL_STATE      = "com.garvira.sportal.sdk.vpn.MSG_ACTION";

    /**
     * EXTRA_KEY_NC_TUNNEL_STATE: 隧道状态
     * EXTRA_KEY_NC_TUNNEL_IP:    网络层VPN的隧道IP地址
     * EXTRA_KEY_NC_TUNNEL_ERRCODE: VPN通道错误信息
     */
    public  final static String EXTRA_KEY_NC_TUNNEL_STATE   = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
    public  final static String EXTRA_KEY_NC_TUNNEL_IP      = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";
    public  final static String EXTRA_KEY_NC_TUNNEL_ERRCODE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";

    /**
     * 网络层VPN隧道之Android系统权限请求码
     */
    public final static int REQUEST_CODE_VPN_TUNNEL = 36010;

    /**
     *  启动网络层VPN通道（可选项, 使用needsVPNTunnel()判断用户账号是否有网络层能力）
     *  @param activity ui界面, 用于回调REQUEST_CODE_VPN_TUNNEL
     */
    public static void startVPNTunnel(Context activity, boolean showErrMsg, int option) {
        SPNCServiceManagement.startOrStopNC(activity, true, showErrMsg, true, option);
    }

    /**
     *  会话状态通知, ACTION_NC_TUNNEL_STATE 和 ACTION_SESSION_NOTIFY 都可以设置receiver
     */
    public  final static String ACTION_SESSION_NOTIFY      = "com.garvira.sdk.session.notification";

    /**
     *  注册网络层VPN隧道状态广播
     */
    public static void registVPNTunnelStateReceiver(Context context, BroadcastReceiver receiver) {
        SPIntentUtil.registLocalReceiver(context, ACTION_NC_TUNNEL_STATE, receiver);
    }

    /**
     *  注册SSL VPN登录状态广播
     */
    public static void registSessionStateReceiver(Context context, BroadcastReceiver receiver) {
        SPIntentUtil.registLocalReceiver(context, ACTION_SESSION_NOTIFY, receiver);
    }

    /**
     *  清除regist成功的receiver
     */
    public static void unregistBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        SPIntentUtil.unregistLocalReceiver(context, receiver);
    }

    /**
     *  更新认证附加参数
     */
    public static void updateAuthExtras(Properties attrs) {
        if(attrs != null) {
            // The attributes are converted to a JSON object and handed to the native
            // session_set_auth_extra command; a null argument does nothing.
            SPLibBridge.exeCmdEx("session_set_auth_extra", SPJSONUtil.propertiesToObject(attrs));
        }
    }

    /**
     *  【网络钩子管理】
     *  当前钩子处理过程是否处于启用状态
     */
    public static boolean isNetHooking() {
        return SPLibBridge.isNetHooking();
    }

    /**
     *  【网络钩子管理】
     *  获取本地回环代理服务器对象, HTTP/HTTPS协议支持
     */
    public static Proxy getHttpProxy() {
        // The port is read from the native bridge on each call, so the Proxy always points at the
        // current loopback listener on 127.0.0.1.
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
        return new Proxy(Proxy.Type.HTTP, addr);
    }

    /**
     *  【网络钩子管理】
     *  获取本地回环代理服务的监听端口
     */
    public static int getProxyPort() {
        return SPLibBridge.getProxyPort();
    }

    /**
     *  【网络钩子管理】
     *  设置连接超时时间
     *  @param connect_timeout int 连接超时时间
     *  @param commu_timeout int 通讯超时时间
     */
    public static void setSSLTimeout(int connect_timeout, int commu_timeout) {
        // Both values are sent as decimal strings, e.g. (5000, 30000) produces
        // {"vpn_timeout_connect":"5000", "vpn_timeout_io":"30000"}.
        SPLibBridge.exeCmd("sys_set_ssl_timeout", String.format(Locale.ENGLISH, "{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}", connect_timeout, commu_timeout), null);
    }

    /**
     * 把程序包添加到网络钩子排除列表中
     * @param pkgname 包名称, 为空时清除排除列表
     */
    public static void addBypassPackageName(String pkgname) {
        // A null or empty name clears the whole list; a name already present is not added again,
        // so each package appears at most once.
        if(TextUtils.isEmpty(pkgname)) {
            PortalSession.bypassPkgNames.clear();
        } else if(!PortalSession.bypassPkgNames.contains(pkgname)){
            PortalSession.bypassPkgNames.add(pkgname);
        }
    }

    /**
     * 把特定的ip/port排除出监听范围
     * @param ip 主机地址名称或IP, 为空表示取消所有之前设置
     * @param port1 端口范围的一端
     * @param port2 端口范围的另一端
     */
    public static void addBypassAddress(String ip, int port1, int port2) {
        // The host is resolved with InetAddress.getByName, which may do a DNS lookup, so entries
        // are stored by numeric address. The ports are put in order, e.g. (8080, 80) becomes 80 to
        // 8080.
        if(TextUtils.isEmpty(ip)) {
            PortalSession.bypassAddresses.clear();
        } else {
            // Resolution errors are swallowed, so a bad host leaves the list unchanged.
            try {
                SPInetAddress newpi = new SPInetAddress();
                newpi.ip = InetAddress.getByName(ip).getHostAddress();
                newpi.port1 = Math.min(port1, port2);
                newpi.port2 = Math.max(port1, port2);

                // Ranges whose low end is 0 or 1, or whose high end is above 65535, are dropped
                // without notice.
                if(newpi.port1 > 1 && newpi.port2 < 65536) {
                    // When an entry for the same IP returns true from mergePort, nothing new is
                    // added; otherwise the range is appended as a new entry.
                    for(int i = 0; i < PortalSession.bypassAddresses.size(); i++) {
                        SPInetAddress pi = PortalSession.bypassAddresses.get(i);
                        if(pi.ip.equals(newpi.ip) && pi.mergePort(newpi.port1, newpi.port2)) {
                            return;
                        }
                    }
                    PortalSession.bypassAddresses.add(newpi);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     *  【网络钩子管理】
     *  设置WebView 的hook代理服务器, 提供http直接访问支持
     */
    public static void setWebViewProxy(WebView webview) {
        SPWebViewUtil.setProxy(webview, "127.0.0.1", getProxyPort());
    }

    /**
     *  获取当前用户能够访问的资源列表 (代理服务和网络层服务)
     */
    public static List<SPServiceInfo> getServiceList() {
        // Proxy services come first, then network-layer services; the session is reached through
        // the context that login stored.
        List<SPServiceInfo> ret = new ArrayList<>();
        ret.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
        ret.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
        return ret;
    }

    /**
     *  【网络钩子管理】
     *  通过回环代理服务器, 建立一个用户映射地址到动态SSL VPN资源
     *  @param host  目标主机名称或ip
     *  @param port  目标端口
     *  @return 映射的回环代理端口
     */
    public  static int mapToLoopback(String host, int port) {
        return SPLibBridge.openProxyMapping(0, host, port);
    }

    /**
     * 【网络钩子管理】
     * 通过本地回环代理建立到目标地址的连接 (HTTP CONNECT)
     * @param dst 目标地址
     * @param port 目标端口
     * @param timeout 连接超时时间
     * @param readTimeout 读超时时间, 大于0时生效
     * @param username 代理授权用户名
     * @param password 代理授权密码
     * @throws IOException 代理未返回200时抛出
     */
    public static Socket sconnect(String dst, int port, int timeout, int readTimeout, String username, String password) throws IOException {
        // Opens a TCP connection to the loopback proxy, sends a CONNECT with Basic credentials,
        // reads only the reply header, and returns the socket positioned just after it, ready for
        // tunnelled traffic.
        Socket clientSocket = new Socket();
        clientSocket.connect(getHttpProxy().address(), timeout);
        if(readTimeout > 0) {
            clientSocket.setSoTimeout(readTimeout); // 设置读超时
        }

        // The credentials are joined as "user:pass" and Base64 encoded with NO_WRAP, so the header
        // stays on one line; getBytes uses the platform default charset.
        String header = username + ":" + password;
        String headerEncoded = Base64.encodeToString(header.getBytes(), Base64.NO_WRAP);
        String httpconnect = "CONNECT " + dst + ":" + port + " HTTP/1.1\r\n" +
                "Proxy-Authorization: Basic " + headerEncoded + "\r\n" +
                "\r\n";

        //向代理发送CONNECT请求
        OutputStream respond = clientSocket.getOutputStream();
        respond.write(httpconnect.getBytes());

        InputStream readstream = clientSocket.getInputStream();

        //读取响应头, 直到空行为止
        String respondString = null;
        // The header is read one byte at a time into a 128-byte buffer, so no byte after the blank
        // line is taken from the stream.
        int readOffset, readCount = 0, readMax = 128;
        byte[] data = new byte[readMax];

        // The loop stops after CRLF CRLF, and the increment makes readOffset a byte count. For
        // example, "HTTP/1.1 200 Connection established\r\n\r\n" ends at index 38, which gives
        // readCount 39. A longer header stops the loop at 128 bytes.
        for(readOffset = 0; readOffset < readMax; readOffset++) {
            data[readOffset] = (byte) readstream.read();
            if(readOffset + 1 > 4 && data[readOffset - 3] == 0xD && data[readOffset - 2] == 0xA &&
                    data[readOffset - 1] == 0xD && data[readOffset] == 0xA ) {
                readOffset++;
                break;
            }
        }
        readCount = Math.min(readOffset, readMax);
        if(readCount > 0) {
            respondString = new String(data, 0, readCount, "UTF-8");
        }

        // Only a status line that starts exactly with "HTTP/1.1 200 " is accepted; any other
        // reply, or none, closes the socket and throws.
        if(respondString == null || !respondString.startsWith("HTTP/1.1 200 ")) {
            try {
                clientSocket.close();
            } catch (Exception e) {
            }
            throw new IOException("Connect failed");
        }
        return clientSocket;
    }

    /**
     * These overloads pass a read timeout of 0, which leaves SO_TIMEOUT unset, and default to null
     * credentials.
     */
    public static Socket sconnect(String host, int port, int timeout) throws IOException {
        return sconnect(host, port, timeout, 0, null, null);
    }

    public static Socket sconnect(String host, int port, int timeout, String username, String password) throws IOException {
        return sconnect(host, port, timeout, 0, username, password);
    }

    public static Socket sconnect(String host, int port, String username, String password) throws IOException {
        // Socket.connect takes its timeout in milliseconds, so this overload waits up to 6000 ms.
        return sconnect(host, port, 6000, username, password);
    }

    /**
     *  获取网络层VPN隧道状态的副本
     */
    public static SPTunStatus getTunnelStatus() {
        // Callers receive a clone, never the static SPNCService.tunnelStatus object itself.
        return SPNCService.tunnelStatus.clone();
    }

    /**
     *  诊断信息, silent为false时弹出信息框
     */
    public static String diagnose(Context context, boolean silent) {
        if(!silent) {
            SPPopupMsgBox.popup(context, "SDK 信息", "");
        }
        return "";
    }

    /**
     * Holds the one authentication task shared by login and logout. It is kept after completion so
     * verification-code calls can continue it, and is replaced only when a new host-based login
     * begins.
     */
    private static AtomicReference<SPAuthSDKTask> mAuthTask         = new AtomicReference<>(null);
}
