/*
 * Gathers network and device facts for an Android app and offers small network helpers:
 * connectivity and Wi-Fi checks, the Wi-Fi MAC, phone-number checks, IPv4 InetAddress building,
 * byte-order conversion and a bitmask of active connections. getWifiMac tries three sources in
 * turn and uses isEmptyWifiMAC to decide when to fall back to the next one. getActiveNetInfo
 * combines flags from every connected or connecting network into one int. isNetworkAvailable keeps
 * its last answer in a shared static flag, which later calls without a context return. Most
 * methods catch every exception and return a default instead of throwing.
 */
package com.garvira.comm.utils;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.NetworkOnMainThreadException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.entry.SPNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SPNetUtil {
	/**
	 * Starts true; each isNetworkAvailable call with a context sets it to whether any connection
	 * is up.
	 */
	private static AtomicBoolean isAvailable = new AtomicBoolean(true);

	/**
	 * WIFI MAC 空地址定义标准1
	 */
	private static final String EMPTY_MAC_ADDRESS1 = "00-00-00-00-00-00";

	/**
	 * WIFI MAC 空地址定义标准2
	 */
	private static final String EMPTY_MAC_ADDRESS2 = "02-00-00-00-00-00";

	/**
	 * Returns true for null, "" or either placeholder address. Comparison is against the
	 * dash-separated upper-case form that getWifiMac produces, so "02:00:00:00:00:00" would not
	 * match.
	 */
	public static boolean isEmptyWifiMAC(String Mac){
		return TextUtils.isEmpty(Mac) || EMPTY_MAC_ADDRESS1.equals(Mac) || EMPTY_MAC_ADDRESS2.equals(Mac);
	}

	/**
	 * Throws NetworkOnMainThreadException when SPSystemUtil reports that the caller is on the main
	 * thread, so blocking network code can guard its entry with this call.
	 */
	public static void networkOnMainThreadException(){
		if (SPSystemUtil.isRunInMainThread())
			throw new NetworkOnMainThreadException();
	}


	public static int getURLPort(URL url){
		return url.getPort()>0 ? url.getPort() : (url.getProtocol().equalsIgnoreCase("https")?443:80);
	}

	/** 检测网络状态
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) { // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		// With a null context no check runs and the last stored value is returned, which is true
		// if no check has ever run.
		if(context != null){
			try{
				ConnectivityManager connectivity = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] allInfo = connectivity.getAllNetworkInfo();
				if (allInfo != null) {
					// Cleared before the scan so that a list with no connected entry, including an
					// empty list, yields false. A null list leaves the previous value untouched.
					isAvailable.set(false);
					for (int i = 0; i < allInfo.length; i++) {
						if (allInfo[i].isConnected()) {
							isAvailable.set(true);
							break;
						}
					}
				}

			} catch (Exception e){
				// Any failure here, such as a missing service, is reported as available rather
				// than as offline.
				isAvailable.set(true);
			}
		}
		return isAvailable.get();
	}

	/** 检测Wi-Fi状态
	 * @param cx
	 * @return
	 */
	public static boolean isWifiAvailable(Context cx) {
		boolean result = false;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cwjManager.getActiveNetworkInfo();
			// Only the active network counts, and WiMAX is treated like Wi-Fi. Any exception,
			// including one from a null context, yields false.
			result = (info != null && info.isConnected()
					&& (info.getType() == ConnectivityManager.TYPE_WIFI || info
					.getType() == ConnectivityManager.TYPE_WIMAX));
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static String getWifiMac(Context cx){

		String macSerial = null;
		if (cx != null) {
			try {
				WifiManager wm = (WifiManager) cx.getSystemService(Context.WIFI_SERVICE);
				wm.isWifiEnabled();
				macSerial = wm.getConnectionInfo().getMacAddress();
				// Normalises "aa:bb:..." to "AA-BB-..." so it can be compared with the
				// empty-address constants. A null MAC throws here and the exception is swallowed,
				// leaving macSerial null so the next source is tried.
				macSerial = macSerial.replace(':', '-').toUpperCase(Locale.ENGLISH);

			} catch (Exception e) {
			}
		}

		// Second source is DevicePolicyManager.getWifiMacAddress, looked up by reflection and
		// called only when this app's device-admin component is active. Any failure leaves the
		// value unchanged.
		if (isEmptyWifiMAC(macSerial) && cx!=null){
			try{
				Method method = DevicePolicyManager.class.getMethod("getWifiMacAddress", ComponentName.class);
				if (method!=null) {
					DeviceAdminReceiver mDAR = new DeviceAdminReceiver();
					DevicePolicyManager dpm = mDAR.getManager(cx);
					ComponentName who = mDAR.getWho(cx);
					if (dpm.isAdminActive(who))
						macSerial = (String)method.invoke(dpm, who);
				}
			} catch (Exception e){

			}
		}
		//仍取不到时，通过wlan0网卡的硬件地址获取wifi mac
		if (isEmptyWifiMAC(macSerial))
			macSerial = getMacAddrEx();

		// Never returns null or the second placeholder; every empty outcome collapses to
		// "00-00-00-00-00-00".
		return isEmptyWifiMAC(macSerial) ? EMPTY_MAC_ADDRESS1 : macSerial;
	}

	/**
	 * Third source reads the hardware address of the interface named wlan0 and writes each byte as
	 * two upper-case hex digits joined by dashes, e.g. bytes {0x0A, 0x1B} give "0A-1B". It returns
	 * "" when wlan0 has no hardware address, and the zero placeholder when no wlan0 exists or
	 * enumeration fails; getWifiMac treats both results as empty.
	 */
	private static String getMacAddrEx() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null)
						return "";

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes)
						res1.append(String.format("%02X-", b & 0xFF));

					// Drops the trailing dash left by the format loop.
					if (res1.length() > 0)
						res1.deleteCharAt(res1.length() - 1);
					return res1.toString().replace(':', '-').toUpperCase(Locale.ENGLISH);
				}
			}
		} catch (Exception ex) {
		}
		return EMPTY_MAC_ADDRESS1;
	}

	/** 判断电话号码
	 * @param phone
	 * @return
	 */
	public static boolean isPhoneNum(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return false;
		}
		// Strips every non-digit, so "138-1234-5678" becomes "13812345678" for the mobile check.
		String newphone = phone.replaceAll("[^0-9]", "");
		String mobile = newphone.replaceAll("[\\-]", "");
		// isPhone is tried on the digits only, and again with the dashes kept so that an
		// area-code number can match its dashed pattern.
		return isMobile(mobile) || isPhone(newphone) || isPhone(phone.replaceAll("[^0-9\\-]", ""));
	}

	/** 判断手机号码
	 * @param phone
	 * @return
	 */
	public static boolean isMobile(String phone) {
		// Matches 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits, e.g. "13912345678".
		Pattern pattern = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	/** 判断座机电话号码
	 * @param phone
	 * @return
	 */
	public static boolean isPhone(String phone) {
		Pattern pattern = Pattern.compile("^[0][1-9][0-9]{1,2}-[0-9]{5,10}$");
		Pattern pattern2 = Pattern.compile("^[1-9]{1}[0-9]{5,8}$");
		boolean matcher = false;
		// Strings longer than nine characters need the area-code form, e.g. "010-12345678": a 0, a
		// non-zero digit, one or two more digits, a dash, then 5 to 10 digits. Shorter strings
		// must be 6 to 9 digits not starting with 0, e.g. "87654321".
		if(phone.length() > 9){
			matcher = pattern.matcher(phone).matches();
		}else{
			matcher = pattern2.matcher(phone).matches();
		}
		return matcher;
	}

	/**
	 * Handles to InetAddress's private ipaddress and hostName fields, made accessible in the
	 * static block. They stay null if those fields do not exist on the running platform.
	 */
	private static Field f_ipaddress;
	private static Field f_hostName;
	static {
		try {
			f_ipaddress = InetAddress.class.getDeclaredField("ipaddress");
			f_ipaddress.setAccessible(true);
			f_hostName = InetAddress.class.getDeclaredField("hostName");
			f_hostName.setAccessible(true);
		} catch (Exception e) {
		}
	}

	public static InetAddress buildInet4Address(String hostName, String ipaddress){
		try {
			String[] arr = ipaddress.split("\\.");
			byte[] addr = new byte[arr.length];
			for (int i = 0; i < arr.length; ++i)
				addr[i] = (byte)Integer.parseInt(arr[i]);

			// may throw exception
			return InetAddress.getByAddress(hostName, addr);
		} catch (Exception e) {
			return null;
		}
	}

	/** 网络传输使用大端字节序，和本机字节序不同 ， 所以需要通过该函数来转换 */
	public static int htonl(int x)
	{
		// Reverses the byte order on little-endian hosts, e.g. 0x01020304 becomes 0x04030201. On
		// big-endian hosts the value passes through unchanged.
		if (!ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN))
		{
			return Integer.reverseBytes(x);
		}
		else
		{
			return x;
		}
	}

	/** 网络传输使用大端字节序，和本机字节序不同 ， 所以需要通过该函数来转换 */
	public static int ntohl(int x)
	{
		// Performs the same swap as htonl, since reversing bytes twice restores the original.
		if (!ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN))
			return Integer.reverseBytes(x);
		else
			return x;
	}


	/**
	 * 获取手机硬件信息
	 *
	 * @param context
	 * @return
	 */
	public static String getPhoneInfo(Context context) {
		// Builds one "\nName = value" line per TelephonyManager getter, in fixed order. If a call
		// throws, for instance for a missing permission, the text gathered so far is returned; a
		// null context gives "".
		StringBuilder phoneInfo = new StringBuilder();
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneInfo.append("\nDeviceId(IMEI) = " + tm.getDeviceId());
			phoneInfo.append("\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
			phoneInfo.append("\nLine1Number = " + tm.getLine1Number());
			phoneInfo.append("\nNetworkCountryIso = " + tm.getNetworkCountryIso());
			phoneInfo.append("\nNetworkOperator = " + tm.getNetworkOperator());
			phoneInfo.append("\nNetworkOperatorName = " + tm.getNetworkOperatorName());
			phoneInfo.append("\nNetworkType = " + tm.getNetworkType());
			phoneInfo.append("\nPhoneType = " + tm.getPhoneType());
			phoneInfo.append("\nSimCountryIso = " + tm.getSimCountryIso());
			phoneInfo.append("\nSimOperator = " + tm.getSimOperator());
			phoneInfo.append("\nSimOperatorName = " + tm.getSimOperatorName());
			phoneInfo.append("\nSimSerialNumber = " + tm.getSimSerialNumber());
			phoneInfo.append("\nSimState = " + tm.getSimState());
			phoneInfo.append("\nSubscriberId(IMSI) = " + tm.getSubscriberId());
			phoneInfo.append("\nVoiceMailNumber = " + tm.getVoiceMailNumber());
		} catch (Exception e) {
		}
		return phoneInfo.toString();
	}

	/** 获取当前网络信息(返回运营商) */
	public static int getActiveNetInfo(Context context){
		// The result is a bitmask ORed across every network that is connected or connecting: 1 for
		// Wi-Fi, the value from SPNetworkInfo.parseCarrier for mobile, and 0x100 for other types
		// or failures.
		int netinfo = 0;
		try{
			// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivity =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 获取ConnectivityManager
			NetworkInfo[] netInfo = connectivity.getAllNetworkInfo();
			// 将连接的信息放到数组中
			if (netInfo != null){
				for (int i = 0; i < netInfo.length; i++){

					if ((netInfo[i].getState() == NetworkInfo.State.CONNECTED) || (netInfo[i].getState() == NetworkInfo.State.CONNECTING)){
						if (netInfo[i].getType() == ConnectivityManager.TYPE_WIFI){
							netinfo |= 1;
						}
						else if(netInfo[i].getType() == ConnectivityManager.TYPE_MOBILE){
							int OSuport = 0;
							try{
								TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
								String subscriberId = telephonyManager.getSubscriberId(); // subscriberId 国际移动用户识别码
								PLog.v("IMSI=%s", subscriberId);

								// A null IMSI, or a parse result of 256, makes the SIM operator
								// code the second input to parseCarrier.
								OSuport = subscriberId != null ? SPNetworkInfo.parseCarrier(subscriberId) : 256;
								if (OSuport == 256){
									OSuport = SPNetworkInfo.parseCarrier(telephonyManager.getSimOperator());
								}

								netinfo |= OSuport;

							}
							catch(Exception e){
								PLog.v(e);
								netinfo |= 0x100;
							}
						}
						else
							netinfo |= 0x100;
					}
				}//for i
			}// if netInfo != null

		} catch (Exception e){
			PLog.v(e);
		}
		// When nothing contributed a bit, including no networks or a top-level failure, 256 is
		// returned instead of 0.
		return netinfo!=0 ? netinfo : 256;
	}

}
