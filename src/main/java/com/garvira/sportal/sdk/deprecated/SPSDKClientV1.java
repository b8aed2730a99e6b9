/*
 * Offers a static, process-wide SDK entry point for portal login and for native proxy services.
 * login() refuses overlapping calls with a flag, starts the native library, session and tunnel
 * service, and runs SPLoginTaskV1.login on a LoginThread. The result goes to a single static
 * OnSPortalListener. After a successful login a main-looper Handler polls the native library every
 * HEARTBEAT_TIMEOUT ms and sends a local broadcast when a specific error code appears. The
 * remaining helpers wrap the native bridge for the loopback HTTP proxy, CONNECT-tunnelled sockets
 * to portal services, bypass lists, SSL fingerprints, file encryption and auth extras.
 */
package com.garvira.sportal.sdk.deprecated;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPUriUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPTunnelService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class SPSDKClientV1 {

	/**
	 * True while a login runs: set by login() and cleared by LoginThread.run after the result is
	 * fired, so a call in between fails at once.
	 */
	private static AtomicBoolean mLoginLock = new AtomicBoolean(false);
	/**
	 * Set to the current time in milliseconds at the start of each accepted login.
	 */
	private static AtomicLong mLoginSessionID = new AtomicLong(0);

	public static final int MSGID_LOGIN_SUCC = 0;
	public static final int MSGID_LOGIN_FAIL = 256;

	public static final int MSGID_LOGIN_SECOND_SMS		= 33;
	public static final int MSGID_LOGIN_SECOND_EMAIL	= 34;
	public static final int MSGID_LOGIN_SECOND_TOKEN	= 35;

	/**
	 * Used only as the Handler message id that drives heartBeat; it is never passed to the
	 * listener.
	 */
	protected static final int MSGID_RUNTIME_ERROR = 272;
	protected static final long HEARTBEAT_TIMEOUT = 10 * 1000;

	/**
	 * Broadcast by heartBeat with KEY_ERR_CODE and KEY_ERR_MSG in its extras.
	 */
	public static final String ACTION_RUNTIME_ERROR = "com.garvira.sdk.runtime_error";
	public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";

	public static final String KEY_ERR_CODE = "KEY_error.code";
	public static final String KEY_ERR_MSG = "KEY_error.message";

	//
	// Message Callback
	//
	public interface OnSPortalListener {
		void onSPortalMessage(int id, String msgtext);
	}
	/**
	 * Replaced on every accepted login; MsgTask reads it when it runs, so a message posted earlier
	 * is delivered to whichever listener is current then.
	 */
	private static OnSPortalListener sdkListener = null;

	private static class MsgTask implements Runnable {
		private int		msgid;
		private String	msgtext;

		public MsgTask(int msgid, String msgtext) {
			this.msgid = msgid;
			this.msgtext = msgtext;
		}

		@Override
		public void run() {
			if (sdkListener != null) {
				sdkListener.onSPortalMessage(msgid, msgtext);
			}
		}
	}

	/**
	 * Created lazily on the main looper by the first login and reused afterwards.
	 */
	private static Handler mainHandler = null;
	private static class LoginThread extends Thread {
		private SPortalConf conf;
		private boolean sync;
		private SPLoginTaskV1 task;

		public LoginThread(SPortalConf conf, boolean sync, SPLoginTaskV1 task) {
			this.conf = conf;
			this.sync = sync;
			this.task = task;
		}

		@Override
		public void run() {
			// The VPN address must be set before task.login(), which reads the host, port and SNI
			// back from PortalSession.
			PortalSession.setVpnAddress(conf.vpn_host, conf.vpn_port, conf.vpn_sni, true);
			String errmsg = task.login();
			if (TextUtils.isEmpty(errmsg)) {
				fireMsg(MSGID_LOGIN_SUCC, "");
				// The heartbeat is scheduled only after a successful login.
				if (SPSDKClientV1.mainHandler != null) {
					SPSDKClientV1.mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
				}
			} else {
				fireMsg(MSGID_LOGIN_FAIL, errmsg);
			}
			mLoginLock.set(false);
		}

		private void fireMsg(int msgId, String msg) {
			PLog.i("LOGIN RSP[%d, %s]", msgId, msg);
			if (SPSDKClientV1.sdkListener != null) {
				// Asynchronous logins post to the main thread; sync logins, or a missing handler,
				// call the listener directly on the current thread.
				if (!sync && SPSDKClientV1.mainHandler != null) {
					SPSDKClientV1.mainHandler.post(new MsgTask(msgId, msg));
				} else {
					SPSDKClientV1.sdkListener.onSPortalMessage(msgId, msg);
				}
			}
		}
	}
	/**
	 * Set by the first login and not reset by any code here; isSDK reports it.
	 */
	private static AtomicBoolean _ISSDK = new AtomicBoolean(false);

	/**
	 * The Properties variant always runs asynchronously.
	 */
	public static void login(Context context, Properties env, OnSPortalListener listener) {
		SPortalConf conf = SPortalConf.parse(env);
		login(context, conf, listener, false);
	}

	public static void login(Context context, SPortalConf conf, OnSPortalListener asyn, boolean sync) {
		// A rejected call reports failure to its own listener on the caller's thread and leaves
		// sdkListener untouched.
		if (mLoginLock.get()) {
			if (asyn != null) {
				String errmsg = "[0F000009]" + "另一个登录流程正在进行中";
				asyn.onSPortalMessage(MSGID_LOGIN_FAIL, errmsg);
			}
			return;
		}

		mLoginLock.set(true);
		// vpn_host may be a full URL: its host replaces vpn_host, and its port fills vpn_port only
		// when none is set, so a URL with port 4433 and vpn_port 0 gives 4433.
		URL url = (conf == null) ? null : SPUriUtil.parseURL(conf.vpn_host);
		if (url != null) {
			if (!TextUtils.isEmpty(url.getHost())) {
				conf.vpn_host = url.getHost();
			}
			if (conf.vpn_port < 1 && url.getPort() > 0) {
				conf.vpn_port = url.getPort();
			}
		}

		mLoginSessionID.set(System.currentTimeMillis());
		_ISSDK.set(true);
		PLog.i("LOGIN");
		try {
			PLog.v("pid:%d, name:%s", android.os.Process.myPid(), SPApplication.getPkgName(context));
		} catch (Exception e) {}

		// Application context, native library, session and tunnel service are all set up before
		// the login task is created.
		SPApplication.setAppContext(context.getApplicationContext());
		SPLibBridge.initLibrary(context);
		PortalSession.instance(context);

		SPTunnelService.spStart(context);

		if (SPSDKClientV1.mainHandler == null) {
			SPSDKClientV1.mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case MSGID_RUNTIME_ERROR:
						mainHandler.removeMessages(msg.what);
						heartBeat();
						mainHandler.sendEmptyMessageDelayed(MSGID_RUNTIME_ERROR, HEARTBEAT_TIMEOUT);
					}
					return false;
				}
			});
		}
		// Clears any heartbeat or posted messages left from an earlier login, so only this login's
		// heartbeat will run.
		SPSDKClientV1.mainHandler.removeCallbacksAndMessages(null);
		SPSDKClientV1.sdkListener = asyn;

		SPortalConf newconf = (conf == null) ? SPortalConf.load(context) : conf;
		if (newconf.extras == null) {
			newconf.extras = new SPLiteBundle();
		}
		newconf.extras.put("secm", "0");

		// Null portal info makes the task fetch it; the null listener becomes a no-op because
		// results go through LoginThread.
		SPLoginTaskV1 loginTask = new SPLoginTaskV1(context,
				null, newconf.auth_emark, newconf.auth_server, newconf.auth_username, newconf.auth_password, newconf.sdcard_pin,
				newconf.extras, null);
		Thread thread = new LoginThread(newconf, sync, loginTask);
		// A sync call off the main thread blocks the caller; a sync call on the main thread still
		// uses a new thread, but fireMsg then calls the listener from that thread.
		if (sync && !SPSystemUtil.isRunInMainThread()) {
			thread.run();
		} else {
			thread.start();
		}
	}

	public static void loginSecond(final long sessionid, final int errcode, final String errmsg) {
		mLoginSessionID.get();
	}

	public static boolean isSDK() {
		return _ISSDK.get();
	}

	/**
	 * The heartbeat is cancelled before the NC service and the session are stopped.
	 */
	public static void logout() {
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
		}
		SPNCServiceManagement.stopNC(null);
		SPLogoutTaskV1.logout(null);
	}

	//
	// HTTP Proxy access
	//
	public static boolean isNetHooking() {
		return SPLibBridge.isNetHooking();
	}

	public static Proxy getHttpProxy() {
		InetSocketAddress sa = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
		return new Proxy(Proxy.Type.HTTP, sa);
	}

	public static int getProxyPort() {
		return SPLibBridge.getProxyPort();
	}

	//
	// Timeout setting
	//
	public static void setSSLTimeout(int timeout_connect, int timeout_io) {
		// Both timeouts are sent to the native command as JSON strings.
		String reqdata = String.format(Locale.ENGLISH,
				"{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}", timeout_connect, timeout_io);
		SPLibBridge.exeCmd("sys_set_ssl_timeout", reqdata, null);
	}

	//
	// Bypass PackageName for portal filter
	//
	public static void addBypassPackageName(String pkgname) {
		// A null or empty name clears the whole list instead of adding an entry.
		if (TextUtils.isEmpty(pkgname)) {
			PortalSession.bypassPkgNames.clear();
		} else {
			PortalSession.bypassPkgNames.add(pkgname);
		}
	}

	//
	// Bypass Address for portal filter
	//
	public static void addBypassAddress(String ip, int port1, int port2) {
		// An empty ip clears the list. Otherwise the ip is resolved, and a port2 below port1 is
		// raised to it, so (80, 0) stores 80-80. A resolution failure adds nothing.
		if (TextUtils.isEmpty(ip)) {
			PortalSession.bypassAddresses.clear();
		} else {
			try {
				SPInetAddress addr = new SPInetAddress();
				addr.ip = InetAddress.getByName(ip).getHostAddress();
				addr.port1 = port1;
				addr.port2 = (port2 >= port1) ? port2 : port1;
				PortalSession.bypassAddresses.add(addr);
			} catch (Exception e) {}
		}
	}

	public static void setWebViewProxy(WebView wv) {
		SPWebViewUtil.setProxy(wv, "127.0.0.1", getProxyPort());
	}

	//
	//	Service List
	//
	public static List<SPServiceInfo> getServiceList() {
		// Builds a new list on each call, with proxy services before NC services.
		List<SPServiceInfo> svclist = new ArrayList<SPServiceInfo>();
		svclist.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
		svclist.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
		return svclist;
	}

	/**
	 * Uses the first service with a matching id and tunnels to its ip_start and the lower bound of
	 * its first port range.
	 */
	public static Socket getServiceSocket(int service_id) throws IOException {
		for (SPServiceInfo svc : getServiceList()) {
			if (svc.id != service_id) {
				continue;
			} else {
				return sconnect(svc.ip_start, svc.ports.get(0).from);
			}
		}
		throw new IOException("Service not fund");
	}

	/**
	 * Connects to the loopback proxy, sends a CONNECT request and reads at most 128 reply bytes.
	 * It succeeds only if the reply begins with "HTTP/1.1 200 ". A readTimeout of 0 or less leaves
	 * reads blocking.
	 */
	public static Socket sconnect(String host, int port, int connectTimeout, int readTimeout) throws IOException {
		Socket socket = new Socket();
		socket.connect(getHttpProxy().address(), connectTimeout);
		if (readTimeout > 0) {
			socket.setSoTimeout(readTimeout);
		}
		String shello = "CONNECT " + host + ":" +port + " HTTP/1.1\r\n\r\n";
		socket.getOutputStream().write(shello.getBytes());
		byte[] recvstr = new byte[128];
		InputStream istm = socket.getInputStream();
		int i = 0;
		// Read the proxy response up to the blank line that ends its headers
		for (i = 0; i < recvstr.length; i ++) {
			// At end of stream read() returns -1, which is stored as a byte, so a closed
			// connection fills the buffer and then fails the status check.
			recvstr[i] = (byte)istm.read();
			if (i > 3 && recvstr[i - 3] == '\r' && recvstr[i - 2] == '\n' && recvstr[i - 1] == '\r' && recvstr[i - 0] == '\n') {
				// Counts the final '\n' in the length: "HTTP/1.1 200 OK\r\n\r\n" breaks at i 18,
				// leaving i at 19, its full length.
				i ++;
				break;
			}
		}
		// Math.min covers a loop that used all 128 bytes without finding the blank line.
		if (!(new String(recvstr, 0, Math.min(i, recvstr.length), "UTF-8")).startsWith("HTTP/1.1 200 ")) {
			try { socket.close(); } catch (Exception e) {};
			throw new IOException("Connect failed");
		}

		return socket;
	}

	public static Socket sconnect(String host, int port, int connectTimeout) throws IOException {
		return sconnect(host, port, connectTimeout, 0);
	}

	/**
	 * Connect timeout defaults to 6000 ms, with no read timeout.
	 */
	public static Socket sconnect(String host, int port) throws IOException {
		return sconnect(host, port, 6000);
	}

	public static int getServiceLoopbackPort(String addr, int port) {
		return SPLibBridge.openProxyMapping(0, addr, port);
	}

	//
	// Encrypt/Decrypt
	//
	public static boolean encryptFile(String plainFile, String encryptFile, String password) {
		// Encryption and decryption share one native call, chosen by the boolean.
		return SPLibBridge.encryptFile(true, plainFile, encryptFile, password);
	}

	public static boolean decryptFile(String encryptFile, String plainFile, String password) {
		return SPLibBridge.encryptFile(false, encryptFile, plainFile, password);
	}

	//
	// Https SSL Fingerprint
	//
	public static boolean putSSLFingerprint(String host, int port, String fingerprint) {
		// An empty host is rejected without a native call; a native result of 0 counts as success.
		if (TextUtils.isEmpty(host)) {
			return false;
		} else {
			return SPLibBridge.putSSLFingerprint(host, port, fingerprint) == 0;
		}
	}

	public static void clearSSLFingerprint() {
		// A null host with an empty fingerprint is the form used to clear all entries.
		SPLibBridge.putSSLFingerprint(null, 0, "");
	}

	public static boolean checkSSLFingerprint(String host, int port, String fingerprint, String message) {
		// The bridge takes message before fingerprint, the reverse of this method's parameter
		// order.
		return SPLibBridge.checkSSLFingerprint(host, port, message, fingerprint);
	}

	//
	// Extra parameters for authentication
	//
	public static void updateAuthExtras(Properties extras) {
		// Every property becomes a string member of one JSON object; null extras send nothing.
		if (extras != null) {
			JSONObject json = new JSONObject();
			for (Enumeration<?> E = extras.propertyNames(); E.hasMoreElements(); ) {
				String key = (String)E.nextElement();
				SPJSONUtil.put(json, key, extras.getProperty(key));
			}
			SPLibBridge.exeCmd("session_set_auth_extra", json.toString(), null);
		}
	}

	//
	// HeartBeat for runtime error checker
	//
	private static void heartBeat() {
		String reqdata = "{}";
		int errcv = SPLibBridge.exeCmd("sys_get_error", reqdata, null);
		// Only the low 16 bits are compared, while the text lookup masks just the top bit; errcv
		// 0x80000410 gives code 1040 and a lookup of 0x410.
		int terrcd = errcv & 0x0000FFFF;
		if (1040 == terrcd && SPApplication.appContext() != null) {
			Bundle data = new Bundle();
			data.putInt(SPSDKClientV1.KEY_ERR_CODE, terrcd);
			data.putString(SPSDKClientV1.KEY_ERR_MSG, GatewayErrorText.getErrMsg(errcv & 0x7FFFFFFF));
			SPIntentUtil.sendLocalBroadcast(SPApplication.appContext(), SPSDKClientV1.ACTION_RUNTIME_ERROR, data);
		}
	}

	public static void login2(Context context, Properties env, OnLoginCallback callback) {

	}

	/**
	 * msgText is passed on with an empty extra.
	 */
	public static abstract class OnLoginCallback implements OnSPortalListener {

		@Override public void onSPortalMessage(int msgId, String msgText) {
			OnSDKClientLoginMessage(msgId, msgText, "");
		}

		public abstract void OnSDKClientLoginMessage(int msgid, String msg, String extra);
	}
}
