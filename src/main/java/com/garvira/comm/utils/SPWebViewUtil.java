package com.garvira.comm.utils;

import android.webkit.WebView;

import com.garvira.PLog;

/**
 * Routes a WebView's HTTP and HTTPS traffic through a proxy. The WebView's network stack reads
 * the process proxy properties, so those are set and the view reloads.
 */
public class SPWebViewUtil {
    public static boolean setProxy(WebView webview, String host, int port) {
        // Ports 0 and below are refused before anything is changed.
        if (webview == null || port < 1) {
            return false;
        }
        try {
            // These are process-wide properties, so every URLConnection in the process uses the
            // proxy too. A null host throws here and gives false.
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", String.valueOf(port));
            // Only the reload picks up the new proxy.
            webview.reload();
            return true;
        } catch (Exception e) {
            PLog.v(e);
            return false;
        }
    }
}
