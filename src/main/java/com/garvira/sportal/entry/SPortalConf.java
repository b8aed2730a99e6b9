/*
 * Loads the app's start-up settings from the assets file sportal.conf, read as Java properties,
 * into one cached instance. load reads the text and passes it to SPTripleDes.decrypt when it lacks
 * "vpn_host=". It then loads the properties and hands them to parse, which maps each key to a
 * field, applying defaults and fallbacks. If any step throws, a default instance is cached in its
 * place. Keys that begin with "extra_" are collected into extras.
 */
package com.garvira.sportal.entry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPTripleDes;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Properties;

public class SPortalConf implements Serializable
{
	/**
	 * These are the property names that parse looks up in sportal.conf.
	 */
	public static final String KEY_APP_IDENTIFY = "app_identify";
	public static final String KEY_AUTH_AUTOLOGIN = "auth_autologin";
	public static final String KEY_AUTH_CERT = "auth_cert";
	public static final String KEY_AUTH_CERT_PASS = "auth_cert_pass";
	public static final String KEY_AUTH_EMARK = "auth_emark";
	public static final String KEY_AUTH_MODE = "auth_mode";
	public static final String KEY_AUTH_NAME = "auth_name";
	public static final String KEY_AUTH_PASSWORD = "auth_password";
	public static final String KEY_AUTH_SERVER = "auth_server";
	public static final String KEY_AUTH_SIGN_METHOD = "auth_sign_method";
	public static final String KEY_AUTH_USERNAME = "auth_username";
	public static final String KEY_OEM_NAME = "oem_name";
	public static final String KEY_SDCARD_PIN = "sdcard_pin";
	public static final String KEY_VPN_HOST = "vpn_host";
	public static final String KEY_VPN_IP_FIXED = "vpn_ip_fixed";
	public static final String KEY_VPN_PORT = "vpn_port";
	public static final String KEY_VPN_SNI = "vpn_sni";
	public static final String KEY_APP_POLICY = "app_policy";
	public static final String KEY_SNI_POLICY = "sni_policy";
	public static final String KEY_SKY_MOBILE = "sky_mobile";
	
	private static final long serialVersionUID = -613667851121344149L;
	
	/**
	 * Set on the first call to load and returned unchanged afterwards, including when that first
	 * load failed.
	 */
	private static SPortalConf _instance = null;
	
	public String app_identify = "";
	public String vpn_host = "";
	public int vpn_port = 443;
	public String vpn_sni = "";
	public boolean vpn_ip_fixed = false;
	public String auth_server = "";
	public String auth_emark = "";
	public int auth_mode = 0;
	public boolean auth_autologin = false;
	public String auth_username = "";
	public String auth_password = "";
	public String sdcard_pin = "";
	public String auth_sign_method = "";
	public String app_policy = "{}";
	public boolean sky_mobile = false;
	public String oem_name = "";
	
	public SPLiteBundle extras = new SPLiteBundle();
	
	/**
	 * Synchronized so that concurrent first calls read and parse the file only once.
	 */
	public static synchronized SPortalConf load(Context ctx)
	{
		if (_instance == null)
		{
			try
			{
				Properties props = new Properties();
				String content = SPFileUtil.readAssetsText(ctx, "sportal.conf");
				// A plain-text file is recognised by containing "vpn_host="; any other content is
				// treated as encrypted.
				int idx = content.indexOf("vpn_host=");
				if (idx == -1)
				{
					content = SPTripleDes.decrypt(content);
				}
				props.load(new InputStreamReader(new ByteArrayInputStream(content.getBytes()), "UTF-8"));				
				_instance = parse(props);
			}
			catch(Exception e)
			{
				// Any exception, such as a missing asset or failed decryption, leaves a default
				// instance with port 443 and app_policy "{}".
				_instance = new SPortalConf();
			}
		}
		return _instance;
	}
	
	public static SPortalConf parse(Properties props)
	{
		if (props != null)
		{
			SPortalConf conf = new SPortalConf();			
			conf.app_identify = props.getProperty(KEY_APP_IDENTIFY, "").trim();
			conf.vpn_host = props.getProperty(KEY_VPN_HOST, "").trim();
			// propOptInt supplies 443 as the default for this key.
			conf.vpn_port = SPStringUtil.propOptInt(props, KEY_VPN_PORT, 443);
			conf.vpn_sni = props.getProperty(KEY_VPN_SNI, "").trim();
			conf.auth_emark = props.getProperty(KEY_AUTH_EMARK, "").trim();
			// Only the exact trimmed text "1" turns this on, so "true" or "yes" leave it false.
			conf.vpn_ip_fixed = props.getProperty(KEY_VPN_IP_FIXED, "").trim().equals("1");
			
			// A missing SNI falls back to auth_emark, which may itself be empty.
			if (TextUtils.isEmpty(conf.vpn_sni))
			{
				conf.vpn_sni = conf.auth_emark;
			}

			// auth_name takes priority; auth_server is used only when auth_name is empty after
			// trimming.
			conf.auth_server = props.getProperty(KEY_AUTH_NAME, "").trim();
			if (conf.auth_server.length() < 1) {
				conf.auth_server = props.getProperty(KEY_AUTH_SERVER, "").trim();
			}					
			conf.auth_mode = SPStringUtil.propOptInt(props, KEY_AUTH_MODE, 0);
			conf.auth_autologin = SPStringUtil.propOptInt(props, KEY_AUTH_AUTOLOGIN, 0) != 0;
			conf.auth_username = props.getProperty(KEY_AUTH_USERNAME, "").trim();
			conf.sky_mobile = SPStringUtil.propOptInt(props, KEY_SKY_MOBILE, 0) != 0;
			// With no username, the certificate and its password fill the username and password
			// fields. Passwords are not trimmed.
			if (!TextUtils.isEmpty(conf.auth_username))
			{
				conf.auth_password = props.getProperty(KEY_AUTH_PASSWORD, "");
			}
			else
			{
				conf.auth_username = props.getProperty(KEY_AUTH_CERT, "").trim();
				conf.auth_password = props.getProperty(KEY_AUTH_CERT_PASS, "");
			}
			conf.sdcard_pin = props.getProperty(KEY_SDCARD_PIN, "").trim();
			conf.auth_sign_method = props.getProperty(KEY_AUTH_SIGN_METHOD, "").trim();
			// A missing key gives an empty string here, which replaces the "{}" default.
			conf.app_policy = props.getProperty(KEY_APP_POLICY, "").trim();
			if (!TextUtils.isEmpty(conf.app_policy))
			{
				// A value not wrapped in braces is treated as Base64; if decoding throws, the raw
				// value is kept.
				if (!conf.app_policy.startsWith("{") 
						|| !conf.app_policy.endsWith("}"))
				{
					try
					{
						conf.app_policy = new String(Base64.decode(conf.app_policy, Base64.NO_WRAP));
						PLog.i("sportal.conf policy: %s", conf.app_policy);
					}
					catch(Exception x)
					{}
				}
			}

			// Unlike the other keys, this has no default, so oem_name is null when the key is
			// absent.
			conf.oem_name = props.getProperty(KEY_OEM_NAME);

			for (Object k : props.keySet())
			{
				String key = k.toString();
				// Matching keys keep their "extra_" prefix, and their values are trimmed.
				if (key.startsWith("extra_"))
				{
					conf.extras.put(key, props.getProperty(key, "").trim());
				}
			}
			return conf;
		}
		// A null Properties object yields null rather than a default instance.
		return null;
	}
	
	public String toString()
	{
		return "SPortalConf[" 
				+ "app_idname=" + app_identify
				+ ", vpn_host=" + vpn_host
				+ ", vpn_port=" + vpn_port
				+ ", auth_emark=" + auth_emark
				+ ", auth_server=" + auth_server
				+ ", auth_mode=" + auth_mode
				+ ", auth_autologin=" + auth_autologin
				+ ", auth_username=" + vpn_host
				+ ", auth_password=" + vpn_host
				+ ", sdcard_pin=" + sdcard_pin
				+ ", auth_sign_method=" + auth_sign_method
				+ ", app_policy=" + app_policy
				+ ", oem_name=" + oem_name
				+ "]";
	}
}
