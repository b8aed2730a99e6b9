/*
 * Runs one VPN portal login, either directly through login() or as an AsyncTask that reports to an
 * OnLoginListener. login() fetches portal info if none was given and checks the active network
 * against the portal's carrier limits. It then picks an auth server, prepares SMX card credentials
 * when the server's sub type needs them, and logs in. After that it loads user data, binding the
 * host if asked, and may look up a newer app package. Results go into the shared PortalSession,
 * and the method returns an empty string on success or an error text otherwise.
 */
package com.garvira.sportal.sdk.deprecated;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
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
import com.garvira.sportal.gateway.GatewayAgentAppstore;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

import org.json.JSONObject;

public class SPLoginTaskV1 extends AsyncTask<String, String, String> {
	private Context		mContext;

	private SPPortalInfo mPortalInfo;

	private String		mEMark			= "";
	private String		mAuthSvrName	= "";
	/**
	 * Username and password may be replaced inside login() by a certificate and signature from the
	 * SMX card, and the replaced values are what end up in the session.
	 */
	private String		mUsername		= "";
	private String		mPassword		= "";
	private String		mSdcardPin		= "";

	/**
	 * Never null after construction; login() adds auth_cert_type to it and passes it to both the
	 * gateway login and session.setLogin.
	 */
	private SPLiteBundle mExtras = null;

	/**
	 * A null listener is swapped for a no-op one, so the callbacks below need no null checks.
	 */
	private OnLoginListener	mListener;
	/**
	 * Newest matching app package found by login(), or null; onPostExecute reads it, so it is only
	 * meaningful once login() has returned.
	 */
	private SPAppInfo	mAppInfo = null;

	public interface OnLoginListener {
		public void onLoginBusy(boolean busy);
		public void onLoginFinish(String errmsg, SPAppInfo newapp);
	}

	public SPLoginTaskV1(Context context, SPPortalInfo portalinfo,
						 String emark, String authsvr, String username, String password, String sdcardpin,
						 SPLiteBundle extras, OnLoginListener listener) {
		// Holding the application context keeps the task from referencing a shorter-lived context
		// while it runs in the background.
		mContext	= context.getApplicationContext();
		mPortalInfo	= portalinfo;
		mEMark		= emark;
		mAuthSvrName	= authsvr;
		mUsername	= username;
		mPassword	= password;
		mSdcardPin	= sdcardpin;
		mExtras		= (extras == null) ? (new SPLiteBundle()) : extras;
		mListener	= (listener == null) ? (new OnLoginListener() {
			@Override public void onLoginBusy(boolean busy) {}
			@Override public void onLoginFinish(String errmsg, SPAppInfo newapp) {}
		}) : listener;
	}

	/**
	 * Names only the first matching bit, tested in the order 1, 2, 4, 8; for example netinfo 6
	 * names the network for bit 2, and netinfo 0 falls through to the unknown-network text.
	 */
	public static String disallowedNetworkMsg(int netinfo) {
		StringBuilder builder = new StringBuilder();
		builder.append("[0F000011]");
		builder.append("您所使用的网络『");
		if ((netinfo & 1) > 0) {
			builder.append("WIFI");
		} else if ((netinfo & 2) > 0) {
			builder.append("中国移动");
		} else if ((netinfo & 4) > 0) {
			builder.append("中国电信");
		} else if ((netinfo & 8) > 0) {
			builder.append("中国联通");
		} else {
			builder.append("未知网络");
		}
		builder.append("』不被允许登录。");
		return builder.toString();
	}

	public String login() {
		PortalSession session = PortalSession.instance(mContext);

		String vpnHost = PortalSession.vpnHost();
		int vpnPort = PortalSession.vpnPort();
		String vpnSNI = PortalSession.vpnSNI();
		PLog.i("LOGIN vpn=[%s/%s]:%d, username='%s'", vpnHost, vpnSNI, vpnPort, SPStringUtil.ellipsize(mUsername, 32));

		// With no portal info passed in, it is fetched; a failed fetch only ends the login when no
		// emark is set, otherwise login goes on with mPortalInfo still null.
		if (mPortalInfo == null) {
			GatewayRsp rsp = GatewayAgentAuth.getPortal(vpnHost, vpnPort, vpnSNI);
			if (rsp.errcode == 0) {
				mPortalInfo = (SPPortalInfo)rsp.getData();
			} else if (TextUtils.isEmpty(mEMark)) {
				return rsp.errmsg;
			}
		}

		// A carrierTypes of 0 means no network limit. Otherwise, for example, a mask of 0x1 with
		// netinfo 0x2 shares no bit and lacks 0x100, so the login is refused.
		if (mPortalInfo != null && mPortalInfo.carrierTypes > 0) {
			int netinfo = SPNetUtil.getActiveNetInfo(mContext);
			int term_mask = SPPortalInfo.terminalMask(mPortalInfo.carrierTypes);

			PLog.v("term_limit=0x%08x, term_mask=0x%08X, netinfo=0x%08X", mPortalInfo.carrierTypes, term_mask, netinfo);
			// 0x100 bit of netinfo is always allowed
			if ((netinfo & term_mask) == 0 && (netinfo & 0x100) == 0) {
				return disallowedNetworkMsg(netinfo);
			}
		}

		SPAuthServerInfo authinfo = new SPAuthServerInfo();
		// With an emark or an empty list, authinfo stays a fresh default; otherwise it is the
		// entry whose name equals mAuthSvrName, falling back to the first entry when none matches.
		if (TextUtils.isEmpty(mEMark) && !mPortalInfo.authList.isEmpty()) {
			//
			// Prepare authinfo structure
			//
			authinfo = mPortalInfo.authList.get(0);
			for (SPAuthServerInfo svrinfo : mPortalInfo.authList) {
				if (svrinfo.name.equals(mAuthSvrName)) {
					authinfo = svrinfo;
					break;
				}
			}
		}

		//
		// Prepare token, or smx certificate
		//
		if (authinfo.sub_type == 5 && mPortalInfo.smxCertEnable) {
			// Sub type 5 with SMX certs enabled needs an external SD card and a successful card
			// setup using the portal's cipher, container, app and the PIN; either failure ends the
			// login.
			if (SPFileUtil.getExtSdCardPath(mContext) == null) {
				return "没有发现国密TF卡";
			}
			SPMsgRspEmpty rspEmpty = SPLibBridge.setSSLSMX(mPortalInfo.smxAlgCipher, mPortalInfo.smxContainer, mPortalInfo.smxApp, mSdcardPin);
			if (rspEmpty.errcode != 0) {
				return "初始化国密TF卡失败";
			}
		} else if (authinfo.sub_type == 19) {
			if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
				// 外部没有指定用户名和密码，需要本地进行签名证书登录
				if (SPFileUtil.getExtSdCardPath(mContext) == null) {	// 判断是否有国密TF卡
					return "没有发现国密TF卡";
				}
				JSONObject reqData = new JSONObject();
				SPJSONUtil.put(reqData, "container", authinfo.sub_key_container);
				SPJSONUtil.put(reqData, "app", authinfo.sub_key_app);
				SPJSONUtil.put(reqData, "pin", mSdcardPin);
				SPMsgRspEmpty msgRspEmpty = SPLibBridge.exeCmdEx("sys_ssl_sign_cert", reqData);
				if (msgRspEmpty.errcode != 0) {
					return TextUtils.isEmpty(msgRspEmpty.errmsg) ? ("签名证书失败") : (msgRspEmpty.errmsg);
				} else {
					// From here on the PEM and signature take the place of username and password
					// in the gateway login and the session.
					mUsername = msgRspEmpty.json.optString("pem");
					mPassword = msgRspEmpty.json.optString("signature");
					mExtras.put("auth_cert_type", "SM2_SM3_SM2_SKF");	// 签名算法使用国密TF卡的签名算法
				}
			} else {	// 外部传入证书和签名，那么直接在login中登录即可
				mExtras.put("auth_cert_type", "SM2_SM3_SM2_OPENSSL");
			}
		}

		//
		// Authentication login request
		//
		GatewayRsp rsp = GatewayAgentAuth.login(vpnHost, vpnPort, vpnSNI, mEMark, mPortalInfo, authinfo, mUsername, mPassword, 0, mExtras);
		if (rsp.errcode != 0) {
			return rsp.errmsg;
		}
		SPUserInfo userInfo = (SPUserInfo)rsp.getData();

		// The session credentials are filled in before setLogin so they are in place when the
		// login is recorded.
		session.username = mUsername;
		session.password = mPassword;
		session.authsvr = authinfo;
		session.setLogin(userInfo, mExtras);
		// A uid below 1 is treated as success but skips user data and the upgrade check.
		if (userInfo.uid < 1) {
			return "";
		}

		//
		// Userdata
		//
		SPLiteBundle params = new SPLiteBundle();
		params.put("app_identify", session.app_identify);
		rsp = GatewayAgentAuth.getUserdata(vpnHost, vpnPort, vpnSNI, params);
		// When user data asks for a host bind, the host is bound and user data fetched again; a
		// failed bind undoes the session login and returns a fixed gateway error text.
		if (rsp.errcode == 0 && rsp.getData() != null && ((SPUserDataInfo)rsp.getData()).needsBind != 0) {
			if (!GatewayAgentAuth.putHostbind(vpnHost, vpnPort, vpnSNI)) {
				session.setLogin(null, mExtras);
				return GatewayErrorText.getErrMsg(268435455);
			}
			rsp = GatewayAgentAuth.getUserdata(vpnHost, vpnPort, vpnSNI, params);
		}

		// rsp is now either the first or the refetched user data response; an error here also
		// undoes the session login.
		if (rsp.errcode != 0) {
			session.setLogin(null, mExtras);
			return rsp.errmsg;
		}

		SPUserDataInfo userData = (SPUserDataInfo)rsp.getData();
		if (mPortalInfo != null) {
			userData.smxAlgCipher = mPortalInfo.smxAlgCipher;	// 将门户返回的国密算法类型保存到userdata中
		}

		// Client policy from the app_policy configuration
		SPortalConf conf = SPortalConf.load(mContext);
		userData.policy.pkgappNCEnable = false;
		userData.policy.pkgappNotifyEnable = false;
		userData.policy.pkgappUpgrade = 0;

		// Any key missing from app_policy reads as 0, which leaves that flag off or the upgrade
		// policy at 0.
		JSONObject pkgappPolicy = SPJSONUtil.parseObject(conf.app_policy);
		userData.policy.pkgappNCEnable = pkgappPolicy.optInt("nc_enable", 0) != 0;
		userData.policy.pkgappNotifyEnable = pkgappPolicy.optInt("notify_enable", 0) != 0;
		userData.policy.pkgappUpgrade = pkgappPolicy.optInt("upgrade_policy", 0);

		// User data is stored before the upgrade check, so a failed app list query does not affect
		// the login result.
		session.setUserdata(userData);

		//
		// Check new-app-version from gateway
		//
		mAppInfo = null;
		if (userData.policy.pkgappUpgrade != 0) {
			String app_pkgname = SPApplication.getPkgName(mContext);

			rsp = GatewayAgentAppstore.queryAppList(vpnHost, vpnPort, userInfo.ticketstr, app_pkgname, session.app_identify);
			if (rsp.errcode == 0) {
				// Keeps the entry with this app's package name and the largest mtime; with mtimes
				// 100 and 250 the 250 entry wins.
				for (SPAppInfo appinfo : (List<SPAppInfo>)rsp.getData()) {
					if (!app_pkgname.equals(appinfo.pkgname)) {
						continue;
					} else if (mAppInfo == null || appinfo.mtime > mAppInfo.mtime) {
						mAppInfo = appinfo;
					}
				}
				// Only report a package whose build time differs from the installed one
				if (mAppInfo != null && mAppInfo.mtime == (SPSystemUtil.getAppPackTime(mContext) / 1000)) {
					// getAppPackTime is divided by 1000 before comparing, so 5000123 becomes 5000
					// and matches an mtime of 5000.
					mAppInfo = null;
				}
			}
		}

		return "";
	}

	@Override protected void onPreExecute() {
		mListener.onLoginBusy(true);
		super.onPreExecute();
	}

	/**
	 * The execute parameters are ignored; every input comes from the constructor.
	 */
	@Override protected String doInBackground(String... params) {
		return login();
	}

	/**
	 * Busy is cleared before the result is delivered, and mAppInfo is null on any failure path
	 * that returned before the upgrade check.
	 */
	@Override protected void onPostExecute(String err) {
		mListener.onLoginBusy(false);
		mListener.onLoginFinish(err, mAppInfo);
		super.onPostExecute(err);
	}
}
