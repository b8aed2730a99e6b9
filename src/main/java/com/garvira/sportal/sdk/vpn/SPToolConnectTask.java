package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPUriUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probes one address with a TCP connect. The address is a URL ("https://host:port/..."),
 * "host:port" or a host (port 443). The callback gets the connect time in milliseconds (-1 when
 * unreachable), the address, and how many probes of the batch are still running.
 */
public class SPToolConnectTask implements Runnable {
    /**
     * Connect timeout in ms. A successful probe reports below about 5000.
     */
    public static final int TIMEOUT = 5000;

    private final AtomicInteger mLeft;
    private final String mAddress;
    private final SPMessageCallbackEx mCallback;

    public SPToolConnectTask(AtomicInteger left, String address, SPMessageCallbackEx cb) {
        mLeft = left;
        mAddress = address;
        mCallback = cb;
    }

    @Override
    public void run() {
        int elapsed = -1;
        try {
            String host = mAddress.trim();
            int port = 443;
            // Only text with "://" is parsed as a URL. A null parse result falls through to the
            // host:port check.
            URL url = host.contains("://") ? SPUriUtil.parseURL(host) : null;
            if (url != null) {
                host = url.getHost();
                port = SPNetUtil.getURLPort(url);
            } else if (host.lastIndexOf(':') > 0) {
                port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
                host = host.substring(0, host.lastIndexOf(':'));
            }
            long start = System.currentTimeMillis();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), TIMEOUT);
                elapsed = (int) (System.currentTimeMillis() - start);
            } finally {
                s.close();
            }
        } catch (Exception e) {
            // A bad port, an unknown host, a refusal and a timeout all report -1.
            elapsed = -1;
        }
        // Counted down on success and failure alike, so the last probe of a batch reports 0 left.
        int left = mLeft.decrementAndGet();
        if (mCallback != null) {
            mCallback.onMessageCallbackEx(elapsed, mAddress, left);
        }
    }
}
