/*
 * Registers the device with a gateway to obtain an access token and an encryption key, kept in a
 * single static SPUniqueIDTerm. authDevice loads the cached host, GUID and protections on first
 * use, or reports the current token at once if it is still valid. Otherwise it sends a
 * "secid_uniq_regist" request through GatewayBroker. On success the reply fills the term, which is
 * persisted, and the callback is posted to the main thread. bufferEncrypt and bufferDecrypt use
 * the term's key with SM4 in ECB mode.
 */
package com.garvira.sportal.secid.uniq;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Properties;

public class SPUniqueID {

	/**
	 * All permissions are requested together under the caller's request code.
	 */
	public static void requestPermissions(Activity parent, int reqCode) {
		final String permissions[] = {Manifest.permission.CAMERA,
				Manifest.permission.BLUETOOTH,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION};

		SPIntentUtil.requestPermission(parent, permissions, reqCode);
	}
	
	public static interface Callback {
		/**
		 * Called for success as well as failure: errcode 0 delivers the access token in errmsg,
		 * together with the server's hint text.
		 */
		public void onSecIDUniqueAuthError(int errcode, String errmsg, String hint_text);
	}
	
	public static boolean isValidated() {
		return mUniqIDTerm!=null&&mUniqIDTerm.isValidated();
	}
	
	public static void dumpSession() {
		if (mUniqIDTerm!=null) {
			PLog.v("[UNIQ_ID] server=%s:%d,\nguid=%s",
					mUniqIDTerm.svr_host,
					mUniqIDTerm.svr_port,
					mUniqIDTerm.dev_guid);
		}
	}
	
	public static void resetSession(Context ctxt) {
		// Only a validated session is reset. cleanup(false) drops the token, key and times but
		// keeps the host, port, GUID and protections, which are then persisted again.
		if (isValidated()) {
			mUniqIDTerm.cleanup(false);
			mUniqIDTerm.storeCache(ctxt);
		}
	}
	
	public static void authDevice(Context ctxt, String svr_host, int svr_port, Properties params, Callback callback){
		SPLibBridge.initLibrary(ctxt);
		SPApplication.setAppContext(ctxt);

		// The cache stores no token, so a freshly loaded term is never validated and the first
		// call always goes to the gateway.
		if (mUniqIDTerm==null) {
			mUniqIDTerm = new SPUniqueIDTerm();
			mUniqIDTerm.loadCache(ctxt);
			
		} else if (mUniqIDTerm.isValidated()) {
			fireResponse(callback, 0, mUniqIDTerm.access_token, "");
			return ;
		}
		
		AuthRequest authReq = new AuthRequest();
		authReq.context = ctxt;
		authReq.host = svr_host;
		authReq.port = svr_port;
		authReq.params = params;
		authReq.callback = callback;
		
		performAuthRequest(authReq);
	}
	
	public static byte[] bufferEncrypt(byte[] bin) {
		return bufferEncryptOrDecrypt(true, bin);	
	}
	
	public static byte[] bufferDecrypt(byte[] bin) {
		return bufferEncryptOrDecrypt(false, bin);
	}

	private static SPUniqueIDTerm mUniqIDTerm	= null;
		
	private static class AuthRequest {
		public Context	context;
		public String	host;
		public int		port;
		public Properties params;
		public Callback callback;
	}
	
	private static void performAuthRequest(final AuthRequest authReq) {	
		GatewayReq gwReq = new GatewayReq(0);
		gwReq.msgid	= "secid_uniq_regist";
		// The current token and GUID, empty before any registration, are sent with the device
		// fingerprint. The caller's extra params are merged in after them.
		gwReq.data.put("access_token", SPStringUtil.opt(mUniqIDTerm.access_token));
		gwReq.data.put("dev_guid", SPStringUtil.opt(mUniqIDTerm.dev_guid));
		gwReq.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(authReq.context));
		gwReq.data.putProperties(authReq.params);
		
		GatewayBroker.request(gwReq, authReq.host, authReq.port, authReq.host, new GatewayBroker.BrokerCallback() {
			@Override
			public void onGatewayBrokerRsp(GatewayRsp rsp) {
				if (rsp.errcode==0) {
					mUniqIDTerm.fromBrokerJSON(rsp.json);
					// The host and port are taken from the request, not the reply, before the term
					// is written to the cache.
					mUniqIDTerm.svr_host = authReq.host;
					mUniqIDTerm.svr_port = authReq.port;
					mUniqIDTerm.storeCache(authReq.context);

					fireResponse(authReq.callback, 0, mUniqIDTerm.access_token, mUniqIDTerm.hint_text);

				} else {
					// On failure the term is left unchanged, and the gateway's error code and
					// message go to the callback.
					fireResponse(authReq.callback, rsp.errcode, rsp.errmsg, "");
				}
			}
		});
	}

	private static byte[] bufferEncryptOrDecrypt(boolean bEnc, byte[] bin) {
		// Without a term or a key, both directions return an empty array instead of the input.
		byte[] bout = mUniqIDTerm==null||TextUtils.isEmpty(mUniqIDTerm.key) ?
				new byte[0] : SPUniqueIDUtil.sm4ecbEncrypt(bEnc, bin, mUniqIDTerm.key);	
		return bout;	
	}
	
	private static void fireResponse(final Callback callback, final int errcode, final String errmsg, final String hint) {
		if (callback!=null) {
			// The callback runs on the main thread after the 10 passed to runOnMainThread.
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					callback.onSecIDUniqueAuthError(errcode, errmsg, hint);
				}
			}, 10);
		}
	}
}
