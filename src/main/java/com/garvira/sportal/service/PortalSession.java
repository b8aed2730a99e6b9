/*
 * Holds the single process-wide portal login session: credentials, auth server, account and user
 * policy data, plus a VPN endpoint kept in static fields. instance() creates it once, and the
 * constructor's init() binds the application context and loads configuration. init() also either
 * restores the cached session from private files or deletes those files when the app's package
 * time differs from the one stored. resetSessionData() pushes the current account, policy and
 * service lists to the native layer through SPLibBridge, and it runs after init, restore,
 * setUserdata and logout. setLogin always writes the four cache files back through persist(true).
 */
package com.garvira.sportal.service;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPHostsCache;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPTripleDes;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PortalSession {

    /**
     * These are the four private file names that persist() writes and reads; init and
     * deletePersistence delete the same set.
     */
    private static final String CACHE_LOGIN = "sp_cache_login";
    private static final String CACHE_AUTHSVR = "sp_cache_authsvr";
    private static final String CACHE_ME = "sp_cache_me";
    private static final String CACHE_USERDAT = "sp_cache_userdata";

    /**
     * Passed to the native layer through setBypass each time resetSessionData runs for a logged-in
     * user.
     */
    public static List<String> bypassPkgNames = new ArrayList<String>();
    public static List<SPInetAddress> bypassAddresses = new ArrayList<SPInetAddress>();
    /**
     * When true, resetSessionData sends "0" for both net_hook_enable and vspace_enable, whatever
     * the policy says.
     */
    public static AtomicBoolean hookDisabled = new AtomicBoolean(false);
    /**
     * Replaced by the Wi-Fi MAC when init runs.
     */
    public static String hwaddr = "00-00-00-00-00-00";
    public static SPProxyServerOption proxyServerOption = new SPProxyServerOption();
    /**
     * When true, persist deletes the cache files instead of reading or writing them, and does not
     * record the package time.
     */
    public static boolean disablePersist = false;

    private static PortalSession _instance;

    // vpn address
    private static String vpn_host = "";
    private static int vpn_port = 443;
    private static String vpn_sni = "";
    /**
     * Set from configuration, the cache or portalInfo in setUserdata. The five-argument
     * setVpnAddress passes its own flag to the bridge without storing it here.
     */
    private static boolean vpn_ip_fixed = false;

    /**
     * Saved to the cache encrypted with SPTripleDes and also used by makeLoginJSon.
     */
    public String username;
    public String password;

    private Context _context;
    private SPHostsCache _iphostCache;
    /**
     * Not persisted, so after a restore from cache it stays null until setLogin is called.
     */
    private SPLiteBundle _loginExtras;

    public SPPortalInfo portalInfo;
    public SPAuthServerInfo authsvr;
    public String app_identify;
    public GatewayReq loginBrokerReq;
    // 终端帐户以及保持在线相关信息
    private SPUserInfo _me;
    private SPUserDataInfo _userdata;

    private PortalSession(Context context) {
        username = "";
        password = "";
        portalInfo = new SPPortalInfo();
        authsvr = new SPAuthServerInfo();
        app_identify = "";
        loginBrokerReq = null;

        _me = new SPUserInfo();
        _userdata = new SPUserDataInfo();
        _iphostCache = new SPHostsCache();

        // With an empty host and force false, neither branch of setVpnAddress runs and the bridge
        // is not called; init sets the real address.
        setVpnAddress("", 443, null);
        loginBrokerReq = null;

        init(context);
    }

    /**
     * Later calls ignore their context and return the existing instance. A null context on the
     * first call leaves _context null for good, because init runs only from the constructor.
     */
    public static synchronized PortalSession instance(Context context) {
        if (_instance != null)
            return _instance;
        _instance = new PortalSession(context);
        return _instance;
    }

    /**
     * Re-pushes the in-memory session to the bridge without reloading it from the cache files.
     */
    public static PortalSession restore(Context context) {
        PortalSession psm = instance(context);
        psm.resetSessionData();
        return psm;
    }

    private void init(Context context) {
        if (context == null || _context != null)
            return;
        _context = context.getApplicationContext();

        SPNetUtil.isNetworkAvailable(_context);
        hwaddr = SPNetUtil.getWifiMac(_context);
        SPDeviceUtil.getDeviceInfo(_context);

        // A changed package time, as after installing a new build, discards the caches. The stored
        // time is 0 before any persist, so a first run also deletes. Deleting does not record the
        // new time; that happens at the end of the next persist call.
        long upt_t1 = SPSystemUtil.getAppPackTime(_context);
        long upt_t2 = _context.getSharedPreferences("sportal", 0).getLong("app_build_time", 0L);
        if (upt_t2 != upt_t1) {
            SPFileUtil.deletePrivateFile(_context, CACHE_LOGIN);
            SPFileUtil.deletePrivateFile(_context, CACHE_AUTHSVR);
            SPFileUtil.deletePrivateFile(_context, CACHE_ME);
            SPFileUtil.deletePrivateFile(_context, CACHE_USERDAT);
        } else if (upt_t1 > 0) {
            persist(false);
        }
        // A non-empty configured host overrides the cached one. The port is replaced only when the
        // configured port is not 443, so a cached 8443 with a configured 443 stays 8443.
        SPortalConf sportalConf = SPortalConf.load(_context);
        app_identify = sportalConf.app_identify;

        if (!TextUtils.isEmpty(sportalConf.vpn_host)) {
            vpn_host = sportalConf.vpn_host;
            if (sportalConf.vpn_port != 443)
                vpn_port = sportalConf.vpn_port;
            vpn_sni = sportalConf.vpn_sni;
            vpn_ip_fixed = sportalConf.vpn_ip_fixed;
            SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, vpn_ip_fixed);
        }

        // When persist(false) ran, setUserdata has already pushed this data once; this call pushes
        // it again.
        resetSessionData();
    }

    public static String vpnHost() {
        return vpn_host;
    }

    public static int vpnPort() {
        return vpn_port;
    }

    public static String vpnSNI() {
        return vpn_sni;
    }

    public boolean isLogin() {
        return _me.uid > 0;
    }

    public static void setVpnAddress(String host, int port, String sni) {
        setVpnAddress(host, port, sni, false);
    }

    public static void setVpnAddress(String host, int port, String sni, boolean force) {
        setVpnAddress(host, port, sni, force, false);
    }

    /**
     * Stores and sends new values only when the port is positive, the host is non-empty, and host,
     * port or SNI differ from the stored ones. Otherwise, force re-sends the stored values and
     * ignores the arguments, except for address_fixed.
     */
    public static void setVpnAddress(String host, int port, String sni, boolean force, boolean address_fixed) {
        if (port > 0 && !TextUtils.isEmpty(host) &&
                (!SPStringUtil.equals(vpn_host, host) || vpn_port != port || !SPStringUtil.equals(vpn_sni, sni))) {
            vpn_host = (TextUtils.isEmpty(host) ? "" : host);
            vpn_port = port;
            vpn_sni = sni;
            SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, address_fixed);
        } else if (force) {
            SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, address_fixed);
        }
    }

    /**
     * A non-null user is copied into the existing _me object. Null clears the account and the
     * three user-data lists, then resets the native session. Both paths write the cache.
     */
    public void setLogin(SPUserInfo me, SPLiteBundle extras) {
        loginBrokerReq = null;
        if (me != null) {
            _loginExtras = extras == null ? new SPLiteBundle() : extras;
            _me.copyFrom(me);
        } else {
            _me.copyFrom(new SPUserInfo());
            _userdata.iphosts.clear();
            _userdata.proxySvcList.clear();
            _userdata.ncSvcList.clear();
            resetSessionData();
        }
        persist(true);
    }

    public SPUserInfo me() {
        return _me;
    }

    public SPUserDataInfo userdata() {
        return _userdata;
    }

    /**
     * Null is replaced by an empty SPUserDataInfo. vpn_ip_fixed is refreshed from portalInfo
     * before the data is pushed.
     */
    public void setUserdata(SPUserDataInfo userdata) {
        _userdata = userdata != null ? userdata : new SPUserDataInfo();
        vpn_ip_fixed = portalInfo.vpnIPFixed;
        resetSessionData();
    }

    public boolean isTunnelEnable() {
        return SPLibBridge.isTunnelEnabled();
    }

    /**
     * The bridge returns the resulting tunnel state. NC services follow that state only when the
     * policy enables them and at least one NC service is configured.
     */
    public boolean setTunnelEnable(boolean enable) {
        boolean is_tunnel_enabled = SPLibBridge.setTunnelEnabled(enable);

        if (_userdata.policy.pkgappNCEnable && _userdata.ncSvcList.size() > 0) {
            SPNCServiceManagement.startOrStopNC(_context, is_tunnel_enabled, true, true);
        }
        return is_tunnel_enabled;
    }

    /**
     * For a logged-in user, builds the parameter set, installs the bypass lists first, then sends
     * proxy services followed by NC services and finally syncs the host cache.
     */
    public void resetSessionData() {
        if (_me.uid > 0) {
            Properties params = new Properties();
            params.put("eid", String.valueOf(_me.eid));
            params.put("username", _me.username);
            params.put("auth_type", String.valueOf(_me.authsvr.sub_type));
            params.put("ticket", _me.ticketstr);
            // A stored authJStr takes precedence, and a login JSON is built only when it is empty.
            if (TextUtils.isEmpty(_me.authJStr)) {
                params.put("login_json", makeLoginJSon());
            } else {
                params.put("login_json", _me.authJStr);
            }
            // The value is inverted: noBlockHeaderEnabled true sends "0".
            params.put("tunnel_block_tlv", (_userdata.noBlockHeaderEnabled) ? "0" : "1");
            params.put("sslsmx_cipher", _userdata.smxAlgCipher);
            if (hookDisabled.get()) {
                params.put("net_hook_enable", "0");
                params.put("vspace_enable", "0");
            } else {
                params.put("net_hook_enable", (_userdata.proxySvcList.size() > 0) ? "1" : "0");
                params.put("vspace_enable", (_userdata.policy.vspaceEnable) ? "1" : "0");
            }

            SPLibBridge.setBypass(bypassAddresses, bypassPkgNames);
            List<SPServiceInfo> serviceList = new ArrayList<SPServiceInfo>();
            serviceList.addAll(_userdata.proxySvcList);
            serviceList.addAll(_userdata.ncSvcList);
            SPLibBridge.setUserData(_me.uid, params, serviceList, _userdata.iphosts, _userdata.policy, _userdata.loads, proxyServerOption);

            flushIPHost();
        } else {
            // When logged out, the native data is cleared on a new thread, so this method returns
            // before the bridge call finishes.
            new Thread() {
                @Override
                public void run() {
                    SPLibBridge.setUserData(0, null, null, null, null, null, null);
                }
            }.start();
        }
    }

    /**
     * Returns an empty string when no user is logged in.
     */
    public String makeLoginJSon() {
        if (_me.uid > 0) {
            return LoginReq.makeLoginJSon(authsvr.id, authsvr.sub_id, authsvr.sub_type, username, password, vpn_host, true, _me.ticketstr, _loginExtras);
        }
        return "";
    }

    // 保证IP-HOST缓存跟服务器配置保持同步
    public void flushIPHost() {
        _iphostCache.flushCache(_userdata.iphosts);
    }

    /**
     * setLogin(null, null) writes empty cache files through persist(true), and the following
     * delete then removes them, so the files end up gone.
     */
    public void cleanup() {
        SPNCServiceManagement.stopNC(_context);
        setLogin(null, null);
        deletePersistence();
    }

    /**
     * Uses Context.deleteFile directly and ignores any failure.
     */
    private void deletePersistence() {
        try {
            _context.deleteFile(CACHE_LOGIN);
            _context.deleteFile(CACHE_AUTHSVR);
            _context.deleteFile(CACHE_ME);
            _context.deleteFile(CACHE_USERDAT);
        } catch (Exception ignored) {
        }
    }

    /**
     * write true serializes the current state. write false loads it, falls back to defaults for
     * missing files, pushes the VPN address and hands user data to setUserdata. Nothing happens
     * without a context.
     */
    private void persist(boolean write) {
        if (_context == null)
            return;
        if (disablePersist) {
            deletePersistence();
            return;
        }
        if (write) {
            Properties login_data = new Properties();
            login_data.put("vpn_host", vpn_host);
            login_data.put("vpn_port", vpn_port);
            login_data.put("vpn_sni", SPStringUtil.opt(vpn_sni));
            login_data.put("vpn_ip_fixed", vpn_ip_fixed ? "1" : "0");
            // Credentials are stored only in SPTripleDes-encrypted form.
            login_data.put("username", SPTripleDes.encrypt(username));
            login_data.put("password", SPTripleDes.encrypt(password));
            SPFileUtil.writeObject(_context, CACHE_LOGIN, login_data);
            SPFileUtil.writeObject(_context, CACHE_AUTHSVR, authsvr);
            // The extra field is detached only while _me is serialized and then restored, so the
            // cache file never holds it.
            JSONObject extra = _me.extra;
            _me.extra = null;
            SPFileUtil.writeObject(_context, CACHE_ME, _me);
            _me.extra = extra;
            SPFileUtil.writeObject(_context, CACHE_USERDAT, _userdata);
        } else {
            // A missing login file becomes an empty Properties, giving host "", port 443, empty
            // SNI and a non-fixed address.
            Properties login_data = (Properties) SPFileUtil.readObject(_context, CACHE_LOGIN);
            if (login_data == null)
                login_data = new Properties();

            vpn_host = login_data.getProperty("vpn_host", "");
            vpn_port = SPStringUtil.propOptInt(login_data, "vpn_port", 443);
            vpn_sni = login_data.getProperty("vpn_sni", "");
            vpn_ip_fixed = login_data.getProperty("vpn_ip_fixed", "").equals("1") ? true : false;
            SPLibBridge.setVpnAddress(vpn_host, vpn_port, vpn_sni, vpn_ip_fixed);

            username = SPTripleDes.decrypt(login_data.getProperty("username", ""));
            password = SPTripleDes.decrypt(login_data.getProperty("password", ""));

            authsvr = (SPAuthServerInfo) SPFileUtil.readObject(_context, CACHE_AUTHSVR);
            if (authsvr == null)
                authsvr = new SPAuthServerInfo();

            _me = (SPUserInfo) SPFileUtil.readObject(_context, CACHE_ME);
            if (_me == null)
                _me = new SPUserInfo();
            // Links the restored user to the restored auth server, so both refer to the same
            // object.
            _me.authsvr = authsvr;

            SPUserDataInfo userdata = (SPUserDataInfo) SPFileUtil.readObject(_context, CACHE_USERDAT);
            setUserdata((userdata != null) ? userdata : new SPUserDataInfo());
        }
        // Records the current package time after either a read or a write, so the next init will
        // accept these files.
        _context.getSharedPreferences("sportal", 0).edit().putLong("app_build_time", SPSystemUtil.getAppPackTime(_context)).apply();
    }
}
