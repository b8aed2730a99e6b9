/*
 * Stand-in for the SDK's native library (libxwalkcore.so, reached through the JNI class
 * com.garvira.sportal.jni.LibSecurePortal), in plain Java. It keeps the state that the
 * session_set_* / sys_set_* commands set and hands it back to the matching queries, does with
 * the JDK what the commands ask for (TOTP tokens, file and buffer encryption, PKCS#12 to PEM,
 * certificate fingerprint checks), writes the SDK's log lines to a file, and runs the loopback
 * proxy on 127.0.0.1 (LibSecurePortalLoopback). Hardware keys (TF cards) are not emulated:
 * those commands report that no key is present.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

public class LibSecurePortal {
    static final int ERR_GENERAL = 0x0F000001;
    static final int ERR_NO_KEY = 0x0F0000F4;

    /** Values set by the session_set_* / sys_set_* commands, by command name. */
    static final Map<String, JSONObject> state = new ConcurrentHashMap<>();
    /** SSL fingerprints by "host:port". */
    static final Map<String, String> fingerprints = new ConcurrentHashMap<>();
    /** tunnel_set_option values by local (app) port. */
    static final Map<Integer, JSONObject> tunnelOptions = new ConcurrentHashMap<>();

    private static volatile String logLevel = "info";
    private static volatile boolean tunnelEnabled = true;
    private static final StringBuilder logBuffer = new StringBuilder();
    private static final SecureRandom random = new SecureRandom();

    static {
        // The native library starts its loopback proxy when it is loaded (JNI_OnLoad), which
        // happens as soon as this class is first used.
        LibSecurePortalLoopback.start();
    }

    /**
     * The name is ignored here, and no library is loaded. The loopback proxy was already started
     * when this class was first used, and start() does nothing while it is running.
     */
    public static void systemLoadLibrary(String name) {
        LibSecurePortalLoopback.start();
    }

    public static String jniGetValue(Context context, String key) {
        switch (key) {
            case "packagename":
                return context.getPackageName();
            case "wifi_mac":
                return SPNetUtil.getWifiMac(context);
            case "android_id":
                return String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            case "private_dir":
                return context.getApplicationInfo().dataDir;
            default:
                return "";
        }
    }

    /**
     * Port 16: the loopback proxy (0 until the library is loaded). Port 17: a new loopback port
     * whose connections go to ip:port the way a CONNECT would.
     */
    public static int nativeGetPort(int what, String ip, int port) {
        if (what == 16) {
            return LibSecurePortalLoopback.port();
        } else if (what == 17) {
            return LibSecurePortalLoopback.openMapping(ip, port);
        }
        return 0;
    }

    /**
     * Every line is kept here, whatever level the log_set_* commands chose. That level is only
     * reported back by get_debug, and the buffer goes to disk only past 256 KiB or on
     * sys_log_perform.
     */
    public static void nativeLogWrite(byte[] buf, int len) {
        synchronized (logBuffer) {
            logBuffer.append(new String(buf, 0, len, StandardCharsets.UTF_8)).append('\n');
            if (logBuffer.length() > 256 * 1024) {
                flushLog();
            }
        }
    }

    /**
     * Runs a command. The reply JSON goes into rsp, cut to len bytes and NUL-padded.
     */
    public static int nativeExeCmd(String cmd, String json, byte[] rsp, int len) {
        JSONObject reply = new JSONObject();
        int ret = execute(cmd, SPJSONUtil.parseObject(json), reply);
        if (rsp != null) {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            Arrays.fill(rsp, 0, Math.min(len, rsp.length), (byte) 0);
            System.arraycopy(out, 0, rsp, 0, Math.min(out.length, Math.min(len, rsp.length)));
        }
        return ret;
    }

    static JSONObject get(String name) {
        JSONObject json = state.get(name);
        return json != null ? json : new JSONObject();
    }

    /** The logged-in user's data, or an empty object with uid 0. */
    static JSONObject session() {
        return get("session_set_userdata");
    }

    /**
     * Commands sent directly and through the loopback JSON-RPC channel. Errors go into the reply
     * as _errcode / _errmsg and are returned.
     */
    static int execute(String cmd, JSONObject p, JSONObject reply) {
        try {
            switch (cmd) {
                case "":
                    return 0;
                case "get_debug":
                    // Here debug is always 0, and log_level_name echoes the last log_set_*
                    // command, or "info" if there was none.
                    reply.put("debug", 0).put("log_level_name", logLevel);
                    return 0;
                case "log_set_trace":
                case "log_set_debug":
                case "log_set_info":
                case "log_set_error":
                    logLevel = cmd.substring("log_set_".length());
                    return 0;
                case "sys_log_perform":
                    reply.put("filepath", flushLog());
                    return 0;
                case "session_get_vpn": {
                    JSONObject vpn = get("session_set_vpn");
                    String host = vpn.optString("vpn_host");
                    reply.put("vpn_ip", host.isEmpty() ? "" : InetAddress.getByName(host).getHostAddress());
                    reply.put("vpn_port", vpn.optString("vpn_port"));
                    return 0;
                }
                // Here the uid itself is the return value, and the reply stays empty. With no
                // session_set_userdata this gives 0.
                case "session_get_whoami":
                    return session().optInt("uid");
                case "sys_get_hook":
                    reply.put("net", hooking() ? 1 : 0);
                    return 0;
                case "session_set_tunnel":
                    if ("1".equals(p.optString("state"))) {
                        tunnelEnabled = true;
                    } else if ("2".equals(p.optString("state"))) {
                        tunnelEnabled = false;
                    }
                    reply.put("tunnel_enable", tunnelEnabled ? 1 : 0);
                    return 0;
                case "tunnel_set_option":
                    tunnelOptions.put(p.optInt("app_port"), p);
                    return 0;
                case "sys_drop_tunnel":
                    LibSecurePortalLoopback.dropRelay(p.optInt("app_port"));
                    tunnelOptions.remove(p.optInt("app_port"));
                    return 0;
                case "ssl_fingerprint_put":
                    putFingerprint(p);
                    return 0;
                case "message":
                    if ("ssl_fingerprint_check".equals(p.optString("msgid"))) {
                        return checkFingerprint(p) ? 0 : error(reply, ERR_GENERAL, "证书指纹不符");
                    }
                    return error(reply, ERR_GENERAL, "unknown message " + p.optString("msgid"));
                case "sys_set_ssl_smx":
                    if (!p.optString("container").isEmpty()) {
                        return error(reply, ERR_NO_KEY, "未检测到TF卡");
                    }
                    state.put(cmd, p);
                    return 0;
                case "sys_ssl_read_key":
                case "sys_ssl_sign_cert":
                    return error(reply, ERR_NO_KEY, "未检测到TF卡");
                case "sys_ssl_extract_pfx":
                    reply.put("pem_base64", extractPfx(p.optString("pfx_base64"), p.optString("password")));
                    return 0;
                case "vspace_crypt_file":
                    return cryptFile(p, reply);
                case "vspace_crypt_buffer": {
                    byte[] in = Base64.decode(p.optString("base64"), Base64.NO_WRAP);
                    byte[] out = crypt("1".equals(p.optString("encrypt")), p.optString("password").getBytes(StandardCharsets.UTF_8), in);
                    reply.put("base64", Base64.encodeToString(out, Base64.NO_WRAP));
                    return 0;
                }
                // Nothing is erased here: the command succeeds and leaves the reply empty.
                case "vspace_erase":
                    return 0;
                case "token_generate_totp":
                    return totp(p, reply);
                // No error is recorded here, so this always succeeds with an empty reply.
                case "sys_get_error":
                    return 0;
                case "sys_set_info":
                case "session_set_vpn":
                case "session_set_bypass":
                case "session_set_ncdata":
                case "session_set_userdata":
                case "session_set_auth_extra":
                case "ssl_certificate_set":
                case "sys_set_ssl_timeout":
                case "sys_set_oem":
                    state.put(cmd, p);
                    return 0;
                default:
                    return error(reply, ERR_GENERAL, "unknown command " + cmd);
            }
        } catch (Exception e) {
            return error(reply, ERR_GENERAL, String.valueOf(e.getMessage()));
        }
    }

    private static int error(JSONObject reply, int code, String msg) {
        try {
            reply.put("_errcode", code).put("_errmsg", msg);
        } catch (Exception ignored) {
        }
        return code;
    }

    static boolean hooking() {
        JSONObject s = session();
        return s.optInt("uid") > 0 && "1".equals(s.optString("net_hook_enable")) && tunnelEnabled;
    }

    private static String flushLog() {
        String dir = get("sys_set_info").optString("log_dir");
        if (dir.isEmpty()) {
            return "";
        }
        File file = new File(dir, "vpncore.log");
        synchronized (logBuffer) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(logBuffer.toString().getBytes(StandardCharsets.UTF_8));
                logBuffer.setLength(0);
            } catch (Exception e) {
                return "";
            }
        }
        return file.getAbsolutePath();
    }

    /** A null host with port 0 clears all; an empty fingerprint clears one. */
    private static void putFingerprint(JSONObject p) {
        String host = p.optString("host");
        if (p.isNull("host") || host.isEmpty()) {
            fingerprints.clear();
        } else if (p.optString("fingerprint").isEmpty()) {
            fingerprints.remove(host + ":" + p.optString("port"));
        } else {
            fingerprints.put(host + ":" + p.optString("port"), p.optString("fingerprint"));
        }
    }

    /**
     * Fetches the server certificate over TLS (with the SNI name) and compares it with the
     * fingerprint: base64 of the certificate (PEM or DER), or base64 of its SHA-256 digest. An
     * empty fingerprint uses the one put for host:port.
     */
    private static boolean checkFingerprint(JSONObject p) throws Exception {
        String host = p.optString("host");
        int port = p.optInt("port");
        String fp = p.optString("fingerprint");
        if (fp.isEmpty()) {
            fp = fingerprints.get(host + ":" + port);
        }
        if (fp == null || fp.isEmpty()) {
            return false;
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new SPHttpClient.SPX509TrustManager()}, null);
        byte[] der;
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket()) {
            s.connect(new InetSocketAddress(host, port), LibSecurePortalLoopback.connectTimeout());
            String sni = p.optString("servername");
            if (!sni.isEmpty() && !Character.isDigit(sni.charAt(0))) {
                SSLParameters params = s.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                s.setSSLParameters(params);
            }
            s.startHandshake();
            der = s.getSession().getPeerCertificates()[0].getEncoded();
        }
        byte[] given = Base64.decode(fp, Base64.DEFAULT);
        if (Arrays.equals(given, MessageDigest.getInstance("SHA-256").digest(der))) {
            return true;
        }
        try {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(given));
            return Arrays.equals(cert.getEncoded(), der);
        } catch (Exception e) {
            return false;
        }
    }

    /** Every certificate of the PKCS#12 file, then its private keys, as base64 of PEM text. */
    private static JSONArray extractPfx(String pfxBase64, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.decode(pfxBase64, Base64.DEFAULT)), password.toCharArray());
        List<String> certs = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null && ks.getCertificate(alias) != null) {
                chain = new Certificate[]{ks.getCertificate(alias)};
            }
            for (int i = 0; chain != null && i < chain.length; i++) {
                certs.add(pem("CERTIFICATE", chain[i].getEncoded()));
            }
            if (ks.isKeyEntry(alias)) {
                Key key = ks.getKey(alias, password.toCharArray());
                if (key != null && key.getEncoded() != null) {
                    keys.add(pem("PRIVATE KEY", key.getEncoded()));
                }
            }
        }
        JSONArray out = new JSONArray();
        certs.addAll(keys);
        for (String pem : certs) {
            out.put(Base64.encodeToString(pem.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
        }
        return out;
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.encodeToString(der, Base64.DEFAULT)
                + "-----END " + type + "-----\n";
    }

    /**
     * Encrypts or decrypts src into dst (which may be the same file). The salt and IV go into
     * the cipher tail that the caller keeps beside the file and hands back to decrypt.
     */
    private static int cryptFile(JSONObject p, JSONObject reply) throws Exception {
        boolean encrypt = "1".equals(p.optString("encrypt"));
        byte[] password = Base64.decode(p.optString("password"), Base64.NO_WRAP);
        byte[] in = Files.readAllBytes(new File(p.optString("src_file")).toPath());
        byte[] out;
        if (encrypt) {
            byte[] sealed = crypt(true, password, in);
            out = Arrays.copyOfRange(sealed, SALT + IV, sealed.length);
            reply.put("cipher_tail", Base64.encodeToString(Arrays.copyOf(sealed, SALT + IV), Base64.NO_WRAP));
        } else {
            byte[] tail = Base64.decode(p.optString("cipher_tail"), Base64.NO_WRAP);
            if (tail.length != SALT + IV) {
                return error(reply, ERR_GENERAL, "missing cipher tail");
            }
            out = crypt(false, password, ByteBuffer.allocate(tail.length + in.length).put(tail).put(in).array());
        }
        Files.write(new File(p.optString("dst_file")).toPath(), out);
        return 0;
    }

    private static final int SALT = 16;
    private static final int IV = 12;

    /** AES-256-GCM with a PBKDF2 key; sealed data is salt, IV, then ciphertext and tag. */
    static byte[] crypt(boolean encrypt, byte[] password, byte[] data) throws Exception {
        byte[] salt = new byte[SALT];
        byte[] iv = new byte[IV];
        if (encrypt) {
            random.nextBytes(salt);
            random.nextBytes(iv);
        } else {
            System.arraycopy(data, 0, salt, 0, SALT);
            System.arraycopy(data, SALT, iv, 0, IV);
            data = Arrays.copyOfRange(data, SALT + IV, data.length);
        }
        char[] pw = new String(password, StandardCharsets.UTF_8).toCharArray();
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pw, salt, 10000, 256)).getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] out = c.doFinal(data);
        if (!encrypt) {
            return out;
        }
        return ByteBuffer.allocate(SALT + IV + out.length).put(salt).put(iv).put(out).array();
    }

    /**
     * RFC 6238 time-based one-time password from a base32 key, or from an otpauth:// URI
     * (secret, digits, period, algorithm). offset corrects the local clock, in seconds.
     */
    private static int totp(JSONObject p, JSONObject reply) throws Exception {
        String key = p.optString("key");
        int digits = p.optInt("digits", 6);
        long step = p.optLong("step", 30);
        String algo = p.optString("algo", "SHA1");
        String uri = p.optString("otp_uri");
        if (!uri.isEmpty()) {
            android.net.Uri u = android.net.Uri.parse(uri);
            key = u.getQueryParameter("secret");
            digits = u.getQueryParameter("digits") != null ? Integer.parseInt(u.getQueryParameter("digits")) : 6;
            step = u.getQueryParameter("period") != null ? Long.parseLong(u.getQueryParameter("period")) : 30;
            algo = u.getQueryParameter("algorithm") != null ? u.getQueryParameter("algorithm") : "SHA1";
        }
        if (key == null || key.isEmpty() || step <= 0 || digits < 1 || digits > 9) {
            return error(reply, ERR_GENERAL, "invalid otp parameters");
        }
        long now = System.currentTimeMillis() / 1000 + p.optLong("offset");
        String macName = "Hmac" + algo.toUpperCase(Locale.ENGLISH).replace("-", "");
        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(new Base32().decode(key.replace(" ", "").toUpperCase(Locale.ENGLISH)), macName));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(now / step).array());
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        int mod = 1;
        for (int i = 0; i < digits; i++) {
            mod *= 10;
        }
        reply.put("token_totp", String.format(Locale.ENGLISH, "%0" + digits + "d", bin % mod));
        reply.put("left", step - now % step);
        return 0;
    }
}
