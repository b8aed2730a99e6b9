/*
 * Builds a VPN tunnel configuration from the logged-in portal session and starts or stops
 * SPNCService through service intents. Every startOrStopNC overload funnels into the six-argument
 * one, which either fills an SPNCDataInfo and calls startNC, or calls stopNC. startNC keeps the
 * application context and the last accepted configuration in static fields, so a later stopNC can
 * still reach the service when handed a null context. Tunnel state is not tracked here; getNCState
 * reads it from SPNCService.
 */
package com.garvira.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

public class SPNCServiceManagement {
	public final static int			REQUEST_CODE		= 36010;
	public static final int			STATE_STOPED		= 0;
	public static final int			STATE_CONNECTING	= 1;
	public static final int			STATE_CONNECTED		= 2;
	public static final int			STATE_ERROR			= 3;

	public static final int			ERR_NC_CONNECT		= 0x0f020001;
	public static final int			ERR_NC_HANDSHAKE	= 0x0f020002;
	public static final int			ERR_NC_TUN			= 0x0f020003;

	/**
	 * Action for broadcast status
	 */
	public static final String		ACTION_NC_STATE		= SPNCServiceManagement.class.getPackage().getName() + ".MSG_ACTION";
	public static final String		MSG_EXTRA_STATE		= SPNCServiceManagement.class.getPackage().getName() + ".MSG_EXTRA_STATE";
	public static final String		MSG_EXTRA_ERRCODE	= SPNCServiceManagement.class.getPackage().getName() + ".MSG_EXTRA_ERRCODE";
	public static final String		MSG_EXTRA_TUN_IP	= SPNCServiceManagement.class.getPackage().getName() + ".MSG_EXTRA_TUN_IP";

	/**
	 * Most recently started configuration; startNC overwrites it only after its guards pass.
	 */
	public static SPNCDataInfo		mNCData				= null;
	private static SPLog			mLog				= SPLog.getLogp("[NC]");
	/**
	 * Application context saved by startNC, used by stopNC when the caller passes null.
	 */
	private static Context			mContext			= null;

	public static int getNCState() {
		return SPNCService.getTunState();
	}

	/**
	 * These two overloads default errorTimes to 0 and allowedPkgNames to null.
	 */
	public static void startOrStopNC(Context ctxt, boolean bStart, boolean toastMsg, boolean autoLogin) {
		startOrStopNC(ctxt, bStart, toastMsg, autoLogin, 0);
	}

	public static void startOrStopNC(Context ctxt, boolean bStart, boolean toastMsg, boolean autoLogin, int errorTimes) {
		startOrStopNC(ctxt, bStart, toastMsg, autoLogin, errorTimes, null);
	}

	/**
	 * @param allowedPkgNames 可以访问VPN资源的应用程序包名，null表示不加入任何应用。
	 */
	public static void startOrStopNC(Context ctxt, boolean bStart,
			boolean toastMsg, boolean autoLogin, int errorTimes, List<String> allowedPkgNames) {
		if (bStart) {
			PortalSession	loginsess = PortalSession.instance(ctxt);
			SPNCDataInfo	ncdata = new SPNCDataInfo();

			ncdata.toastMsg = toastMsg;
			ncdata.autoLogin = autoLogin;
			ncdata.errorTimes = errorTimes;

			// The session's user and userdata are dereferenced directly, so a populated login
			// session must exist before starting.
			ncdata.ticket = loginsess.me().ticket;
			ncdata.username = loginsess.me().username;
			ncdata.vpn_host = PortalSession.vpnHost();
			ncdata.vpn_port = PortalSession.vpnPort();
			ncdata.smxEncryptAlgorithm = loginsess.userdata().smxAlgCipher;

			// If the session has no NC services, startNC returns early and the tunnel is never
			// started.
			ncdata.svcList.addAll(loginsess.userdata().ncSvcList);
			ncdata.inetBlockingEnable = loginsess.userdata().policy.inetBlockingEnable;
			ncdata.inetBlockingBlackList.addAll(loginsess.userdata().policy.inetBlockingBlackList);

			ncdata.bypassPkgNames.addAll(PortalSession.bypassPkgNames);

			// A null or empty argument leaves the list empty; only a non-empty list is copied.
			ncdata.allowedPkgNames.clear();
			if (allowedPkgNames != null && 0 < allowedPkgNames.size()) {
				ncdata.allowedPkgNames.addAll(allowedPkgNames);
			}

			// bypassAddresses may be null, and only each entry's ip is passed on.
			if(PortalSession.bypassAddresses != null){
				for (SPInetAddress bia : PortalSession.bypassAddresses) {
					ncdata.bypassIPs.add(bia.ip);
				}
			}

			startNC(ctxt, ncdata);

		} else {
			stopNC(ctxt);
		}
	}

	/**
	 * start NC Service
	 */
	public static void startNC(Context ctxt, SPNCDataInfo ncdata) {
		// Returning here happens before mContext and mNCData are touched, so the previous saved
		// state stays intact.
		if (ncdata == null || ncdata.svcList.size() <= 0)
			return;

		if (ctxt == null)
			return;

		mContext = ctxt.getApplicationContext();
		// ncdata is non-null at this point, so mNCData always ends up referencing the caller's
		// object.
		mNCData = ncdata != mNCData && ncdata != null ? ncdata : mNCData;

		// For certain package-name prefixes or an OEM flag, the retry counter is reset and toasts
		// are forced on. These fields are written into the caller's object.
		if (mContext.getPackageName().startsWith("com.esg360")
				|| mContext.getPackageName().startsWith("com.legendsec.")
				|| SPOEM.isOEM_MPolicyZJ()) {
			mNCData.errorTimes = 0;
			mNCData.toastMsg = true;
		}

		mLog.v("NCServiceManagement.startNC: %s", ncdata.toString());
		Intent	it_nc = new Intent(mContext, SPNCService.class);

		// DNS_GATEWAY is a static flag on the service. It is reset on every start and set only
		// when the data, host, OEM flag or package calls for it, so no earlier value carries over.
		SPNCService.DNS_GATEWAY = false;
		if (ncdata.dnsGateway
				|| ncdata.vpn_host.endsWith(".bankcomm.com")
				|| SPOEM.isOEM_Bankcomm()
				|| mContext.getPackageName().startsWith("com.bankcomm.")) {
			SPNCService.DNS_GATEWAY = true;
		}

		// The service side receives the whole configuration as the "ncdata" extra, with the action
		// "startnc".
		it_nc.putExtra("ncdata", mNCData);
		it_nc.setAction("startnc");
		ctxt.startService(it_nc);
	}

	public static void stopNC(Context ctxt) {
		// The context is resolved in this order: the argument, then the saved application context,
		// then SPApplication's. If all three are null, nothing is stopped.
		ctxt = (ctxt == null && mContext != null) ? mContext : ctxt;
		ctxt = (ctxt == null) ? SPApplication.appContext() : ctxt;
		if (ctxt != null) {
			// The running flag is cleared before stopService is requested.
			SPNCService.setRunning(false);

			Intent	it_nc = new Intent(ctxt, SPNCService.class);
			ctxt.stopService(it_nc);
		}
	}
}
