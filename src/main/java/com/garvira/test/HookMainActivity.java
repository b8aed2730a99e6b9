/*
 * A test screen for the VPN portal SDK that shows the signed-in user's proxy services as links in
 * a WebView and runs a mail-login probe through the tunnel on a background thread. onCreate
 * restores the portal session, builds the page with loadHTMLEx, starts secmailTest and hooks up
 * the address bar. The WebViewClient reloads the local page when a load under FAKE_URL fails. File
 * picks run from MyWebChromeClient through onActivityResult, which hands the picked Uri back to
 * whichever stored callback matches the SDK level. Back presses walk WebView history and log out
 * of the VPN when none is left.
 */
package com.garvira.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HookMainActivity extends Activity 
{
	/**
	 * History URL given to both loadDataWithBaseURL calls, so a failing URL with this prefix means
	 * the generated local page.
	 */
	private static final String FAKE_URL = "http://fake_url/";
	/**
	 * Evaluates to 1234; onActivityResult compares against it to recognise results from the file
	 * chooser.
	 */
	private static final int FILE_SELECT_CODE = 12*100+34;
    
	private SessionStatusReceiver mSessionStatusReceiver;
	/**
	 * Set to true by postTest and cleared in onBackPressed before the activity finishes.
	 */
	private AtomicBoolean mRunning;
	private WebView mWebView;
	/**
	 * The two callbacks hold at most one pending file request each: the single-Uri form from the
	 * openFileChooser overloads, the array form from onShowFileChooser; onActivityResult delivers
	 * to one of them and nulls it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessage5;
	private SPLog mLog = SPLog.getLogp("sptest");

	
	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{
		String username = getIntent().getStringExtra("vpn_username");
		String password = getIntent().getStringExtra("vpn_password");
		System.out.println("vpn_username=" + username+", vpn_password=***");
		
		// Runs before super.onCreate and before every PortalSession.instance call in this class,
		// so the session they read is the restored one.
		PortalSession.restore(this);
		super.onCreate(savedInstanceState);
		
		mRunning = new AtomicBoolean(false);
		mSessionStatusReceiver = new SessionStatusReceiver();

		// Window features must be requested before setContentView adds content, so this precedes
		// the inflate below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		View rootView = SPResourseKit.inflateByName(this, "test_activity_main");
		setContentView(rootView);
			
		EditText editAddress = (EditText)SPResourseKit.findViewByName(rootView, "edit_address");
		// The listener reads mWebView only when it fires, so it can be registered before mWebView
		// is assigned further down.
		editAddress.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the IME "Go" action, or on any editor action when
				// SPDeviceUtil.isEmulator() is true; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_GO || SPDeviceUtil.isEmulator()) {
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					
					String url = v.getText().toString();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					PLog.i("loadUrl: " + url);
					mWebView.loadUrl(url);
					return true;
				} else {
					return false;
				}
			}
		});
		
		mWebView = (WebView) SPResourseKit.findViewByName(rootView, "webview");
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// the local page uses FAKE_URL as its history URL, so reload it instead of showing the error
				if (!TextUtils.isEmpty(failingUrl) && failingUrl.startsWith(FAKE_URL)) {
					loadHTMLEx();
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}
			
		});
		mWebView.setWebChromeClient(new MyWebChromeClient());
		
		loadHTMLEx();
		
		// Socket I/O on the main thread is rejected by Android, so the probe runs on its own
		// thread.
		new Thread() {
			@Override
			public void run() {
				secmailTest();
			}
		}.start();
		
		PortalSession.instance(null).userdata().iphosts.add(new IPHost("172.16.2.55", "kp-centos"));
		
		JSONObject meExtra = PortalSession.instance(null).me().extra;
		if (meExtra != null) {
			// A missing "xmldata" key yields the default, and the value is Base64-decoded without
			// line wrapping before being logged as text.
			String xmldata = meExtra.optString("xmldata", "");
			PLog.v("Northwind xmldata %s", new String(Base64.decode(xmldata, Base64.NO_WRAP)));
		}

	}
	
	
	@Override
	public void onBackPressed() {
		// Back first steps through WebView history; since loadHTMLEx clears history, reaching the
		// generated page means the next back logs out and closes.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			SPVPNClient.logout();
			mRunning.set(false);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		// Registered in onResume and removed in onPause, so session broadcasts are only logged
		// while the screen is in the foreground.
		SPIntentUtil.registLocalReceiver(this, "com.garvira.sdk.session.notification", mSessionStatusReceiver);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		SPIntentUtil.unregistLocalReceiver(this, mSessionStatusReceiver);
		super.onPause();
	}

	/**
	 * Runs a short IMAP exchange over a socket from SPVPNClient.sconnect: reads the greeting into
	 * a 1024-byte buffer, sends one LOGIN line, reads the reply, waits 500 ms for further data,
	 * reads again, then holds the socket 3 s before closing; any exception is printed and ends the
	 * probe.
	 */
	private void secmailTest() {
		try {
			// IMAP login through the VPN tunnel
			Socket so = SPVPNClient.sconnect("mail.intra.example", 143, 30);
			int maxsize = 1024;
			byte[] buf = new byte[maxsize];
			int size = so.getInputStream().read(buf);
			PLog.v("<- %s", new String(buf, 0, size));
			
			// One IMAP command tagged A1; the trailing CRLF terminates it, without which the
			// server keeps waiting for the line.
			String s = "A1 LOGIN testuser@corp.example {SECMAIL}U0VTU0lPTl9JRDpbMjA3N0Y5Nzc5NzU1ODlFNzM0QjA4MTEyNThFODA0QTJCMUVEMDM5NV07VE9LRU46W107QUNDT1VOVF9UWVBFOlswXTtQQVNTOltRWE5rWm1jaFVYZGxjblF4TWpNME5RPT1d\r\n";
			PLog.v("-> %s", s);
			so.getOutputStream().write(s.getBytes());
			size = so.getInputStream().read(buf);
			// A read result of 0 or -1 means nothing arrived or the stream ended, logged as a
			// connection error.
			if (size > 0) {
				PLog.v("<- %s", new String(buf, 0, size));
			} else {
				PLog.v("<- %s", "Error Connection");
			}
			Thread.sleep(500);
			size = so.getInputStream().read(buf);
			if (size > 0) {
				PLog.v("<- %s", new String(buf, 0, size));
			} else {
				PLog.v("<- %s", "Error Connection");
			}
			Thread.sleep(3000);
			so.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only checks that a plain TCP connection to port 80 can be opened; no data is sent.
	 */
	private void socketTest() {
		try {
			SocketAddress sockaddr = new InetSocketAddress("10.99.10.90", 80);
			Socket sock = new Socket();
			sock.connect(sockaddr);
			sock.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads a file as the raw body of a POST whose filename parameter is the current time in
	 * milliseconds, then prints the first reply chunk.
	 */
	private void postTest() {
		mRunning.set(true);
		try {
			File file = new File("/mnt/sdcard/upload_test.txt");
			System.out.println("file size: " + file.length());
			URL url = new URL("http://172.16.2.50/uptest.php?filename="  + System.currentTimeMillis());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			
			conn.setRequestMethod("POST");  
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
                      
            //设置请求属性  
            conn.setRequestProperty("Connection", "Keep-Alive");  
            // Request properties have to be set before connect(); afterwards HttpURLConnection
            // rejects them.
            conn.setRequestProperty("Content-length", "" + file.length());  
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
            
            conn.connect();
            
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            FileInputStream fin = new FileInputStream(file);
            int maxbody = 1400;
            byte[] buf = new byte[maxbody];
            int size = 0;
            // Copies the file in 1400-byte chunks, flushing each; read returns -1 at end of file,
            // which stops the loop.
            while((size = fin.read(buf)) > 0) {
            	out.write(buf, 0, size);
            	out.flush();
            }
            fin.close();
            out.close();
            byte[] insbuf = new byte[1024];
            // Only the first read of at most 1024 bytes is printed; a longer response is cut
            // there.
            int insize = conn.getInputStream().read(insbuf);
            System.out.println("response: " + new String(insbuf, 0, insize));
            conn.getInputStream().close();
            conn.disconnect();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a sample text to the SD card, then encrypts and decrypts it in place through
	 * SPVPNTool, logging the file's bytes after each step so the round trip can be compared.
	 */
	private void encrypt_test() {
		String fname = SPFileUtil.getSdCardPath() + "/hello.txt";
		SPFileUtil.writeFile(fname, "1234567890abcdef，Hello World! 你好世界！".getBytes());
		mLog.v("Before Encrypt: %s", new String(SPFileUtil.readFile(fname)));
		// 加解密
		SPVPNTool.encryptFile(fname, "", "123456");
		mLog.v("After Encrypt: %s", new String(SPFileUtil.readFile(fname)));
		SPVPNTool.decryptFile(fname, "", "123456");
		mLog.v("After Decrypt: %s", new String(SPFileUtil.readFile(fname)));
	}
	
	/**
	 * Splits proxySvcList into two dropdowns: entries with access 0 get real links under "Proxy
	 * Services", all others a "#" link under "Other Services". The HTML replaces every
	 * __REPLACE_HERE__ marker in the kp_mobile.html asset.
	 */
	private void loadHTMLEx()
	{
		StringBuilder proxyhtml = new StringBuilder();
		StringBuilder otherhtml = new StringBuilder();
		proxyhtml.append("<li class=\"dropdown\">\n");
		proxyhtml.append("<a href=\"#\" data-toggle=\"dropdown\">Proxy Services<i class=\"icon-arrow\"></i></a>\n"); 
		proxyhtml.append("<ul class=\"dropdown-menu show\">\n");
		
		otherhtml.append("<li class=\"dropdown\">\n");
		otherhtml.append("<a href=\"#\" data-toggle=\"dropdown\">Other Services<i class=\"icon-arrow\"></i></a>\n"); 
		otherhtml.append("<ul class=\"dropdown-menu\">\n");
		
		List<SPServiceInfo> proxyList = PortalSession.instance(this).userdata().proxySvcList;
		for (SPServiceInfo info : proxyList) {
			if (info.access == 0) {
				proxyhtml.append("<li><a href=\"");
				if (info.type == 1) {
					proxyhtml.append("http://");
				} else if (info.type == 2) {
					proxyhtml.append("https://");
				} else if (info.type == 3) {
					proxyhtml.append("ftp://");
				}
				proxyhtml.append(htmlText(info.hostname));
				proxyhtml.append(":");
				// Only the first port range's start is used, so each access-0 service needs at
				// least one entry in ports or get(0) throws.
				proxyhtml.append(info.ports.get(0).from);
				proxyhtml.append(htmlText(info.path));
				proxyhtml.append("\">");
				proxyhtml.append(htmlText(info.name));
				proxyhtml.append("</a></li>\n");
			} else {
				otherhtml.append("<li><a href=\"#\">");
				otherhtml.append(htmlText(info.name));
				otherhtml.append("</a></li>\n");
			}
		}
		proxyhtml.append("<li><a href=\"http://kp-centos/\">kp-centos</a></li>\n");
		proxyhtml.append("<li>" + htmlText(getIntent().getStringExtra("vpn_username")) + "-***</li>\n");
		proxyhtml.append("</ul></li>\n");
		otherhtml.append("</ul></li>\n");
		
		// The "Other Services" block is appended after the proxy block, so it renders below it.
		proxyhtml.append(otherhtml.toString());
		String indexhtml = SPFileUtil.readAssetsText(this, "kp_mobile.html");
		indexhtml = indexhtml.replace("__REPLACE_HERE__", proxyhtml.toString());
		// The asset base URL lets relative css/js references in the template resolve from assets;
		// clearing history afterwards makes this page the bottom of the back stack.
		mWebView.loadDataWithBaseURL("file:///android_asset/", indexhtml, "text/html", "utf-8", FAKE_URL);
		mWebView.clearHistory();
	}


	private void loadHTML()
	{
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n");
		html.append("<html>\n");
		html.append("<head>\n");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		html.append("<meta name=\"apple-touch-fullscreen\" content=\"YES\" />\n");
		html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n");
		html.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n");
		html.append("<meta name=\"format-detection\" content=\"telephone=no\" />\n");
		html.append("<title></title>\n");
		html.append("<link rel=\"stylesheet\" href=\"kp_mobile.css\" media=\"screen\" type=\"text/css\" />\n");
		html.append("</head>\n");
		html.append("<body>\n");
		html.append("<div class=\"container\">\n");
		html.append("<ul>\n");
		
		StringBuilder proxyhtml = new StringBuilder();
		StringBuilder otherhtml = new StringBuilder();
		proxyhtml.append("<li class=\"dropdown\">\n");
		proxyhtml.append("<a href=\"#\" data-toggle=\"dropdown\">Proxy Services<i class=\"icon-arrow\"></i></a>\n"); 
		proxyhtml.append("<ul class=\"dropdown-menu show\">\n");
		
		otherhtml.append("<li class=\"dropdown\">\n");
		otherhtml.append("<a href=\"#\" data-toggle=\"dropdown\">Other Services<i class=\"icon-arrow\"></i></a>\n"); 
		otherhtml.append("<ul class=\"dropdown-menu\">\n");
		
		List<SPServiceInfo> proxyList = PortalSession.instance(this).userdata().proxySvcList;
		for (SPServiceInfo info : proxyList) {
			if (info.access == 0) {
				proxyhtml.append("<li><a href=\"http://");
				proxyhtml.append(htmlText(info.hostname));
				proxyhtml.append(htmlText(info.path));
				proxyhtml.append("\">");
				proxyhtml.append(htmlText(info.name));
				proxyhtml.append("</a></li>\n");
			} else {
				otherhtml.append("<li><a href=\"#\">");
				otherhtml.append(htmlText(info.name));
				otherhtml.append("</a></li>\n");
			}
		}
		
		proxyhtml.append("</ul></li>\n");
		otherhtml.append("</ul></li>\n");
		
		html.append(proxyhtml.toString());
		html.append(otherhtml.toString());
		html.append("</ul>\n");
		html.append("</div>\n");
		html.append("<script src=\"kp_mobile.js\"></script>\n");
		html.append("</body>\n");
		html.append("</html>\n");

		mWebView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "utf-8", FAKE_URL);
		mWebView.clearHistory();
	}

	/**
	 * String.valueOf turns null into "null" before encoding, so a missing intent extra shows as
	 * that text; &, <, > and quotes are escaped for use inside markup and attributes.
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	

	private class MyWebChromeClient extends WebChromeClient
	{
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "*/*", "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg, acceptType, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,  String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			SPIntentUtil.chooseFile(HookMainActivity.this, FILE_SELECT_CODE, null);
		}
		
		@Override
	    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
	        // A callback still pending from an earlier chooser is answered with null first, so
	        // that request ends before it is replaced.
	        if(mUploadMessage5 != null) {
	        	mUploadMessage5.onReceiveValue(null);
	        }
	        mUploadMessage5 = uploadMsg;
	        SPIntentUtil.chooseFile(HookMainActivity.this, FILE_SELECT_CODE, null);
	        // Returning true tells WebView this client will deliver the result via the stored
	        // callback.
	        return true;
	    }
	}
	
	/**
	 * Logs the "topic" and "content" extras of each session notification; missing extras print as
	 * null.
	 */
	private class SessionStatusReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("sptest", "SSLVPN-Session-State topic: " + intent.getStringExtra("topic") );
			Log.d("sptest", "SSLVPN-Session-State content: " + intent.getStringExtra("content") );
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Below API 21 the result goes to the single-Uri callback; from 21 up to the array
		// callback used by onShowFileChooser.
		if (Build.VERSION.SDK_INT < 21) {
			// A cancelled pick or a foreign request code still answers the pending callback with
			// null, and the field is cleared either way so a later result cannot reach a finished
			// request.
			if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && mUploadMessage != null) {
				mUploadMessage.onReceiveValue(data.getData());
			} else if (mUploadMessage != null) {
            	mUploadMessage.onReceiveValue(null);
            }
			mUploadMessage = null;
		} else {
			if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK && mUploadMessage5 != null) {
	            // The picked item's data string is parsed back into a Uri and passed as a
	            // one-element array.
	            mUploadMessage5.onReceiveValue(new Uri[]{Uri.parse(data.getDataString())});
            } else if (mUploadMessage5 != null) {  
            	mUploadMessage5.onReceiveValue(null);
            }
			mUploadMessage5 = null;
		}
	}
	
	
}
