/*
 * Builds a device fingerprint as one flat JSONObject whose string values cover the OS, hardware
 * identifiers, screen, storage, network interfaces and installed packages. The IMEI and each
 * package signature are stored only as MD5 hashes prefixed by "[md5]". getDeviceFP fills the
 * object in a fixed order and hands whole sections to private helpers that write into the same
 * object. The network and storage helpers swallow their exceptions and still write their array,
 * possibly empty. Separately, sm4ecbEncrypt sends a buffer as Base64 inside a JSON command to the
 * native bridge and returns the decoded reply, or an empty array when the bridge reports an error.
 */
package com.garvira.sportal.secid.uniq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUniqueIDUtil {

	/**
	 * Keys are grouped by dotted prefixes "os.", "dev.", "net." and "app.", and numeric values are
	 * turned into decimal strings before storing.
	 */
	public static JSONObject getDeviceFP(final Context context) {
		JSONObject jo = new JSONObject();

		SPJSONUtil.put(jo, "os.name", "Android");
		SPJSONUtil.put(jo, "os.version", android.os.Build.VERSION.RELEASE);
		SPJSONUtil.put(jo, "os.rooted", SPDeviceUtil.isRooted() ? "1" : "0");

		// A missing or unreadable /proc/version still yields the key, with an empty string, so the
		// key is always present.
		byte[] ver = SPFileUtil.readFile("/proc/version");
		if (ver != null) {
			SPJSONUtil.put(jo, "os.kernel.version", new String(ver).trim());
		} else {
			SPJSONUtil.put(jo, "os.kernel.version", "");
		}

		SPJSONUtil.put(jo, "dev.name", SPDeviceUtil.getDeviceName(context));
		SPJSONUtil.put(jo, "dev.model", android.os.Build.MODEL);
		SPJSONUtil.put(jo, "dev.product", android.os.Build.PRODUCT);
		SPJSONUtil.put(jo, "dev.android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		SPJSONUtil.put(jo, "dev.imei", "[md5]" + SPStringUtil.md5(SPDeviceUtil.getIMEI(context)));
		SPJSONUtil.put(jo, "dev.imsi", SPDeviceUtil.getIMSI(context));
		SPJSONUtil.put(jo, "dev.serial", android.os.Build.SERIAL);
		SPJSONUtil.put(jo, "dev.manufacturer", android.os.Build.MANUFACTURER);
		SPJSONUtil.put(jo, "dev.wifi.mac", SPNetUtil.getWifiMac(context));
		SPJSONUtil.put(jo, "dev.bluetooth.mac", SPDeviceUtil.getBluetoothAddress(context));

		Point screen = SPViewUtil.screenSize(context);
		SPJSONUtil.put(jo, "dev.screen.width", String.valueOf(screen.x));
		SPJSONUtil.put(jo, "dev.screen.height", String.valueOf(screen.y));

		getBuildPropFP(jo);
		getStorageFP(context, jo);

		SPJSONUtil.put(jo, "net.hostname", SPSystemUtil.getProperty("net.hostname"));
		getNetInfFP(jo);

		String pkgName = context.getPackageName();
		SPJSONUtil.put(jo, "app.packagename", pkgName);

		// If the package lookup throws, both version keys are left out entirely rather than set to
		// empty strings.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			SPJSONUtil.put(jo, "app.version.name", pInfo.versionName);
			SPJSONUtil.putStr(jo, "app.version.code", pInfo.versionCode);
		} catch (Exception e) {
		}

		SPJSONUtil.put(jo, "app.signature", "[md5]" + SPStringUtil.md5(SPSystemUtil.getSignature(context, context.getPackageName())));
		SPJSONUtil.put(jo, "app.uid", android.os.Process.myUid() + "");

		getAppInfoFP(context, jo);
		getUserFP(context, jo);

		return jo;
	}

	private static void getBuildPropFP(JSONObject jo) {
	}

	/**
	 * Enumerates network interfaces and skips those with no hardware address. Any exception,
	 * including when getNetworkInterfaces returns null and Collections.list fails, stops the loop
	 * but keeps the entries already gathered, and "net.inf" is still written.
	 */
	private static void getNetInfFP(JSONObject jo) {
		JSONArray ja = new JSONArray();

		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nif.getHardwareAddress();
				if (mac == null)
					continue;

				StringBuilder buf = new StringBuilder();
				// Each byte becomes two uppercase hex digits and a dash, so bytes 0x0A and 0xFF
				// give "0A-FF-" before the trailing dash is removed.
				for (byte aMac : mac)
					buf.append(String.format("%02X-", aMac & 0xff));
				// Guards the deletion for a zero-length address, which leaves an empty string.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);

				JSONObject jj = new JSONObject();
				SPJSONUtil.put(jj, "name", nif.getName());
				SPJSONUtil.put(jj, "mac", buf.toString().replace(':', '-').toUpperCase(Locale.ENGLISH));
				ja.put(jj);
			}
		} catch (Exception e) {

		}

		SPJSONUtil.put(jo, "net.inf", ja);
	}

	/**
	 * With enc true the native side encrypts, and with false it decrypts. Input and output travel
	 * as NO_WRAP Base64 in the "base64" field of the command JSON.
	 */
	public static byte[] sm4ecbEncrypt(boolean enc, byte[] src, String key) {
		JSONObject json = new JSONObject();
		SPJSONUtil.put(json, "encrypt", (enc) ? "1" : "0");
		SPJSONUtil.put(json, "password", key);
		SPJSONUtil.put(json, "algorithm", "sm4_ecb_optimized");

		// strip trailing zero bytes of a plain text; a cipher text keeps all its bytes
		int end = src.length;
		// The loop runs only when enc is true. For {0x41, 0x42, 0, 0}, end stops at 2 and only the
		// two non-zero bytes are sent. An all-zero plain text trims to length 0.
		for (;enc && end > 0; end--) {
			if (src[end - 1] != 0)
				break;
		}
		if (end < src.length) {
			byte[] dat = new byte[end];
			System.arraycopy(src, 0, dat, 0, dat.length);
			src = dat;
		}

		SPJSONUtil.put(json, "base64", Base64.encodeToString(src, Base64.NO_WRAP));
		SPMsgRspEmpty msg = SPLibBridge.exeCmdEx("vspace_crypt_buffer", json);

		// On any non-zero errcode the caller receives an empty array, which looks the same as an
		// empty successful result.
		if (msg.errcode == 0) {
			src = Base64.decode(msg.json.optString("base64"), Base64.NO_WRAP);
			return src;
		}

		return new byte[0];
	}

	private static void getUserFP(Context context, JSONObject jo) {

	}

	/**
	 * Reads volume UUIDs through reflection on StorageManager.getVolumeList and
	 * StorageVolume.getUuid, skipping volumes with an empty UUID. A failure at any point keeps the
	 * UUIDs collected so far.
	 */
	private static void getStorageFP(Context context, JSONObject jo) {
		JSONArray ja = new JSONArray();

		try {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Object result = getVolumeList.invoke(mStorageManager);
			for (int i = 0, length = Array.getLength(result); i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				if (!TextUtils.isEmpty(uuid)) {
					ja.put(uuid);
				}
			}
		} catch (Throwable t) {
		}
		SPJSONUtil.put(jo, "dev.storage.uuid", ja);

		// The totals use getBlockSizeLong and getBlockCountLong, which exist only from API 18, so
		// below that none of the total keys are written.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			SPJSONUtil.put(jo, "dev.storage.internal.total", getTotalSpaceJBMR2(Environment.getDataDirectory()) + "");
			SPJSONUtil.put(jo, "dev.storage.system.total", getTotalSpaceJBMR2(Environment.getRootDirectory()) + "");
			SPJSONUtil.put(jo, "dev.storage.sdcard.total", getTotalSpaceJBMR2(Environment.getExternalStorageDirectory()) + "");
			// The external SD card total is written only when a non-empty path is found, so that
			// key may be absent.
			String path1 = SPFileUtil.getExtSdCardPath(context);
			if (!TextUtils.isEmpty(path1))
				SPJSONUtil.put(jo, "dev.storage.extsdcard.total", getTotalSpaceJBMR2(new File(path1)) + "");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getTotalSpaceJBMR2(File dir) {
		try {
			StatFs stats = new StatFs(dir.getAbsolutePath());
			long A = stats.getBlockSizeLong();
			long B = stats.getBlockCountLong();
			return A * B / 1024L;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Lists every sensor, since -1 is Sensor.TYPE_ALL, and writes the result under "dev.sensor".
	 * The type is the string form on API 20 and above and the numeric code below that.
	 */
	private static void getSensorFP(Context context, JSONObject jo) {
		JSONArray ja = new JSONArray();

		try {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			for (Sensor sensor : sm.getSensorList(-1)) {
				JSONObject jj = new JSONObject();
				SPJSONUtil.put(jj, "name", sensor.getName());
				SPJSONUtil.put(jj, "vendor", sensor.getVendor());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
					SPJSONUtil.put(jj, "type", getSensorStringType(sensor));
				else
					SPJSONUtil.put(jj, "type", sensor.getType() + "");
				ja.put(jj);
			}
		} catch (Throwable t) {
		}
		SPJSONUtil.put(jo, "dev.sensor", ja);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static String getSensorStringType(Sensor sensor) {
		return sensor.getStringType();
	}

	/**
	 * Adds one entry per installed application with its package name, uid and hashed signature.
	 * The listing call is not wrapped in a try block, so an exception from it reaches the caller
	 * of getDeviceFP.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static void getAppInfoFP(Context context, JSONObject jo) {
		JSONArray ja = new JSONArray();

		PackageManager pkgmgr = context.getPackageManager();
		for (ApplicationInfo app : pkgmgr.getInstalledApplications(PackageManager.GET_META_DATA)) {
			JSONObject jj = new JSONObject();
			SPJSONUtil.put(jj, "pkgname", app.packageName);
			SPJSONUtil.putStr(jj, "uid", app.uid);
			SPJSONUtil.put(jj, "signature", "[md5]" + SPStringUtil.md5(SPSystemUtil.getSignature(context, app.packageName)));

			try {
				PackageInfo packageInfo = pkgmgr.getPackageInfo(app.packageName, PackageManager.GET_SERVICES);
				// PackageInfo.services is null for a package that declares no services. The
				// resulting exception is caught, and the entry is still added without
				// "service.vpn".
				for (ServiceInfo service : packageInfo.services) {
					// Only the first service guarded by BIND_VPN_SERVICE is recorded.
					if ("android.permission.BIND_VPN_SERVICE".equals(service.permission)) {
						SPJSONUtil.put(jj, "service.vpn", service.name);
						break;
					}
				}
			} catch (Exception e) {
			}

			ja.put(jj);
		}

		SPJSONUtil.put(jo, "app.install", ja);
	}

}
