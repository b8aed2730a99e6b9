/*
 * Holds a user's client policy, covering encrypted virtual space, gesture login, device management
 * and internet blocking, built from one of two JSON layouts. fromBrokerJSON makes a new instance
 * from a flat layout with a nested "policy" object, while parseFromJSON refills an existing
 * instance from an "mpolicy" layout. Both call initialize first, so any setting the JSON leaves
 * out falls back to its default. initialize does not reset vspaceAlgo, the white and black lists
 * or pkgappSSOTemplate, so those keep earlier values across a reparse.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPUserPolicy implements Serializable
{
	/**
	 * Fixed so that serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 5470728710999922280L;

	public boolean vspaceEnable = false;
	public boolean vspaceEraseOnUninstall = false;
	public boolean vspaceEraseOnRooted = false;
	/**
	 * After either parser runs with encryption on, this holds only "aes" or "sm4".
	 */
	public String vspaceAlgo = "aes";
	/**
	 * Stays 0 when the policy does not turn on erasing after a timeout.
	 */
	public int vspaceEraseOnTimeout = 0;
	public String vspaceWhiteList = "";
	public String vspaceBlackList = "";
	public int gestureExpires = 0;
	public boolean gestureLogin = false;

	public boolean dmEnable = false;
	public boolean dmCameraEnable = true;
	public int dmPasswordType = 0;
	public int dmPasswordLen = 0;
	/**
	 * parseFromJSON stores lock_time multiplied by 60 here, while fromBrokerJSON copies
	 * mdm_lock_seconds unchanged.
	 */
	public int dmLockScreen = 0;

	public boolean inetBlockingEnable = false;
	/**
	 * Filled only when blocking is enabled and the rule string is not empty; otherwise it is left
	 * empty.
	 */
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();
	public boolean pkgappNotifyEnable = false;
	public boolean pkgappNCEnable = false;
	public int pkgappUpgrade = 0;
	public String pkgappSSOTemplate = "";

	public static SPUserPolicy fromBrokerJSON(JSONObject json) 
	{
		SPUserPolicy info = new SPUserPolicy();
		info.initialize();
		// Any positive integer turns blocking on, and a missing key reads as 0, which leaves it
		// off.
		info.inetBlockingEnable = json.optInt("inet_blocking") > 0;
		String ee = json.optString("inet_blocking_exceptions");
		if (info.inetBlockingEnable 
				&& !TextUtils.isEmpty(ee))
		{
			// The trimmed rules are split on "|" into an IP pool, combined, and then replaced by
			// the resulting list of ranges.
			info.inetBlockingBlackList = SPIPUtil.ipRulesToPool(ee.trim(), "|").combine().getIPRanges();
		}
		
		JSONObject policy = json.optJSONObject("policy");
		if (policy != null)
		{
			info.gestureLogin = policy.optInt("gesture_login") > 0;
			info.gestureExpires = policy.optInt("gesture_expires");

			info.vspaceEnable = policy.optInt("vspace_enable") > 0;
			if (info.vspaceEnable)
			{
				info.vspaceAlgo = policy.optString("vspace_algo");
				// A case-insensitive "RSA-SM4-SHA1" maps to "sm4", and any other value maps to
				// "aes", including the empty string optString returns for a missing key.
				info.vspaceAlgo = info.vspaceAlgo .equalsIgnoreCase("RSA-SM4-SHA1")?"sm4":"aes";
				info.vspaceEraseOnUninstall = policy.optInt("vspace_erase_uninstall") > 0;
				info.vspaceEraseOnRooted = policy.optInt("vspace_erase_rooted") > 0;
				info.vspaceEraseOnTimeout = policy.optInt("vspace_erase_timeout");	
			}
			info.dmEnable = policy.optInt("mdm_enable") > 0;
			// Device settings are read only when mdm_enable is positive; otherwise the defaults
			// from initialize stay in place.
			if (info.dmEnable)
			{
				info.dmCameraEnable = policy.optInt("mdm_camera") > 0;
				info.dmPasswordType = policy.optInt("mdm_pass_type");
				info.dmPasswordLen = policy.optInt("mdm_pass_len");
				info.dmLockScreen = policy.optInt("mdm_lock_seconds");
			}
		}
		
		return info;
	}
	
	public void parseFromJSON(JSONObject json)
	{
		initialize();

		JSONObject mpolicy = json.optJSONObject("mpolicy");
		if (mpolicy != null)
		{
			PLog.v("mpolicy=%s", SPJSONUtil.toString(mpolicy));

			if (mpolicy.optInt("gesture_enable") > 0)
			{
				// A missing or zero gesture_expires becomes 1, so when gestures are enabled the
				// expiry is never below 1.
				gestureExpires = Math.max(1, mpolicy.optInt("gesture_expires"));
				gestureLogin = gestureExpires > 0 && mpolicy.optInt("gesture_login", 0) != 0;
			}

			// vspace arrives as a JSON-encoded string inside mpolicy rather than as a nested
			// object, so it is parsed on its own and skipped when the result is null.
			JSONObject vspace = SPJSONUtil.parseObject(mpolicy.optString("vspace"));
			if (vspace != null)
			{
				vspaceEnable = vspace.optInt("enable_encrypt") != 0;
				if (vspaceEnable)
				{
					vspaceEraseOnUninstall = vspace.optInt("remove_type1") != 0;
					vspaceEraseOnRooted = vspace.optInt("remove_type2") != 0;
					// The timeout counts only when remove_type3 is positive: remove_type3=1 with
					// timeout=30 gives 30, and remove_type3=0 gives 0.
					vspaceEraseOnTimeout = vspace.optInt("remove_type3") > 0?vspace.optInt("timeout"):0;
					vspaceWhiteList = vspace.optString("white_list", "");
					vspaceBlackList = vspace.optString("blank_list", "");
					// The algorithm is "sm4" only when getSSLSMXVersion reports 4 for the given
					// name, and "aes" for anything else.
					vspaceAlgo = GatewayLink.getSSLSMXVersion(vspace.optString("encrypt_algorithm", "aes")) == 4? "sm4" : "aes";
				}
			}
			
			dmEnable = mpolicy.optInt("app_device_mdm", 0) != 0;
			if (dmEnable)
			{
				// The control settings are also a JSON-encoded string; if it does not parse,
				// dmEnable is set back to false below.
				JSONObject mdm = SPJSONUtil.parseObject(mpolicy.optString("control"));
				if (mdm != null)
				{
					dmEnable = true;
					dmCameraEnable = mdm.optInt("disable_camera") == 0;
					if (mdm.optInt("enable_pass_policy") > 0)
					{
						dmPasswordType = mdm.optInt("pass_policy_type");
						dmPasswordLen = mdm.optInt("pass_length");
						// With lock_screen=1 and lock_time=5 this stores 300; with lock_screen
						// below 1 it stores 0.
						dmLockScreen = (mdm.optInt("lock_screen")>=1?mdm.optInt("lock_time"):0)*60;
					}
				}
				else dmEnable = false;
			}
		}
		
		// Internet blocking here comes from the top-level split-tunnel keys, not from mpolicy.
		inetBlockingEnable = json.optInt("split_tunnel_open", 0) != 0;
		String ee = json.optString("split_tunnel_list");
		if (inetBlockingEnable 
				& !TextUtils.isEmpty(ee))
		{
			inetBlockingBlackList = SPIPUtil.ipRulesToPool(ee.trim(), "|").combine().getIPRanges();
		}

		PLog.v(toString());
	}


	private void initialize()
	{
		vspaceEnable = false;
		vspaceEraseOnUninstall = false;
		vspaceEraseOnRooted = false;
		vspaceEraseOnTimeout = 0;
		gestureExpires = 0;
		gestureLogin = false;
		inetBlockingEnable = false;
		inetBlockingBlackList.clear();
		dmEnable = false;
		dmCameraEnable = true;
		dmPasswordType = 0;
		dmPasswordLen = 0;
		dmLockScreen = 0;
		pkgappNotifyEnable = false;
		pkgappUpgrade = 0;
		pkgappNCEnable = false;
	}
	
	public String toString()
	{
		return "UserPolicy[" 
				+ "vspaceEnable=" + vspaceEnable
				+ ", vspaceEraseOnUninstall=" + vspaceEraseOnUninstall
				+ ", vspaceEraseOnRooted=" + vspaceEraseOnRooted
				+ ", vspaceEraseOnTimeout=" + vspaceEraseOnTimeout
				+ ", gestureExpires=" + gestureExpires
				+ ", gestureLogin=" + gestureLogin
				+ ", inetBlocking=" + inetBlockingEnable
				+ ", inetBlockingBlackList=" + inetBlockingBlackList.toString()
				+ ", dmEnable=" + dmEnable
				+ ", dmCameraEnable=" + dmCameraEnable
				+ ", dmPasswordType=" + dmPasswordType
				+ ", dmPasswordLen=" + dmPasswordLen
				+ ", dmLockScreen=" + dmLockScreen
				+ ", pkgappNotifyEnable=" + pkgappNotifyEnable
				+ ", pkgappNCEnable=" + pkgappNCEnable
				+ ", pkgappUpgrade=" + pkgappUpgrade
				+ "]";
	}
	
}
