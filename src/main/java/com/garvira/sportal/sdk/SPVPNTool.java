/*
 * Static helpers that mostly build a JSON command, pass it to SPLibBridge's native command
 * interface, and read errcode and json from the SPMsgRspEmpty reply. They cover native log level
 * and flushing, file encryption, SSL fingerprint pinning, PKCS#12 PEM extraction, hardware-key
 * certificate reading and signing, SM4 mode and VPN address lookup, plus a connectivity probe that
 * starts one thread per address. The certificate read from the hardware key is cached in mX509Info
 * after its first read that yields a non-empty CN, and the key read and sign helpers flush the
 * native log after every call.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garvira.comm.SPLog;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.vpn.SPToolConnectTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK实用方法集合, 一些可选的辅助支撑SDK工作的实用方法
 */
public final class SPVPNTool {
    /**
     * log输出等级 <br>
     * 0, 2 - trace <br>
     * 3 - debug <br>
     * 4, 5 - info <br>
     * 6, 8 - error <br>
     * 其它取值被忽略
     */
    public static void setLogcatLevel(int n) {
        // Values match android.util.Log constants (VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6),
        // and 0 and 8 are also accepted. Both SPLog.level and the native level are updated; for
        // example, 5 stores 5 and sends log_set_info. Any other value returns before either
        // changes.
        String cmd = "";
        switch (n) {
            case 0:
            case Log.VERBOSE:
                SPLog.level = n;
                cmd = "log_set_trace";
                break;
            case Log.DEBUG:
                SPLog.level = n;
                cmd = "log_set_debug";
                break;
            case Log.INFO:
            case Log.WARN:
                SPLog.level = n;
                cmd = "log_set_info";
                break;
            case Log.ERROR:
            case 8:
                SPLog.level = n;
                cmd = "log_set_error";
                break;
            default:
                return;
        }
        SPLibBridge.exeCmd(cmd, "{}", null);
    }

    /**
     * 立即结束后台调试日志记录线程并主动输出
     * @return 调试日志文件名
     */
    public static String setLogFlush() {
        // Sends action flush to sys_log_perform and returns the filepath from the reply; on an
        // error code or a missing json the result is an empty string.
        JSONObject obj = new JSONObject();
        SPJSONUtil.put(obj, "action", "flush");
        SPMsgRspEmpty empty = SPLibBridge.exeCmdEx("sys_log_perform", obj);
        if(empty.errcode == 0 && empty.json != null) {
            return empty.json.optString("filepath");
        }
        return "";
    }

    /**
     * 会话配置文件加密
     * @param infile 输入文件名
     * @param oufile 输出文件名
     * @param passwd 加密口令
     * @return 是否成功
     */
    public static boolean encryptFile(String infile, String oufile, String passwd) {
        // One native entry point serves both directions, and its first flag picks encryption
        // (true) or decryption (false).
        return SPLibBridge.encryptFile(true, infile, oufile, passwd);
    }

    /**
     * 会话配置文件解密
     * @param infile 输入文件名
     * @param oufile 输出文件名
     * @param passwd 加密口令
     * @return 是否成功
     */
    public static boolean decryptFile(String infile, String oufile, String passwd) {
        return SPLibBridge.encryptFile(false, infile, oufile, passwd);
    }

    /**
     * 指定服务的BASE64证书指纹
     * @param host 主机名/IP
     * @param port 端口号
     * @param pem_cert_base64 pem文件base64字符串
     */
    public static boolean putSSLFingerprint(String host, int port, String pem_cert_base64) {
        // An empty host is rejected without calling native code; otherwise a native result of 0
        // means success.
        if(TextUtils.isEmpty(host)) { return false; }
        return 0 == SPLibBridge.putSSLFingerprint(host, port, pem_cert_base64);
    }

    public static void clearSSLFingerprint() {
        // Reuses the native put call with a null host and port 0, a combination putSSLFingerprint
        // never sends, because it rejects empty hosts.
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    public static boolean checkSSLFingerprint(String host, int port, String pem_cert_base64, String sni) {
        // The native call takes sni before the certificate, the reverse of this method's parameter
        // order.
        return SPLibBridge.checkSSLFingerprint(host, port, sni, pem_cert_base64);
    }

    /**
     * 从Pkcs12证书文件二进制数据中提取PEM证书列表
     */
    public static String[] extractPEMs(Context context, byte[] pkcs12_data, String password) {
        // The native library is initialised with the context before the extraction command is
        // sent.
        SPLibBridge.initLibrary(context);

        JSONObject obj = new JSONObject();
        SPJSONUtil.put(obj, "pfx_base64", Base64.encodeToString(pkcs12_data, Base64.NO_WRAP));
        SPJSONUtil.put(obj, "password", password);
        // The PKCS#12 bytes go out Base64 encoded, and each returned pem_base64 entry is decoded
        // back to PEM text; an error code yields an empty array.
        SPMsgRspEmpty empty = SPLibBridge.loopbackExeCmdEx("sys_ssl_extract_pfx", obj);

        List<String> list = new ArrayList<String> ();
        if(empty.errcode == 0) {
            JSONArray arr = empty.json.optJSONArray("pem_base64");
            for(int i = 0; arr != null && i < arr.length(); i++) {
                String sc = arr.optString(i);
                String pem = new String(Base64.decode(sc, Base64.NO_WRAP));
                list.add(pem);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static SPX509Info getTFCertInfo(String pin, String app, String container) {
        // Once cached, the certificate is returned for any pin, app or container passed in later.
        if(mX509Info.get() != null) {
            return mX509Info.get();
        }

        SPX509Info xinfo = new SPX509Info();
        JSONObject obj = new JSONObject();
        SPJSONUtil.put(obj, "pin", pin);
        SPJSONUtil.put(obj, "app", app);
        SPJSONUtil.put(obj, "container", container);
        SPMsgRspEmpty empty = SPLibBridge.loopbackExeCmdEx("sys_ssl_read_key", obj);
        setLogFlush();

        if(empty.errcode == 0) {
            xinfo.key_serial = empty.json.optString("key_serial");
            String pem64 = empty.json.optString("pem");
            xinfo.pem = new String(Base64.decode(pem64.getBytes(), Base64.NO_WRAP));

            xinfo.version = empty.json.optInt("version");
            // The native times are in seconds and are scaled to milliseconds, e.g. 60 becomes
            // 60000.
            xinfo.notBefore = empty.json.optLong("not_before") * 1000L;
            xinfo.notAfter = empty.json.optLong("not_after") * 1000L;
            xinfo.subject = empty.json.optString("subject_name");
            xinfo.subject = SPStringUtil.decodeHexMixed(xinfo.subject);
            xinfo.issuer = empty.json.optString("issuer_name");
            xinfo.issuer = SPStringUtil.decodeHexMixed(xinfo.issuer);
            xinfo.sn = empty.json.optString("sn");
            xinfo.signature = empty.json.optString("signature");

            // The CN is the text after the first "CN=", up to the next "/", e.g.
            // "/O=Org/CN=user1/OU=Unit" gives "user1". Because n must be above 0, a subject that
            // starts with "CN=", or has none, uses the whole subject.
            int n = xinfo.subject.indexOf("CN=");
            if(n > 0) {
                xinfo.subject_cn = xinfo.subject.substring(n+3);
                n = xinfo.subject_cn.indexOf("/");
                if(n > 0) {
                    xinfo.subject_cn = xinfo.subject_cn.substring(0, n);
                }
            } else {
                xinfo.subject_cn = xinfo.subject;
            }

            // Only a result with a non-empty CN is cached, so failed or partial reads are tried
            // again on the next call.
            if(!TextUtils.isEmpty(xinfo.subject_cn)) {
                mX509Info.set(xinfo);
            }
        } else {
            // On failure the error message is carried in subject, and the returned object is not
            // cached.
            xinfo.subject = empty.errmsg;
        }
        return xinfo;
    }

    /**
     * 签名USB-KEY证书
     */
    public static boolean getTFKeyCertSign(String pin, String app, String container, String cipher_pem, JSONObject outobj) {
        SPMsgRspEmpty empty = getTFKeyCertSignImpl(pin, app, container, cipher_pem);
        setLogFlush();

        // On success outobj receives the Base64 certificate, the signature and the fixed type
        // SM2_SM3_SM2_SKF; on failure outobj is left unchanged.
        if(empty.errcode == 0) {
            SPJSONUtil.put(outobj, "auth_cert_base64", empty.json.optString("pem"));
            SPJSONUtil.put(outobj, "auth_cert_sign", empty.json.optString("signature"));
            SPJSONUtil.put(outobj, "auth_cert_type", "SM2_SM3_SM2_SKF");
            return true;
        }
        return false;
    }

    public static SPMsgRspEmpty getTFKeyCertSignImpl(String pin, String app, String container, String cipher_pem) {
        JSONObject obj = new JSONObject();
        SPJSONUtil.put(obj, "container", container);
        SPJSONUtil.put(obj, "app", app);
        SPJSONUtil.put(obj, "pin", pin);
        cipher_pem = SPStringUtil.opt(cipher_pem);
        // The pem field is sent only when cipher_pem is non-empty after SPStringUtil.opt.
        if(cipher_pem.length() > 0) {
            SPJSONUtil.put(obj, "pem", cipher_pem);
        }

        SPMsgRspEmpty empty = SPLibBridge.loopbackExeCmdEx("sys_ssl_sign_cert", obj);
        return empty;
    }

    /**
     * 强制选择哪一个硬件USB-KEY
     * @param vendor 生产厂商ID
     * @return 始终返回false
     */
    public static boolean specifyTFVendor(String vendor) {
        return false;
    }

    /**
     * 设置SM4算法使用CBC模式或ECB模式
     * @param cbcmode true-CBC模式, false-ECB模式
     */
    public static void setSSLSM4CBCMode(boolean cbcmode) {
        JSONObject obj = new JSONObject();
        SPJSONUtil.put(obj, "sm4_mode", cbcmode ? "cbc" : "ecb");
        // The native reply is not checked, so a rejected mode change goes unreported.
        SPLibBridge.loopbackExeCmdEx("sys_set_ssl_smx", obj);
    }

    /**
     * 返回VPN地址信息字符串
     * @return "ip:port", 失败时返回空字符串
     */
    public static String getVpnAddress() {
        SPMsgRspEmpty empty = SPLibBridge.exeCmdEx("session_get_vpn", new JSONObject());
        if(empty.errcode == 0) {
            // The two reply fields are joined with a colon; an error code yields an empty string.
            return empty.json.optString("vpn_ip") + ":" + empty.json.optString("vpn_port");
        }

        return "";
    }

    /**
     * 并发探测各地址的连通性, 每个地址使用一个线程
     * @param xips 待探测的地址列表
     * @param cb   探测结果回调
     */
    public static void probeConnectivity(List<String> xips, SPMessageCallbackEx cb) {
        // Every task receives the same counter, which starts at the list size. An empty list
        // starts no threads, and this method never calls cb itself.
        AtomicInteger task_left = new AtomicInteger(xips.size());
        for(String url : xips) {
            SPToolConnectTask task = new SPToolConnectTask(task_left, url, cb);
            new Thread(task).start();
        }
    }

    /**
     * A process-wide cache filled by getTFCertInfo; no method in this class clears it.
     */
    private static AtomicReference<SPX509Info> mX509Info = new AtomicReference<>(null);
}
