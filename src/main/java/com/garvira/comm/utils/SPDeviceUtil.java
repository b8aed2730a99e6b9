/*
 * Collects device facts for reporting and derives a persistent device ID. getDeviceInfo fills a
 * string map from build constants, telephony, Wi‑Fi, Bluetooth and root probes. Both device-ID
 * methods first try devidLoad and only hash fresh identifiers when no valid 32-character value
 * comes back, then persist it through devidStore. The stored record is bound to the current model
 * and Wi‑Fi MAC, so a change to either makes the load return empty and forces the ID to be
 * recomputed.
 */
package com.garvira.comm.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;

@SuppressWarnings( "deprecation" )
public class SPDeviceUtil {
	private SPDeviceUtil() {
	}

	/** 获取设备详细信息 */
	public static Map<String, String> getDeviceInfo( Context ctx ) {
		Map<String, String> info = new HashMap<>();
		try {
			// A null context falls back to the application context, so callers may pass null here.
			if ( ctx == null ) {
				ctx = SPApplication.appContext();
			}
			info.put( "os", "Android" );
			info.put( "os_version", Build.VERSION.RELEASE );
			info.put( "model", Build.MODEL );
			info.put( "product", Build.PRODUCT );
			info.put( "name", getDeviceName( ctx ) );
			info.put( "wifi_address", SPNetUtil.getWifiMac( ctx ) );
			info.put( "imei", getIMEI( ctx ) );
			info.put( "serial", Build.SERIAL );
			info.put( "manufacturer", Build.MANUFACTURER );
			info.put( "devid", getDevID_Lagged( ctx ) );
			info.put( "antivirus", "1" );
			info.put( "rooted", isRooted() ? "1" : "0" );
			info.put( "package_name", SPApplication.getPkgName( ctx ) );
		} catch ( Exception ex ) {
			PLog.v( ex );
		}
		return info;
	}

	/**
	 * 由 WiFi MAC 与 IMEI 计算设备ID, 两者都为空时使用 ANDROID_ID
	 */
	private static String getDevID_Lagged( Context ctx ) {
		// Both ID methods read and write the same preference key, so whichever valid ID is stored
		// first is returned by either method.
		String devid = devidLoad( ctx );
		if ( TextUtils.isEmpty( devid ) || devid.length() != 32 ) {
			String mac = SPNetUtil.getWifiMac( ctx );
			String imei = getIMEI( ctx );

			String base = "";
			// If either identifier is present the two are joined with no separator, e.g. MAC "m"
			// and IMEI "123" give "m123", and the MAC is kept even when it counts as empty.
			if ( TextUtils.isEmpty( imei ) && SPNetUtil.isEmptyWifiMAC( mac ) ) {
				base = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );
			} else {
				base = mac + imei;
			}

			devid = SPStringUtil.md5( base );
			devidStore( ctx, devid );
		}
		return devid;
	}

	/** 由 WiFi MAC、IMEI、序列号和 ANDROID_ID 计算设备ID, 保存后不再重复计算 */
	public static String getDevID_Enhanced( Context ctx ) {
		String devid = devidLoad( ctx );
		if ( TextUtils.isEmpty( devid ) || devid.length() != 32 ) {
			String mac = SPNetUtil.getWifiMac( ctx );
			String imei = getIMEI( ctx );
			String serial = Build.SERIAL;
			StringBuffer sb = new StringBuffer();
			// Each present identifier is followed by a dash and ANDROID_ID always ends the string,
			// e.g. no MAC, IMEI "123", serial "S1", ANDROID_ID "X" gives "123-S1-X".
			if ( !SPNetUtil.isEmptyWifiMAC( mac ) ) {
				sb.append( mac );
				sb.append( "-" );
			}
			if ( !TextUtils.isEmpty( imei ) ) {
				sb.append( imei );
				sb.append( "-" );
			}
			if ( !TextUtils.isEmpty( serial ) ) {
				sb.append( serial );
				sb.append( "-" );
			}
			String android_id = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );
			sb.append( android_id );

			devid = sb.toString();
			// The joined string is salted with a fixed suffix and hashed twice, and that second
			// hash is the stored ID.
			String md5_1 = SPStringUtil.md5( devid + "_secureportal" );
			String md5_2 = SPStringUtil.md5( md5_1 );
			devid = md5_2;

			devidStore( ctx, devid );
		}
		return devid;
	}

	private static void devidStore( Context ctx, String did ) {
		JSONObject json = new JSONObject();

		SPJSONUtil.put( json, "model", Build.MODEL );
		SPJSONUtil.put( json, "wifi", SPNetUtil.getWifiMac( ctx ) );
		// The ID and its checksum are written only when it is longer than 8 characters, so an
		// empty ID saves just model and Wi‑Fi.
		String v = SPStringUtil.opt( did );
		if ( v.length() > 8 ) {
			SPJSONUtil.put( json, "did", v );
			CRC32 crc = new CRC32();
			// The checksum covers the ID from index 8 onward, and devidLoad recomputes it over the
			// same range to accept the value.
			crc.update( v.substring( 8 ).getBytes() );
			SPJSONUtil.put( json, "crc32", String.valueOf( crc.getValue() ) );
		}
		// The same flag value 2 is passed to decode in devidLoad, so the two must be changed
		// together.
		String enc = android.util.Base64.encodeToString( json.toString().getBytes(), 2 );
		SharedPreferences prefs = ctx.getSharedPreferences( "sportal_devinfo", Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString( "devid", enc );
		edit.commit();
	}

	private static String devidLoad( Context ctx ) {
		SharedPreferences prefs = ctx.getSharedPreferences( "sportal_devinfo", Context.MODE_PRIVATE );
		String devid = "";
		String enc = prefs.getString( "devid", "" );
		// With no saved value the empty string decodes to an empty string, which takes the else
		// branch below and returns "".
		String decstr = new String( android.util.Base64.decode( enc, 2 ) );
		if ( decstr.length() > 1 && decstr.charAt(0) == '{' ) {
			JSONObject json = SPJSONUtil.parseObject( decstr );
			// A record saved on a different model or Wi‑Fi MAC yields "" and the caller
			// regenerates the ID.
			if ( json.optString( "model" ).equalsIgnoreCase( Build.MODEL )
					&& json.optString( "wifi" ).equalsIgnoreCase( SPNetUtil.getWifiMac( ctx ) ) ) {
				String v = json.optString("did");
				if (v.length() > 8) {
					CRC32 crc = new CRC32();
					crc.update(v.substring(8).getBytes());
					// A missing or mismatching checksum also leaves the result empty.
					if (crc.getValue() == SPStringUtil.parseLong(json.optString("crc32"))) {
						devid = v;
					}
				}
			}
		} else {
			// 非 JSON 格式的值直接作为 devid, 并按 JSON 格式重新保存
			devid = decstr;
			devidStore( ctx, devid );
		}
		return devid;
	}


	/** 获取设备名称 */
	public static String getDeviceName( Context ctx ) {
		String name = "";

		try {
			// Throwable is caught because there may be no Bluetooth adapter, making the default
			// adapter null.
			name = SPStringUtil.opt( BluetoothAdapter.getDefaultAdapter().getName() );
		} catch ( Throwable justIgCne ) {
		}

		// Falls back to the system "device_name" setting, then to brand plus model, e.g. "Brand
		// Model".
		if ( SPStringUtil.opt( name ).length() < 1 ) {
			try {
				name = SPStringUtil.opt( Settings.System.getString( ctx.getContentResolver(), "device_name" ) );
			} catch ( Throwable justIg ) {
			}
		}

		name = SPStringUtil.opt( name );

		if ( name.length() <= 0 ) {
			name = Build.BRAND + " " + Build.MODEL;
		}

		return name;
	}

	/** 获取IMEI码 */
	public static String getIMEI( Context ctx ) {
		String imei = "";

		try {
			TelephonyManager tm = ( TelephonyManager ) ctx.getSystemService( Context.TELEPHONY_SERVICE );
			imei = SPStringUtil.opt( tm.getDeviceId() );
			// An all-zero or empty ID from the telephony service is replaced by the "ro.gsm.imei"
			// system property; any exception leaves the result empty.
			if ( imei.length() < 1 || "000000000000000".equals( imei ) ) {
				imei = SPStringUtil.opt( SPSystemUtil.getProperty( "ro.gsm.imei" ) );
			}
		} catch ( Exception ex ) {
		}
		return imei;
	}

	/** 获取 IMSI */
	public static String getIMSI( Context ctx ) {
		try {
			TelephonyManager tm = ( TelephonyManager ) ctx.getSystemService( Context.TELEPHONY_SERVICE );
			// May return null rather than "" when the telephony service gives no subscriber ID;
			// only an exception yields "".
			return tm.getSubscriberId();
		} catch ( Exception ex ) {
		}
		return "";
	}


	/** 获取蓝牙的MAC地址 */
	public static String getBluetoothAddress( Context ctx ) {
		String addr = "";
		BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
		try {
			// Reads the address through a non-public field by reflection; any failure is swallowed
			// and the next source is tried.
			Field mServ = BluetoothAdapter.class.getDeclaredField( "mService" );
			Object mServObj = mServ.get( adp );
			if ( mServObj != null ) {
				Method getAddr = mServObj.getClass().getDeclaredMethod( "getAddress" );
				Object mServObjAddr = getAddr.invoke( mServObj );
				if ( mServObjAddr != null && mServObjAddr instanceof String ) {
					addr = SPStringUtil.opt( ( String ) mServObjAddr );
				}
			}
		} catch ( Throwable ignC ) {
		}

		if ( addr.isEmpty() ) {
			addr = SPStringUtil.opt( SPSystemUtil.getProperty( "persist.service.bdroid.bdaddr" ) );
		}

		// The last fallback needs a context, so a null context skips it and can return "".
		if ( addr.isEmpty() && ctx != null ) {
			addr = SPStringUtil.opt( Settings.Secure.getString( ctx.getContentResolver(), "bluetooth_address" ) );
		}

		return addr;
	}

	/** 获取Android SDK 的版本 */
	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}


	/** 是不是模拟器 */
	public static boolean isEmulator() {
		String prodt = android.os.Build.PRODUCT;
		// Matches a product of exactly "sdk" or one containing "_sdk" or "sdk_".
		return ( prodt != null && ( prodt.equals( "sdk" ) || prodt.contains( "_sdk" ) || prodt.contains( "sdk_" ) ) );
	}

	/** 是不是平板 */
	public static boolean isTablet( Context ctx ) {
		// Both large and extra-large screen size classes count as tablets, since the masked size
		// is compared with at least large.
		return ( ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 是不是横屏状态 */
	public static boolean isLandscape( Context ctx ) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}


	/** 获取Android设备是否已ROOT */
	public static boolean isRooted() {
		// Stops at the first probe that reports root, in the order shown.
		return checkRootMethod2() || checkRootMethod3() || checkRootMethod4();
	}


	private static boolean checkRootMethod1() {
		String buildTags = Build.TAGS;
		return ( buildTags != null && buildTags.contains( "test-keys" ) );
	}

	private static boolean checkRootMethod2() {
		File file = new File("/system/app/Superuser.apk");
		return file.exists();
	}

	private static boolean checkRootMethod3() {
		String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su" };
		for ( String path : paths ) {
			if ( new File(path).exists() ) {
				return true;
			}
		}
		return false;
	}

	private static boolean checkRootMethod4() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec( new String[] { "/system/xbin/which", "su" } );
			InputStream ins = process.getInputStream();
			// Any line of output from which counts as finding su, and the process is destroyed in
			// finally whether or not a line is read.
			String str = new BufferedReader(new InputStreamReader( ins ) ).readLine();
			if ( str != null ) {
				return true;
			}
			return false;
		} catch ( Throwable t ) {
			return false;
		} finally {
			if ( process != null ) {
				process.destroy();
			}
		}
	}

}
