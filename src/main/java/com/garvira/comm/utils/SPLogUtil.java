/*
 * Collects the VPN client's diagnostic logs and uploads them. dumpLogcat writes a filtered logcat
 * dump on a worker thread and passes the resulting path to a callback on the main thread.
 * uploadLogcat moves itself off the main thread and shows a waiting popup. It then copies the
 * current log to a temporary file, optionally posts it to the VPN server through upLogToVpn, and
 * posts it to a fixed log server as a multipart form built by uploadLogHeader, writeLog and
 * uploadLogTail. Both uploads read the static log_backup_path and log_tmp_path, so uploadLogcat
 * must set and fill them before upLogToVpn runs.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLogUtil {
	private static final String LOG_NAME = "vpncore.log";
	private static final String LOG_NAME_BACKUP = "vpncore.log.1";
	/**
	 * logcat arguments: -d dumps the current buffer and exits instead of streaming, and -s with
	 * the tag specs limits output to the listed filters.
	 */
	private static String[] LOGCAT_CMD = { "logcat", "-d", "-s", "vpncore:V", "vpnclient:V", "sportal:V", "secm:V", "secmobi:V", "*:F", "*:E", "*:W" };
	/**
	 * Copy of the live log taken by uploadLogcat; both upload methods read this path rather than
	 * the log being written.
	 */
	private static String log_tmp_path = SPFileUtil.getSdCardPath() + "/Android/log_tmp.txt";
	/**
	 * Set by uploadLogcat from its log_path argument; upLogToVpn reads it without setting it, so
	 * it depends on that order.
	 */
	private static String log_backup_path = "";
	
	/**
	 * These default messages are overwritten with English text by uploadLogcat when the locale is
	 * English, and nothing resets them afterwards.
	 */
	private static String title_waiting = "请稍后";
	
	private static String status = "正在收集日志信息";
	private static String collect_err = "收集设备信息失败: ";
	private static String uploading_log = "正在上传日志信息";
	private static String upload_err = "上传失败";
	private static String logserv_err1 = "日志服务器异常(错误码 ";
	private static String logserv_err2 = "),请联系管理员.";
	private static String tips = "提示";
	private static String connect_err = "无法连接日志服务器";
	private static String log_err = "收集或上传日志失败: ";
	private static String cancel = "取消";
	private static String retry = "重试";
	
	/**
	 * Returns at once; the dump runs on a new thread, and postTask later receives the file path,
	 * or null if no file was written.
	 */
	public static void dumpLogcat(final String filename, final SPRunnable<String> postTask) {
		new Thread() {
			public void run() {
				String fname = filename;
				// A null or empty filename falls back to a timestamp name of the form
				// yyyy-MM-dd_HHmmss.log.txt under the SD card path.
				if (TextUtils.isEmpty(fname)) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
					fname = format.format(new Date()) + ".log.txt";
				}
				String _f = new File(SPFileUtil.getSdCardPath() + "/" + fname).getAbsolutePath();
				// Removes any earlier file with the same name so the dump never appends to old
				// content.
				new File(_f).delete();
				try {
					Process process = Runtime.getRuntime().exec(LOGCAT_CMD);
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					PrintWriter out = new PrintWriter(_f);
					String line = null;

					while ((line = in.readLine()) != null) {
						out.println(line);
					}
					out.close();
					in.close();
				} catch (Exception e) {
				}
				if (null != postTask) {
					postTask.setUserObject(!new File(_f).exists() ? null : _f);
					// The callback is posted to the main thread with delay argument 10, carrying
					// the path set just above as its user object.
					SPIntentUtil.runOnMainThread(postTask, 10);
				}
			}
		}.start();
		
	}
	
	/**
	 * log_path is joined directly with the file names, so it must end with a separator, e.g.
	 * "/data/logs/" gives "/data/logs/vpncore.log". On failure the user can retry, which calls
	 * this method again with the same arguments.
	 */
	public static void uploadLogcat(final Context context, final String log_path, final String svr_host, final int svr_port, final String auth_user, final String ticket) {
		
		if (SPApplication.isLocale_En()) {
			title_waiting = "Waitting";
			status = "Collecting log...";
			collect_err = "Collected log error: ";
			uploading_log = "uploading log info";
			upload_err = "upload error";
			logserv_err1 = "log server error(Error Code ";
			logserv_err2 = "),please contact adminstrator.";
			tips = "Info";
			connect_err = "connect log server error";
			log_err = "collect or upload log error: ";
			cancel = "cancel";
			retry = "retry";
		}
		
		SPVPNTool.setLogFlush();
		// The method sleeps and does network I/O, so a main-thread call re-runs itself on a new
		// thread and returns at once.
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					SPLogUtil.uploadLogcat(context, log_path, svr_host, svr_port, auth_user, ticket);
				}
			}.start();
			return;
		}
		
		// The popup is created on the main thread but read from this thread later; the reference
		// carries it across.
		final AtomicReference<SPPopupWaiting> msgbox = new AtomicReference<SPPopupWaiting>();
		SPIntentUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				msgbox.set(SPPopupWaiting.popup(context, title_waiting, null, null));
				msgbox.get().setMessage(status);
			}
		}, 0);
		// Gives the posted runnable time to set msgbox before msgbox.get() is called from this
		// thread further down.
		SPSystemUtil.sleepEx(1000);
		
		log_backup_path = log_path + LOG_NAME_BACKUP;
		
		new File(log_tmp_path).delete();
		// The upload reads this copy rather than vpncore.log itself.
		SPFileUtil.copyFile(new File(log_path + LOG_NAME), new File(log_tmp_path));
		
		JSONObject dev_json = SPUniqueIDUtil.getDeviceFP(context);
		SPJSONUtil.put(dev_json, "svr.host", svr_host);
		SPJSONUtil.putStr(dev_json, "svr.port", svr_port);
		SPJSONUtil.put(dev_json, "svr.username", auth_user);
		SPJSONUtil.put(dev_json, "app.oem", SPOEM.oemName());
		
		SPTunStatus tunst = SPVPNClient.getTunnelStatus();
		// Tunnel status is added only when a VPN host is known.
		if (!TextUtils.isEmpty(tunst.vpn_host))
			SPJSONUtil.put(dev_json, "vpn.tunnel.status", tunst.toJSON());
		
		JSONArray dev_admins = new JSONArray();
		// Any failure while listing device admin packages is ignored, leaving dev.admins as an
		// empty array.
		try {
			for (String adminPkgname : SPSystemUtil.getActiveAdminPkgnames(context))
				dev_admins.put(adminPkgname);
		} catch (Exception e) {}
		SPJSONUtil.put(dev_json, "dev.admins", dev_admins);
		try {
			// Serializing the device JSON acts as a check; an exception here closes the popup,
			// shows the collection error and ends the method before any upload.
			dev_json.toString(2).getBytes();
			
		} catch (final Exception ex) {
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					msgbox.get().close(0);
					SPPopupMsgBox.popup(context, "", collect_err + ex.getLocalizedMessage());
				}
			}, 0);
			return;
		}

		msgbox.get().setMessage(uploading_log);
		
		PLog.v("Upload log ticket is " + (TextUtils.isEmpty(ticket) ? "empty" : "present"));
		
		// The VPN-server upload needs both a ticket and a host. Its failures are only logged
		// inside upLogToVpn, so the upload to the log server below runs either way.
		if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(svr_host)) {
			PLog.d("user is not login, do not upload log to vpn");
		} else {
			upLogToVpn(svr_host, svr_port, auth_user, ticket);
		}

		URL url;
		try {
			url = new URL("https://203.0.113.18:8443/upload.php");

			PLog.v("Upload log to " + url.toString());

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);

			conn.setRequestProperty("Connection", "Keep-Alive");

			if (url.toString().startsWith("https")) {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
				TrustManager[] xtmArray = { new SPHttpClient.SPX509TrustManager() };
				SSLContext sslContext = SSLContext.getInstance(Build.VERSION.SDK_INT < 9 ? "TLS" : "SSL");
				sslContext.init(null, xtmArray, new java.security.SecureRandom());
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				httpsURLConnection.setHostnameVerifier(new SPHttpClient.SPHostnameVerifier());
			}

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****;");
			
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date dt = new Date(System.currentTimeMillis());
			String logFilename;
			// The name includes whichever of host and user are non-empty, e.g. host "h1" and user
			// "u1" give "vpn-android-h1-u1-<yyyyMMdd_HHmmss>.txt".
			if (!TextUtils.isEmpty(svr_host))
				if (!TextUtils.isEmpty(auth_user))
					logFilename = "vpn-android-" + svr_host + "-" + auth_user + "-" + format.format(dt) + ".txt";
				else
					logFilename = "vpn-android-" + svr_host + "-" + format.format(dt) + ".txt";
			else
				if (!TextUtils.isEmpty(auth_user))
					logFilename = "vpn-android-" + auth_user + "-" + format.format(dt) + ".txt";
				else
					logFilename = "vpn-android-" +  format.format(dt) + ".txt";
			
			conn.connect();
			
			// The ticket fills the form's token field; the header leaves the body positioned
			// inside the file part.
			conn.getOutputStream().write(uploadLogHeader(logFilename, ticket).getBytes());
			conn.getOutputStream().flush();
			
			
			// The rotated backup, if present, is written before the current log copy, so both land
			// in the same file part, older content first.
			if (new File(log_backup_path).exists()) {
				PLog.v("backup log file is exist => " + log_backup_path);
				writeLog(log_backup_path, conn.getOutputStream());
			} else
				PLog.v("backup log file is not exist => " + log_backup_path);
			writeLog(log_tmp_path, conn.getOutputStream());
			
			conn.getOutputStream().write(uploadLogTail().getBytes());
			conn.getOutputStream().close();

			int bytesRead = 0;
			byte[] buf = new byte[10240];
			int rspcode = conn.getResponseCode();
			ByteArrayOutputStream rspstream = new ByteArrayOutputStream();

			PLog.v("Upload " + url.toString() + " log response code=" + rspcode);

			if (HttpURLConnection.HTTP_OK == rspcode) {
				int fullsz = conn.getContentLength();
				int rspsz = 0;
				InputStream is = conn.getInputStream();
				// Reads until Content-Length bytes have arrived or, when the length is unknown
				// (-1) or 0, until end of stream. For example, a length of 25000 is read as 10240,
				// 10240 and 4520 bytes.
				while (rspsz < fullsz || fullsz < 1) {
					if ((bytesRead = is.read(buf)) <= 0)
						break;
					rspsz += bytesRead;
					rspstream.write(buf, 0, bytesRead);
				}
				conn.getInputStream().close();
				conn.disconnect();
				JSONObject json = SPJSONUtil.parseObject(rspstream.toString());
				
				PLog.v(json.toString());

				final StringBuilder msgtitle = new StringBuilder().append(tips);
				// The server reply's "msg" field is shown inside <big> tags; a reply without it
				// gives an empty string.
				final StringBuilder msgtxt = new StringBuilder().append("<big>").append(json.optString("msg")).append("</big>");
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						msgbox.get().close(0);
						SPPopupMsgBox.popup(context, msgtitle.toString(), msgtxt.toString());
					}
				}, 0);
			} else {
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						msgbox.get().close(0);
						// A non-200 reply shows its code between the two message parts, e.g. 500
						// shows as logserv_err1 + "500" + logserv_err2.
						SPPopupMsgBox.popup(context, upload_err, logserv_err1 + rspcode + logserv_err2);
					}
				}, 0);
			}
		} catch (final Exception e) {
			// Any IOException, including timeouts after the 8000 value set above, is reported with
			// the generic connect message; other exceptions show their own text.
			final String errmsg = (e instanceof IOException) ? connect_err : e.getLocalizedMessage();
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					msgbox.get().close(0);
					SPPopupMsgBox.msgbox(context, tips, log_err + errmsg, new SPPopupClosedListener() {
						public void onDismissNegative(DialogInterface di) {
							super	.onDismissPositive(di);
								
							SPLogUtil.uploadLogcat(context, log_path, svr_host, svr_port, auth_user, ticket);
						}
					}, cancel, retry, null);
				}
			}, 0);
		}
	}

	/**
	 * Sends the same multipart body as uploadLogcat to /rest/log/ on the given host and port. It
	 * shows no popups and reports results only in the log.
	 */
	public static void upLogToVpn(String svr_host, int svr_port, String auth_user, String ticket) {
		URL url;
		try {
			String urlstr = "https://" + svr_host + ":" + svr_port + "" + "/rest/log/";
			url = new URL(urlstr + "");

			PLog.v("Upload log to " + url.toString());

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);

			conn.setRequestProperty("Connection", "Keep-Alive");

			if (url.toString().startsWith("https")) {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
				TrustManager[] xtmArray = { new SPHttpClient.SPX509TrustManager() };
				SSLContext sslContext = SSLContext.getInstance(Build.VERSION.SDK_INT < 9 ? "TLS" : "SSL");
				sslContext.init(null, xtmArray, new java.security.SecureRandom());
				httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				httpsURLConnection.setHostnameVerifier(new SPHttpClient.SPHostnameVerifier());
			}

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The field values mirror uploadLogcat so the server receives the same filename
			// pattern and form fields.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
			
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date dt = new Date(System.currentTimeMillis());
			String logFilename;
			if (!TextUtils.isEmpty(svr_host))
				if (!TextUtils.isEmpty(auth_user))
					logFilename = "vpn-android-" + svr_host + "-" + auth_user + "-" + format.format(dt) + ".txt";
				else
					logFilename = "vpn-android-" + svr_host + "-" + format.format(dt) + ".txt";
			else
				if (!TextUtils.isEmpty(auth_user))
					logFilename = "vpn-android-" + auth_user + "-" + format.format(dt) + ".txt";
				else
					logFilename = "vpn-android-" +  format.format(dt) + ".txt";
			
			conn.connect();

			conn.getOutputStream().write(uploadLogHeader(logFilename, ticket).getBytes());
			conn.getOutputStream().flush();
			if (new File(log_backup_path).exists()) {
				PLog.v("upLogToVpn backup log file is exist => " + log_backup_path);
				writeLog(log_backup_path, conn.getOutputStream());
			} else
				PLog.v("upLogToVpn backup log file is not exist => " + log_backup_path);
			writeLog(log_tmp_path, conn.getOutputStream());
			conn.getOutputStream().write(uploadLogTail().getBytes());
			conn.getOutputStream().close();

			int rspcode = conn.getResponseCode();
			int rspsz = 0;
			int fullsz = 0;
			int bytesRead = 0;
			ByteArrayOutputStream rspstream = new ByteArrayOutputStream();

			PLog.v("Upload " + url.toString() + " log response code=" + rspcode);

			byte[] buf = new byte[10240];
			if (HttpURLConnection.HTTP_OK == rspcode) {
				fullsz = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// Same read loop as in uploadLogcat: stops at Content-Length, or at end of stream
				// when the length is not positive.
				while (rspsz < fullsz || fullsz < 1) {
					if ((bytesRead = is.read(buf)) <= 0)
						break;
					rspsz += bytesRead;
					rspstream.write(buf, 0, bytesRead);
				}
				conn.getInputStream().close();
				conn.disconnect();
				JSONObject jsRst = SPJSONUtil.parseObject(rspstream.toString());
				PLog.v("upload log to vpn response: " + jsRst.toString());

			} else {
				PLog.v("Upload log to vpn error.");
			}
		} catch (Exception e) {
			PLog.v("Upload log to vpn Exception error");
		}
	}

	/**
	 * Returns a new empty list whatever destPath is.
	 */
	public static List<String> exportLogFile(String destPath) {
		return new ArrayList<String>();
	}

	/**
	 * Builds the start of a multipart body with boundary "*****". It contains a method field, a
	 * token field filled from the second argument, and the opening of the file part. The file
	 * bytes must be written right after it, followed by uploadLogTail.
	 */
	public static String uploadLogHeader(String fileName, String username) {
		StringBuilder sb = new StringBuilder();
		sb.append("--*****" + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"method\"" + "\r\n");
		sb.append("\r\n");
		sb.append("upload-clientlog" + "\r\n");

		sb.append("--*****" + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"token\""  + "\r\n");
		sb.append("\r\n");
		sb.append(username + "\r\n");
		
		sb.append("--*****" + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"\r\n");
		sb.append("Content-Type: text/plain\r\n\r\n");

		return sb.toString();
	}

	/**
	 * Ends the file part with CRLF and then the boundary line.
	 */
	public static String uploadLogTail() {
		StringBuilder sb2 = new StringBuilder();
		sb2.append("\r\n");
		sb2.append("--");
		sb2.append("*****" + "\r\n");
		return sb2.toString();
	}

	/**
	 * Copies the file into out in 10240-byte chunks, flushing after each. out is left open so more
	 * parts can follow, and a missing file raises the IOException from FileInputStream.
	 */
	public static void writeLog(String file, OutputStream out) throws IOException {
		
		PLog.v("upload file " + file);
		
		InputStream fin = new FileInputStream(file);
		byte[] b = new byte[10240];// 每次读取的字节长度
		int len = 0;
		while (-1 != (len = fin.read(b))) {
			out.write(b, 0, len);
			out.flush();
		}
		fin.close();
	}

	/**
	 * Encodes with the platform default charset and decodes the bytes as GBK; returns null if GBK
	 * is unsupported.
	 */
	public static String toGBK(String content) {
		String gbk = null;
		try {
			gbk = new String(content.getBytes(), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return gbk;

	}

	/**
	 * Decodes the bytes as UTF-8 and re-encodes the text with the platform default charset.
	 */
	public static byte[] toUtf8(byte[] bytes) {
		String utf8 = null;
		try {
			utf8 = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return utf8.getBytes();

	}

	/**
	 * Returns false without doing anything.
	 */
	public static  boolean uploadLogFile() {
		return false;
	}
	
}
