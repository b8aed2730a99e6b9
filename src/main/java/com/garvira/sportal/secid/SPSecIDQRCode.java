package com.garvira.sportal.secid;

import android.net.Uri;

/**
 * A SecID QR code: "secid://host:port/qrcode?code=CODE". It belongs to the server it names.
 */
public class SPSecIDQRCode {
    public String code = "";

    /** The code, or null when the text is no SecID QR code of host:port. */
    public static SPSecIDQRCode recognize(String text, String host, int port) {
        Uri uri = Uri.parse(text == null ? "" : text.trim());
        // getQueryParameter throws on an opaque URI, so such text is rejected first.
        if (!uri.isHierarchical()) {
            return null;
        }
        String code = uri.getQueryParameter("code");
        if (!"secid".equals(uri.getScheme()) || !"/qrcode".equals(uri.getPath()) || code == null || code.isEmpty()
                || !String.valueOf(host).equalsIgnoreCase(uri.getHost()) || uri.getPort() != port) {
            return null;
        }
        SPSecIDQRCode qr = new SPSecIDQRCode();
        qr.code = code;
        return qr;
    }
}
