/*
 * Bridges Java callers to a native secure-portal library in two ways. Commands go either straight
 * through a native call, which takes a JSON request and a response buffer sized by the caller, or
 * as JSON-RPC 2.0 frames over a loopback TCP socket to the local proxy port that the native side
 * reports. initLibrary starts a background thread that loads the native libraries, sends device
 * and storage details, sets the Java log level, installs preset SSL fingerprints from assets and
 * then replays queued RPC calls. Loopback calls made while the proxy port is still 0 are held in a
 * shared synchronized list. performPendingTasks drains that list, and it also runs before every
 * later loopback call. Several setters move their work onto a new thread when called on the main
 * thread, so those setters return before the command has run.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayLink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLibBridge {
    /**
     * Tunnel modes sent as the "mode" field of tunnel_set_option by setTunnelOptions.
     */
    public static final int MODE_RELAY = 0x000;
    public static final int MODE_PROXY_PROXY = 0x010;
    public static final int MODE_PROXY_MAPPING = 0x011;

    /**
     * The low four bits carry the SMX number and the 0x10 bit marks two-way SSL. These can be
     * OR-ed together, for example SSL_FLAG_SMX_SM2 | SSL_FLAG_TWOWAY gives 0x12, which
     * setTunnelOptions splits back into ssl_smx 2 and two_way 1.
     */
    public static final int SSL_FLAG_SMX_SM1 = 1;
    public static final int SSL_FLAG_SMX_SM2 = 2;
    public static final int SSL_FLAG_SMX_SM3 = 3;
    public static final int SSL_FLAG_SMX_SM4 = 4;
    public static final int SSL_FLAG_TWOWAY = 0x10;

    /**
     * Set by the first initLibrary call and never cleared here, so the background setup thread is
     * started at most once per such sequence of calls.
     */
    private static AtomicBoolean _initialized = new AtomicBoolean(false);
    /**
     * Request id counter for loopback JSON-RPC. Because incrementAndGet runs before the first
     * send, the first request carries id 2.
     */
    private static AtomicInteger _jsonrpc_id = new AtomicInteger(1);
    /**
     * Loopback calls that could not be sent because the proxy port was not ready yet. Calls from
     * any thread add to this list, while performPendingTasks copies it and then clears it.
     */
    private static List<JRPCTask> _jsonrpc_tasks = Collections.synchronizedList(new ArrayList<>());

    /**
     * A deferred loopback call. The JSONObject is kept by reference, so any change the caller
     * makes to it before the replay is what gets sent.
     */
    private static class JRPCTask {
        String cmd;
        JSONObject req_json;

        public JRPCTask(String cmd, JSONObject req_json) {
            this.cmd = cmd;
            this.req_json = req_json;
        }
    }

    /**
     * Only the first call does work: it marks the library as initialized and starts the setup
     * thread, then sleeps 50 ms and polls for the proxy port for up to about one second before
     * returning false. Every later call returns true at once, without waiting.
     */
    public static boolean initLibrary(Context context) {
        if (_initialized.get()) {
            return true;
        }
        _initialized.set(true);
        // The runnable carries the application context as mUserObject, and every step below reads
        // it from there.
        new Thread(new SPRunnable<Context>(context.getApplicationContext()) {
            @Override
            public void run() {
                LibSecurePortal.systemLoadLibrary("xwalkcore");
                LibSecurePortal.systemLoadLibrary("xwalkdummy");

                // An empty command name with an empty JSON object is the first native command
                // issued on this thread, and its response is ignored.
                exeCmdEx("", new JSONObject());

                // Any error from probing storage is swallowed so that the rest of the setup still
                // runs.
                try {
                    SPFileUtil.probeStorage(mUserObject);
                } catch (Throwable e) {
                }

                Map<String, String> device_infos = SPDeviceUtil.getDeviceInfo(mUserObject);
                // The device and app details are gathered into one object and sent once, as
                // sys_set_info.
                JSONObject sys_json = new JSONObject();
                SPJSONUtil.put(sys_json, "os", "Android");
                SPJSONUtil.put(sys_json, "os_version", Build.VERSION.RELEASE);
                SPJSONUtil.put(sys_json, "dev_model", Build.MODEL);
                SPJSONUtil.put(sys_json, "dev_id", device_infos.get("devid"));
                SPJSONUtil.put(sys_json, "dev_imei", device_infos.get("imei"));
                SPJSONUtil.put(sys_json, "pkgname", LibSecurePortal.jniGetValue(mUserObject, "packagename"));
                SPJSONUtil.put(sys_json, "wifi_mac", LibSecurePortal.jniGetValue(mUserObject, "wifi_mac"));
                SPJSONUtil.put(sys_json, "os_version_code", Build.VERSION.SDK_INT);
                SPJSONUtil.put(sys_json, "android_id", LibSecurePortal.jniGetValue(mUserObject, "android_id"));

                SPJSONUtil.put(sys_json, "app_priv_path", LibSecurePortal.jniGetValue(mUserObject, "private_dir"));

                String sd_card_path = SPFileUtil.getSdCardPath();
                // The log directory is the logs folder under this package's data folder on the sd
                // card path. The result of mkdirs is not checked, so the absolute path is sent
                // even if the directory could not be created.
                String log_dir = sd_card_path + "/Android/data/" + mUserObject.getPackageName() + "/logs/";
                File f = new File(log_dir);
                f.mkdirs();
                SPJSONUtil.put(sys_json, "log_dir", f.getAbsolutePath());

                SPJSONUtil.put(sys_json, "droid_sdcard", SPFileUtil.getSdCardPath());
                SPJSONUtil.put(sys_json, "droid_extsdcard", SPFileUtil.getExtSdCardPath(mUserObject));
                exeCmd("sys_set_info", sys_json.toString());

                // The native side reports its log level name, and that name sets the Java log
                // level so both sides log at the same level.
                SPMsgRspEmpty empty = exeCmdEx("get_debug", new JSONObject());
                int debug = empty.json.optInt("debug");
                String log_level = empty.json.optString("log_level_name");

                SPLog.setLevelByName(log_level);

                SPSystemUtil.sleepEx(200);

                // preset SSL fingerprints shipped in the assets
                String strText = SPFileUtil.readAssetsText(mUserObject, "sportal_ssl.conf");
                if (!TextUtils.isEmpty(strText)) {
                    JSONObject ssls = SPJSONUtil.parseObject(strText);
                    JSONArray fps = (JSONArray) ssls.opt("fingerprints");
                    // Each asset entry gives its host under "host" or, failing that, "hostname",
                    // with the port defaulting to 443. An entry that is not an object, or whose
                    // handling throws, is skipped on its own by the catch below.
                    for (int i = 0; fps != null && i < fps.length(); i++) {
                        try {
                            JSONObject conf = (JSONObject) fps.get(i);
                            String host = conf.optString("host");
                            if (TextUtils.isEmpty(host)) {
                                host = conf.optString("hostname");
                            }
                            int port = conf.optInt("port", 443);
                            String fp = conf.optString("fingerprint");

                            // On this background thread the call runs synchronously over loopback.
                            // If the port is still 0, the call is queued instead.
                            putSSLFingerprint(host, port, fp);
                        } catch (Throwable e) {
                        }


                    }
                }

                // Replays every call queued while the port was 0. This includes fingerprints from
                // the loop above and calls made by other threads before setup finished.
                performPendingTasks();
            }
        }).start();

        // The short pause lets the setup thread start before the blocking port poll below.
        SPSystemUtil.sleepEx(50);

        // Blocks for up to about one second waiting for the native side to report a port. The
        // returned value is discarded.
        getProxyPort();

        return false;
    }

    /**
     * Passes the buffer length to the native side as the response capacity, using 0 when there is
     * no buffer, and sends "{}" in place of an empty request. The native return code is returned
     * unchanged.
     */
    public static int exeCmd(String cmd_name, String json_str, byte[] buff_rsp) {
        int rsplen = buff_rsp == null ? 0 : buff_rsp.length;
        return LibSecurePortal.nativeExeCmd(cmd_name, TextUtils.isEmpty(json_str) ? "{}" : json_str, buff_rsp, rsplen);
    }


    /**
     * Uses a fixed 10240-byte response buffer. The errcode and errmsg of the result come from the
     * "_errcode" (default 0) and "_errmsg" fields of the parsed response, which replace the native
     * return value stored just before.
     */
    public static SPMsgRspEmpty exeCmdEx(String cmd_name, JSONObject json) {
        PLog.v("SPLibBridge.exeCmdEx cmd=%s, json=%s", cmd_name, json != null ? json.toString() : "");
        SPMsgRspEmpty sp_rsp_empty = new SPMsgRspEmpty();
        int bufflen = 10240;
        byte[] buff_rsp = new byte[bufflen];
        sp_rsp_empty.errcode = exeCmd(cmd_name, json != null ? json.toString() : "{}", buff_rsp);
        sp_rsp_empty.json = SPJSONUtil.parseObject(new String(buff_rsp));
        sp_rsp_empty.errcode = sp_rsp_empty.json.optInt("_errcode", 0);
        sp_rsp_empty.errmsg = sp_rsp_empty.json.optString("_errmsg");
        return sp_rsp_empty;
    }

    private static int exeCmd(String cmd_name, String json_str) {
        return exeCmd(cmd_name, TextUtils.isEmpty(json_str) ? "{}" : json_str, null);
    }

    private static int exeCmd(String cmd_name) {
        return exeCmd(cmd_name, "{}", null);
    }

    /**
     * Makes one native read and then up to 20 more, 50 ms apart, so it gives up after about one
     * second and returns 0 if the port is still unset. Every loopback path depends on this value.
     */
    public static int getProxyPort() {
        int port = LibSecurePortal.nativeGetPort(16, "", 0);
        for (int i = 0; i < 20; i++) {
            if (port != 0) {
                break;
            }
            SPSystemUtil.sleepEx(50);

            port = LibSecurePortal.nativeGetPort(16, "", 0);
        }
        return port;
    }

    /**
     * Asks the native side for a mapped port using selector 17 with the target ip and port, and
     * returns that value as is.
     */
    public static int openProxyMapping(int dport, String ip, int port) {
        return LibSecurePortal.nativeGetPort(17, ip, port);
    }

    public static void setVpnAddress(String vpn_ip, int vpn_port, String vpn_sni, boolean vpn_ip_fixed) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "vpn_host", vpn_ip);
        SPJSONUtil.put(json, "vpn_port", vpn_port);
        SPJSONUtil.put(json, "vpn_sni", vpn_sni);
        // The operators bind as (vpn_ip_fixed || isHostResolveOnce()) ? "1" : "0", so either
        // condition alone sends "1".
        SPJSONUtil.put(json, "vpn_ip_fixed", vpn_ip_fixed || SPOEM.isHostResolveOnce() ? "1" : "0");

        SPRunnable<String> job = new SPRunnable<String>(json.toString()) {
            @Override
            public void run() {
                exeCmd("session_set_vpn", mUserObject);
            }
        };

        // On the main thread the native call runs on a new thread and this method returns before
        // it finishes. On any other thread it runs inline.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(job).start();
        } else {
            job.run();
        }
    }

    /**
     * Each address becomes {"ip", "port"} with a TCP port range; for example port1 80 and port2
     * 443 give "tcp:80-443". A null or empty list still sends an empty array, so both keys are
     * always present.
     */
    public static void setBypass(final List<SPInetAddress> addresses, final List<String> pkgnames) {
        final Thread td = new Thread() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                JSONArray array_addr = new JSONArray();
                if (addresses != null && addresses.size() > 0) {
                    for (SPInetAddress address : addresses) {
                        JSONObject json = new JSONObject();
                        SPJSONUtil.put(json, "ip", address.ip);
                        SPJSONUtil.put(json, "port", "tcp:" + address.port1 + "-" + address.port2);
                        array_addr.put(json);
                    }
                }
                SPJSONUtil.put(data, "address", array_addr);

                JSONArray array_pkgs = new JSONArray();
                if (pkgnames != null && pkgnames.size() > 0) {
                    for (String pkgname : pkgnames) {
                        array_pkgs.put(pkgname);
                    }
                }
                SPJSONUtil.put(data, "pkgname", array_pkgs);

                exeCmd("session_set_bypass", data.toString());
            }
        };
        // run() executes the body on the current thread without starting a new one. Only the main
        // thread starts td.
        if (SPSystemUtil.isRunInMainThread()) {
            td.start();
        } else {
            td.run();
        }
    }

    /**
     * On the main thread this method starts a new thread that calls itself again, then returns.
     * For uid > 0 the usrinfo, policy, proxySvcList and iphosts arguments are dereferenced and
     * must not be null, while loads and proxyOption may be null. For uid <= 0 only the uid is
     * sent.
     */
    public static void setUserData(final int uid,
                                   final Properties usrinfo,
                                   final List<SPServiceInfo> proxySvcList,
                                   final List<IPHost> iphosts,
                                   final SPUserPolicy policy,
                                   final List<SPLoadItem> loads,
                                   final SPProxyServerOption proxyOption) {
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    setUserData(uid, usrinfo, proxySvcList, iphosts, policy, loads, proxyOption);
                }
            }.start();

            return;
        }

        JSONObject json_msg = new JSONObject();
        String svalue = Integer.toString(uid);
        SPJSONUtil.put(json_msg, "uid", svalue);

        if (uid > 0) {
            SPJSONUtil.put(json_msg, "oem_name", SPApplication.oemName());

            SPJSONUtil.put(json_msg, "eid", usrinfo.getProperty("eid", ""));
            SPJSONUtil.put(json_msg, "auth_type", usrinfo.getProperty("auth_type", ""));
            SPJSONUtil.put(json_msg, "username", usrinfo.getProperty("username", ""));
            SPJSONUtil.put(json_msg, "ticket", usrinfo.getProperty("ticket", ""));

            // raw JSON is sent base64-encoded, anything else as is
            String login_json = usrinfo.getProperty("login_json", "");
            if (!TextUtils.isEmpty(login_json)) {
                if (login_json.charAt(0) == '{') {
                    SPJSONUtil.put(json_msg, "login_json", Base64.encodeToString(login_json.getBytes(), Base64.NO_WRAP));
                } else {
                    SPJSONUtil.put(json_msg, "login_json", login_json);
                }
            }

            SPJSONUtil.put(json_msg, "tunnel_block_tlv", usrinfo.getProperty("tunnel_block_tlv", "0"));

            String cipher_alg = usrinfo.getProperty("sslsmx_cipher", "");
            // The SMX version is derived from the cipher name, and the same value is sent as both
            // sslsmx_enable and sslsmx_version.
            int sslsmx = GatewayLink.getSSLSMXVersion(cipher_alg);
            SPJSONUtil.put(json_msg, "sslsmx_enable", String.valueOf(sslsmx));
            SPJSONUtil.put(json_msg, "sslsmx_version", String.valueOf(sslsmx));
            SPJSONUtil.put(json_msg, "sslsmx_alg_cipher", cipher_alg);

            SPJSONUtil.put(json_msg, "vspace_enable", policy.vspaceEnable ? "1" : "0");
            SPJSONUtil.put(json_msg, "vspace_algo", policy.vspaceAlgo);
            SPJSONUtil.put(json_msg, "net_hook_enable", usrinfo.getProperty("net_hook_enable", "1"));

            JSONArray array = new JSONArray();
            for (SPServiceInfo svs : proxySvcList) {
                JSONObject svc_json = svs.toJSON();
                array.put(svc_json);
            }
            SPJSONUtil.put(json_msg, "service", array);

            JSONArray array_hosts = new JSONArray();
            for (IPHost ip : iphosts) {
                String str_host = ip.ip + " " + ip.host;
                array_hosts.put(str_host);
            }
            SPJSONUtil.put(json_msg, "hosts", array_hosts);

            SPJSONUtil.put(json_msg, "inet_blocking_enable", policy.inetBlockingEnable ? "1" : "0");
            JSONArray array_black = new JSONArray();
            for (SPIPRange r : policy.inetBlockingBlackList) {
                array_black.put(SPIPUtil.longToIP(r.start) + "-" + SPIPUtil.longToIP(r.end));
            }
            SPJSONUtil.put(json_msg, "inet_blocking_blacks", array_black);

            JSONArray array_load = new JSONArray();
            if (loads != null) {
                for (SPLoadItem load : loads) {
                    JSONObject json_load = new JSONObject();
                    SPJSONUtil.put(json_load, "host", load.host);
                    SPJSONUtil.put(json_load, "port", String.valueOf(load.port));
                    SPJSONUtil.put(json_load, "load", String.valueOf(load.load));
                    array_load.put(json_load);
                }
            }
            SPJSONUtil.put(json_msg, "loads", array_load);

            // When no option is given, a freshly initialized default option is sent, so the key is
            // always present.
            SPJSONUtil.put(json_msg, "proxy_option", (proxyOption == null ? new SPProxyServerOption().initialize() : proxyOption).toJSON());

            JSONArray array_whites = new JSONArray();
            JSONArray array_white_dirs = new JSONArray();
            // Both lists are ';'-separated strings whose entries are trimmed and whose blank
            // entries are dropped, so " a.b ; ;c " yields ["a.b","c"]. The lists are filled only
            // when vspace is enabled; otherwise empty arrays are sent.
            if (policy.vspaceEnable) {
                if (policy.vspaceWhiteList != null) {
                    String[] wl = policy.vspaceWhiteList.split(";");
                    for (int i = 0; i < wl.length; i++) {
                        String pkgname = wl[i].trim();
                        if (pkgname.length() > 0) {
                            array_whites.put(pkgname);
                        }
                    }
                }
                if (policy.vspaceBlackList != null) {
                    String[] wl = policy.vspaceBlackList.split(";");
                    for (int i = 0; i < wl.length; i++) {
                        String dir = wl[i].trim();
                        if (dir.length() > 0) {
                            array_white_dirs.put(dir);
                        }
                    }
                }
            }
            SPJSONUtil.put(json_msg, "vspace_whites", array_whites);
            SPJSONUtil.put(json_msg, "vspace_blacks", array_white_dirs);
        }

        // This is sent over loopback, so it is queued if the proxy port is not ready yet. The
        // rooted-device erase below runs only after the send, and only when the policy asks for
        // it.
        loopbackExeCmdEx("session_set_userdata", json_msg);
        if (uid > 0) {
            if (policy != null) {
                if (policy.vspaceEraseOnRooted && SPDeviceUtil.isRooted()) {
                    eraseVSpace();
                }
            }
        }
    }

    /**
     * Runs on the calling thread with no main-thread hand-off. utun_ip is sent under both
     * "utun_ip" and "ip", match_domains is added as an empty array only when dns_gateway is set,
     * and filter_enable is always "1". Null service or DNS lists are sent as empty arrays.
     */
    public static void setNCConfig(final String vpn_host,
                                   final int vpn_port,
                                   final String utun_ip,
                                   final boolean dns_gateway,
                                   final List<SPServiceInfo> proxySvcList,
                                   final List<String> dnsList,
                                   final List<String> unused_resvSuffixList) {
        JSONObject json_msg = new JSONObject();
        SPJSONUtil.put(json_msg, "vpn_host", vpn_host);
        SPJSONUtil.putStr(json_msg, "vpn_port", vpn_port);
        SPJSONUtil.put(json_msg, "utun_ip", utun_ip);

        SPJSONUtil.put(json_msg, "ip", utun_ip);
        SPJSONUtil.put(json_msg, "oem_name", SPApplication.oemName());

        SPJSONUtil.put(json_msg, "dns_gateway", dns_gateway ? "1" : "0");
        if (dns_gateway) {
            SPJSONUtil.put(json_msg, "match_domains", new JSONArray());
        }
        SPJSONUtil.put(json_msg, "filter_enable", "1");

        JSONArray array_services = new JSONArray();
        JSONArray array_dns = new JSONArray();
        if (proxySvcList != null) {
            for (SPServiceInfo svs : proxySvcList) {
                array_services.put(svs.toJSON());
            }
        }
        if (dnsList != null) {
            for (String dns : dnsList) {
                array_dns.put(dns);
            }
        }
        SPJSONUtil.put(json_msg, "service", array_services);
        SPJSONUtil.put(json_msg, "dns", array_dns);

        exeCmd("session_set_ncdata", json_msg.toString());
    }

    public static int setSSLCertificate(String pfx_base64, String password, int smx_version) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "pfx_base64", pfx_base64);
        SPJSONUtil.put(json, "password", password);
        SPJSONUtil.put(json, "sslsmx_version", String.valueOf(smx_version));

        // Returns the native return code directly; no response body is read.
        return exeCmd("ssl_certificate_set", json.toString());
    }

    /**
     * When called on the main thread, the loopback call runs on a new thread and 0 is returned at
     * once, so the real result is lost. On other threads the "_errcode" of the response is
     * returned.
     */
    public static int putSSLFingerprint(String host, int port, String fingerprint) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "host", host);
        SPJSONUtil.putStr(json, "port", port);
        SPJSONUtil.put(json, "fingerprint", fingerprint);

        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    loopbackExeCmdEx("ssl_fingerprint_put", json);
                }
            }.start();
        } else {
            return loopbackExeCmdEx("ssl_fingerprint_put", json).errcode;
        }

        return 0;
    }

    /**
     * The network-on-main-thread guard runs before anything is sent. The check goes through the
     * generic "message" command, tagged by its msgid, and succeeds only when the native call
     * returns 0.
     */
    public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint) {
        SPNetUtil.networkOnMainThreadException();

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "host", host);
        SPJSONUtil.put(json, "servername", servername);
        SPJSONUtil.putStr(json, "port", port);
        SPJSONUtil.put(json, "fingerprint", fingerprint);
        SPJSONUtil.put(json, "msgid", "ssl_fingerprint_check");

        int ret = exeCmd("message", json.toString());

        return ret == 0;
    }

    /**
     * The sm2_alg argument is sent under the key "app". The call goes over loopback, so it is
     * queued, and its result is empty, if the proxy port is not ready.
     */
    public static SPMsgRspEmpty setSSLSMX(String cipher, String container, String sm2_alg, String pin) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "cipher", SPStringUtil.opt(cipher));
        SPJSONUtil.put(json, "container", SPStringUtil.opt(container));
        SPJSONUtil.put(json, "app", SPStringUtil.opt(sm2_alg));
        SPJSONUtil.put(json, "pin", SPStringUtil.opt(pin));

        return loopbackExeCmdEx("sys_set_ssl_smx", json);
    }

    public static int setTunnelOptions(int mode, int port, int sslsmx, byte[] auth) {
        JSONObject json = new JSONObject();
        SPJSONUtil.putStr(json, "mode", mode);
        SPJSONUtil.putStr(json, "app_port", port);
        // Splits the combined flag, for example 0x12 gives two_way 1 and ssl_smx 2. An auth value
        // of null is sent as an empty string.
        SPJSONUtil.putStr(json, "two_way", (sslsmx & SSL_FLAG_TWOWAY) > 0 ? 1 : 0);
        SPJSONUtil.putStr(json, "ssl_smx", sslsmx & 0x0F);
        SPJSONUtil.putStr(json, "svcid", 0);
        SPJSONUtil.put(json, "auth", auth != null ? Base64.encodeToString(auth, Base64.NO_WRAP) : "");

        return exeCmd("tunnel_set_option", json.toString());
    }

    public static int getWhoami() {
        return exeCmd("session_get_whoami");
    }

    public static void eraseVSpace() {
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    exeCmd("vspace_erase");
                }
            }.start();
        } else {
            exeCmd("vspace_erase");
        }
    }

    /**
     * The hook state is read from the "net" field of a 128-byte response, and any value above 0
     * counts as hooking.
     */
    public static boolean isNetHooking() {
        byte[] buff_rsp = new byte[128];
        exeCmd("sys_get_hook", "{}", buff_rsp);
        JSONObject json = SPJSONUtil.parseObject(new String(buff_rsp));
        return json.optInt("net") > 0;
    }

    public static boolean isTunnelEnabled() {
        byte[] buff_rsp = new byte[128];
        // Reads the current state by sending state "0". setTunnelEnabled below sends "1" to enable
        // and "2" to disable, and both methods report the tunnel_enable field that comes back.
        exeCmd("session_set_tunnel", "{\"state\":\"0\"}", buff_rsp);
        JSONObject json = SPJSONUtil.parseObject(new String(buff_rsp));
        return json.optInt("tunnel_enable") > 0;
    }

    public static boolean setTunnelEnabled(boolean enabled) {
        byte[] buff_rsp = new byte[128];
        exeCmd("session_set_tunnel", String.format(Locale.ENGLISH, "{\"state\":\"%d\"}", enabled ? 1 : 2), buff_rsp);
        JSONObject json = SPJSONUtil.parseObject(new String(buff_rsp));
        return json.optInt("tunnel_enable") > 0;
    }

    public static boolean isDebug() {
        // Only the native return code is used: any nonzero value means debug.
        return exeCmd("get_debug") != 0;
    }

    /**
     * Copies the source to a backup named after src_file plus '.' plus the current millisecond
     * time, then runs the native crypt. On success the backup is deleted; on failure the source is
     * deleted and restored from the backup. The password is sent base64-encoded.
     */
    public static boolean encryptFile(boolean encrypt, String src_file, final String encrypted_file, String pwd) {
        byte[] buff_rsp = new byte[128];

        boolean ret = true;
        String path = SPFileUtil.getSdCardPath() + "/Android/data/.secureportal/encrypt";
        new File(path).mkdirs();
        // keep a copy of the source to restore it if the operation fails
        File backup = new File(src_file + '.' + System.currentTimeMillis());
        SPFileUtil.copyFile(new File(src_file), backup);

        String real_src = SPFileUtil.realpath(src_file);
        String real_enced = SPFileUtil.realpath(encrypted_file);
        // An empty destination, or one that names the same real path ignoring case, makes the
        // operation work in place on the source.
        if (TextUtils.isEmpty(real_enced) || real_enced.equalsIgnoreCase(real_src)) {
            real_enced = real_src;
        }

        // the cipher tail is stored in a side file named after the md5 of the path
        String tail_file;
        String tail_text = "";
        if (encrypt) {
            // Encryption keys the tail file by the md5 of the destination path, while decryption
            // keys it by the md5 of the source path. Decrypting an encrypted file therefore means
            // passing the encrypted path as src_file.
            tail_file = path + '/' + SPStringUtil.md5(real_enced);
        } else {
            tail_file = path + '/' + SPStringUtil.md5(real_src);
            tail_text = new String(SPFileUtil.readFile(tail_file));
        }

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "encrypt", encrypt ? "1" : "0");
        SPJSONUtil.put(json, "src_file", real_src);
        SPJSONUtil.put(json, "dst_file", real_enced);
        SPJSONUtil.put(json, "password", Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP));
        SPJSONUtil.put(json, "cipher_tail", tail_text);

        // After a successful encrypt, the returned cipher_tail is saved for a later decrypt. After
        // a successful decrypt, the tail file is no longer needed and is deleted.
        if (exeCmd("vspace_crypt_file", json.toString(), buff_rsp) == 0) {
            if (encrypt) {
                JSONObject json_rsp = SPJSONUtil.parseObject(new String(buff_rsp));
                tail_text = json_rsp.optString("cipher_tail");
                SPFileUtil.writeFile(tail_file, tail_text.getBytes());
            } else {
                new File(tail_file).delete();
            }
        } else {
            ret = false;
        }

        if (ret) {
            backup.delete();
        } else {
            new File(real_src).delete();
            SPFileUtil.copyFile(backup, new File(real_src));
        }
        return ret;
    }

    /**
     * For encryption the plaintext is base64-encoded before sending. For decryption the input must
     * already be base64 ciphertext, and the result is base64-decoded back to text. If the native
     * call returns nonzero, the input string is returned unchanged.
     */
    public static String encryptString(boolean encrypt, String string, String password, String encrypt_algo) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "encrypt", encrypt ? "1" : "0");
        SPJSONUtil.put(json, "password", password);
        if (!TextUtils.isEmpty(encrypt_algo)) {
            SPJSONUtil.put(json, "algorithm", encrypt_algo);
        }
        if (encrypt) {
            SPJSONUtil.put(json, "base64", Base64.encodeToString(string.getBytes(), Base64.NO_WRAP));
        } else {
            SPJSONUtil.put(json, "base64", string);
        }

        // The response buffer holds 65536 bytes, so the base64 result must fit in that space.
        byte[] buf = new byte[65536];
        if (exeCmd("vspace_crypt_buffer", json.toString(), buf) == 0) {
            string = SPJSONUtil.parseObject(new String(buf)).optString("base64");
            if (!encrypt) {
                string = new String(Base64.decode(string, Base64.NO_WRAP));
            }
        }

        return string;
    }

    /**
     * A null request becomes an empty object. A call that was queued or that failed yields an
     * empty result, so its errcode is 0 and its errmsg is empty.
     */
    public static SPMsgRspEmpty loopbackExeCmdEx(String cmd_name, JSONObject json) {
        SPMsgRspEmpty empty = new SPMsgRspEmpty();
        SPNetUtil.networkOnMainThreadException();

        JSONObject json_rsp = loopbackJsonRpc(cmd_name, json != null ? json : new JSONObject());
        empty.json = json_rsp;
        empty.errcode = empty.json.optInt("_errcode", 0);
        empty.errmsg = empty.json.optString("_errmsg");

        return empty;
    }

    /**
     * Works on a copy of the list and clears the list before replaying. The nested
     * performPendingTasks call inside loopbackJsonRpc then finds the list empty, and the lock is
     * reentrant, so a replay does not recurse. A task whose replay finds the port at 0 again is
     * queued once more.
     */
    private static synchronized void performPendingTasks() {
        List<JRPCTask> _tasks = new ArrayList<>(_jsonrpc_tasks);
        _jsonrpc_tasks.clear();

        for (JRPCTask task : _tasks) {
            PLog.v("performPendingTasks cmd=" + task.cmd);
            loopbackExeCmdEx(task.cmd, task.req_json);
        }
    }

    /**
     * A port below 1 queues the call and returns an empty object. Otherwise pending calls are
     * flushed first, so they keep their order ahead of this request, and then the request is sent
     * as one framed message. Exceptions are only logged, and whatever part of the response was
     * read is still parsed. The "result" object is returned, or an empty object.
     */
    private static JSONObject loopbackJsonRpc(String cmd, JSONObject params) {
        String send_json = "";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            int iport = getProxyPort();
            if (iport < 1) {
                // proxy not up yet, queue the call for later
                _jsonrpc_tasks.add(new JRPCTask(cmd, params));

                return new JSONObject();
            }

            performPendingTasks();

            Socket sock = new Socket();
            // The connect timeout is 1 second and each read may wait up to 30 seconds.
            sock.connect(new InetSocketAddress("127.0.0.1", iport), 1000);
            sock.setSoTimeout(30000);
            byte[] head = new byte[256];
            ByteBuffer buffer = ByteBuffer.wrap(head);

            JSONObject req_json = new JSONObject();
            SPJSONUtil.put(req_json, "jsonrpc", "2.0");
            SPJSONUtil.putStr(req_json, "id", _jsonrpc_id.incrementAndGet());
            SPJSONUtil.put(req_json, "method", cmd);
            SPJSONUtil.put(req_json, "params", params);

            send_json = req_json.toString();
            byte[] bytebuff = send_json.getBytes();

            // frame: "JRPC" magic followed by the big-endian body length
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put("JRPC".getBytes(), 0, 4);
            buffer.putInt(bytebuff.length);
            sock.getOutputStream().write(head, 0, 8);
            sock.getOutputStream().write(bytebuff);
            sock.getOutputStream().flush();

            ((Buffer) buffer).clear();
            // The 4-byte big-endian response length must arrive in this single read. If it does
            // not, no body is read and the result is empty.
            int retlen = sock.getInputStream().read(head, 0, 4);
            if (4 == retlen) {
                int read_len = buffer.getInt();
                while (read_len > 0) {
                    // The body is read in chunks of at most 256 bytes until the announced length
                    // is reached or the stream ends, so an early end leaves a partial body for the
                    // parser.
                    int read = sock.getInputStream().read(head, 0, Math.min(read_len, 256));
                    if (read <= 0) {
                        break;
                    }
                    os.write(head, 0, read);
                    read_len -= read;
                }
            }

            sock.close();
        } catch (Exception e) {
            PLog.v(e);
        }

        String rsp_json = os.toString();
        JSONObject rsp = SPJSONUtil.parseObject(rsp_json);
        JSONObject result = rsp.optJSONObject("result");
        if (result == null) {
            PLog.v("loopbackJsonRpc parse response JSON failed: ", rsp_json);

            return new JSONObject();
        }

        return result;
    }

    /**
     * POSTs the JSON text to /_inner/control/<name> on the local proxy port, with a 1-second
     * connect timeout and a 2-second read timeout. Any exception gives "{}".
     */
    private static String loopbackHttpExeCmd(String name, String json_string) {
        try {
            byte[] buffer = json_string.getBytes();
            int iport = getProxyPort();
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + iport + "/_inner/control/" + name).openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(2000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(buffer.length));

            con.connect();
            con.getOutputStream().write(buffer);
            con.getOutputStream().flush();
            try {
                con.getOutputStream().close();
            } catch (Exception ex) {
            }

            int content_len = con.getContentLength();
            // The response array is sized by Content-Length and filled until that many bytes
            // arrive or the stream ends. An early end leaves zero bytes at the tail of the
            // returned string.
            byte[] rsp_buffer = new byte[content_len];
            int read_ptr = 0;
            while (content_len > 0) {
                int read = con.getInputStream().read(rsp_buffer, read_ptr, content_len);
                if (read < 1) {
                    break;
                }
                content_len -= read;
                read_ptr += read;
            }
            try {
                con.getInputStream().close();
                con.disconnect();
            } catch (Exception e) {
            }
            return new String(rsp_buffer);
        } catch (Exception e) {
            PLog.v(e);
        }
        return "{}";
    }
}
