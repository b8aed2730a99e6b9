/*
 * A one-button test screen for native socket redirection. The class loads the spnet_redirector
 * library when first used, and onCreate initialises the secure portal before super.onCreate.
 * Pressing the button starts a thread that calls nativeSetEnable(1), connects to the portal host
 * on SPLibBridge.getProxyPort(), sends a minimal HTTP GET and prints up to 1024 bytes of the
 * reply.
 */
package com.garvira.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPLoginActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SPRedirectTestActivity extends Activity implements OnClickListener {
	static {
		// Loading the library in the static block makes it available before nativeSetEnable is
		// first called.
		System.loadLibrary("spnet_redirector");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SPLoginActivity.initSecurePortal(this);
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		Button btn_test = new Button(this);
		btn_test.setText("Redirect");
		btn_test.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(btn_test);
		btn_test.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SPRedirectTestActivity.this.hookTest();
			}
		});
		this.setContentView(layout);
	}
	
	private void hookTest() {
		new Thread() {
			@Override
			public void run() {
				// Enabling comes first on the worker thread, before the socket below is opened.
				nativeSetEnable(1);
				try {
					Socket so = new Socket();
					so.connect(new InetSocketAddress("www.portal.example", SPLibBridge.getProxyPort()));
					
					so.getOutputStream().write("GET / HTTP/1.1\r\nHost: www.portal.example\r\n\r\n".getBytes());
					byte[] buf = new byte[1024];
					int size = so.getInputStream().read(buf);
					// At most 1024 bytes of the first read are printed.
					System.out.println(new String(buf, 0, Math.min(size, 1024), "UTF-8"));
					
					so.getInputStream().close();
					so.getOutputStream().close();
					so.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public static native int nativeSetEnable(int enable);

	
	/**
	 * Left empty; the button uses its own anonymous listener instead.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
