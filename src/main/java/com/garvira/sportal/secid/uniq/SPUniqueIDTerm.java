/*
 * Holds the unique-ID session: server host and port, device GUID and protection list, plus an
 * access token, key, creation time and expiry. Only the server, GUID and protections are
 * persisted, as JSON encrypted with SM4 under a key derived from the Wi-Fi MAC. The token fields
 * live only in memory and are filled by fromBrokerJSON. isValidated needs all three token
 * conditions at once.
 */
package com.garvira.sportal.secid.uniq;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUniqueIDTerm {
	public static final String PROTECTION_GESTURE	= "gesture";
	public static final String PROTECTION_FACE		= "face";
	public static final String PROTECTION_VOICEPRINT= "voidprint";
	
	public String	svr_host	= "";
	public int		svr_port	= 443;
	public String	dev_guid	= "";
	public List<String> protection	= new ArrayList<String>();
	
	public long	ctime			= 0;
	public long	expires			= 0;
	public String access_token	= "";
	public String key			= "";
	public String hint_text		= "";
	
	public SPUniqueIDTerm() {
		cleanup(true);
	}
	
	public boolean isValidated() {
		// After cleanup, ctime is 0 and fails the threshold, so a cleared term is never valid
		// until fromBrokerJSON sets ctime to the current time.
		return ctime > 1500000000000L && expires > System.currentTimeMillis() && !TextUtils.isEmpty(access_token);
	}
	
	/**
	 * true clears everything; false keeps the server identity, GUID and protections and clears
	 * only the token state.
	 */
	public void cleanup(boolean bRelease) {
		if (bRelease) {
			svr_host	= "";
			svr_port	= 443;
			dev_guid	= "";
			protection	= new ArrayList<String>();
		}
		
		ctime			= 0;
		expires			= 0;
		access_token	= "";
		key				= "";
	}
	
	private static String cacheFilepath() {
		String filepath = SPFileUtil.getSdCardPath()
				+ "/Android/data/com.garvira.secid.unique/.cache";
		new File(filepath).getParentFile().mkdirs();
		
		return filepath;
	}
	
	private static String encryptCahce(String text, boolean isEnc) {
		// The cipher key is "SPUniqueID_" plus the Wi-Fi MAC, so a cache written under one MAC is
		// read under a different key if the MAC changes.
		String key	= SPNetUtil.getWifiMac(null);
		
		return SPLibBridge.encryptString(isEnc, text, "SPUniqueID_"+key, "sm4");
	}
	
	public void loadCache(Context ctxt) {
		String text	= (String) SPFileUtil.readObject(ctxt, "spuniqid.cache");
		text	= encryptCahce(text, false);
		
		JSONObject jsonObj = SPJSONUtil.parseObject(text);
		// Missing keys yield empty strings, and the port defaults to 443.
		svr_host = jsonObj.optString("svr_host");
		svr_port = jsonObj.optInt("svr_port", 443);
		dev_guid = jsonObj.optString("dev_guid");
		protection	= new ArrayList<String>();
	
		JSONArray	arrayLayout	= jsonObj.optJSONArray("protection");
		// Empty entries in the stored protection array are skipped.
		for (int i=0; arrayLayout!=null&& i < arrayLayout.length(); i++) {
			String val = arrayLayout.optString(i);
			if (!TextUtils.isEmpty(val)) {
				protection.add(val);
			}
		}
	}
	
	public void storeCache(Context ctxt) {
		JSONObject jsonObj = new JSONObject();
		SPJSONUtil.put(jsonObj, "svr_host", svr_host);
		SPJSONUtil.put(jsonObj, "svr_port", svr_port);
		SPJSONUtil.put(jsonObj, "dev_guid", dev_guid);
		
		JSONArray	layoutArray = new JSONArray();
		for (String val : protection) {
			layoutArray.put(val);
		}
		SPJSONUtil.put(jsonObj, "protection", layoutArray);
	
		// The token, key and times are not written, so a reloaded term always starts unvalidated.
		String text	= jsonObj.toString();
		text		= encryptCahce(text, true);

		SPFileUtil.writeObject(ctxt, "spuniqid.cache", text);
	}
	
	public void fromBrokerJSON(JSONObject jsonObj) {
		this.dev_guid		= jsonObj.optString("dev_guid");
		this.access_token	= jsonObj.optString("access_token");
		this.key			= jsonObj.optString("encrypt_key");
		this.ctime			= System.currentTimeMillis();
		// Server seconds are converted to milliseconds and time_offset is subtracted. For example,
		// expires 2000000000 with offset 30 gives 1999999970000.
		this.expires		= jsonObj.optLong("expires") * 1000;
		this.expires		-= jsonObj.optLong("time_offset") * 1000;
		this.hint_text		= jsonObj.optString("hint_text");
	}
}
