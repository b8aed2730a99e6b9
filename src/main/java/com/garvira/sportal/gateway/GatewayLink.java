/*
 * Opens and wraps byte-stream connections to the gateway. Static helpers either build a direct TLS
 * socket to the gateway, checked against the default trust store and host name verifier, or open a
 * plain loopback socket to the local proxy whose port SPLibBridge reports. Before the loopback
 * connect, the target is recorded in PortalSession and, when flags are set, the socket's local
 * port is handed to the native layer. An instance holds one such socket with its input and output
 * streams: open() replaces any previous connection, read and write pass straight through to the
 * streams, and close() releases and nulls all three.
 */
package com.garvira.sportal.gateway;

import android.net.VpnService;

import com.garvira.PLog;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class GatewayLink
{
    /**
     * Milliseconds, so 90 seconds; used as the connect timeout both for the gateway and for the
     * loopback proxy.
     */
    public static final int TIMEOUT = 90*1000;
    public static final String SSL_ALG_ECC_SM1_SM3 = "ECC-SM1-SM3";
    public static final String SSL_ALG_ECC_SM4_SM3 = "ECC-SM4-SM3";
    public static final String SSL_ALG_RSA_SM1_SHA1 = "RSA-SM1-SHA1";
    public static final String SSL_ALG_RSA_SM4_SHA1 = "RSA-SM4-SHA1";


    /**
     * Maps a cipher suite name, ignoring case, to an SM protocol version. RSA-SM4-SHA1 gives 4,
     * either ECC suite gives 2, and any other name, including null, gives 0.
     */
    public static int getSSLSMXVersion(String method)
    {
        int sslVersion = 0;

        if(SSL_ALG_RSA_SM4_SHA1.equalsIgnoreCase(method))
            sslVersion = 4;
        else if(SSL_ALG_ECC_SM1_SM3.equalsIgnoreCase(method))
            sslVersion = 2;
        else if(SSL_ALG_ECC_SM4_SM3.equalsIgnoreCase(method))
            sslVersion = 2;

        return sslVersion;
    }

    // connects directly to the gateway over SSL, validating the server certificate and host name
    public static SSLSocket createSSLSocket(String host, int port)
    {
        SSLSocket ssl = null;
        try
        {
            // This is a JVM-wide setting: successful DNS lookups are cached for only 5 seconds, so
            // a changed gateway address is picked up on a later connect.
            Security.setProperty("networkaddress.cache.ttl","5");
            SSLContext context = SSLContext.getInstance("SSL");

            // Null key and trust managers select the platform defaults, so the handshake checks
            // the server chain against the default trust store.
            context.init(null, null, new SecureRandom());

            // Create the socket factory.
            SSLSocketFactory factory = context.getSocketFactory();

            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);

            // Layers TLS over the already connected socket; autoClose true makes closing the
            // SSLSocket also close the underlying socket.
            ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
            ssl.startHandshake();
            // The handshake alone does not check the name, so the session certificate is matched
            // against host here; a mismatch throws and falls into the cleanup below.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
                throw new SSLPeerUnverifiedException("Host name verification failed: " + host);
        }
        catch (Exception e)
        {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
            if (ssl != null)
            {
                try
                {
                    ssl.close();
                }
                catch(Exception e1) {PLog.v(e1);}
                ssl = null;
            }
        }
        // Null when connecting, handshaking or host name verification failed.
        return ssl;
    }

    public static Socket createSocket(String host, int port)
    {
        return createSocket(host, port,  null, false, 0, null);
    }

    public static Socket createSocket(String host, int port, String portal_host)
    {
        return createSocket(host, port,  portal_host,false, 0, null);
    }

    public static Socket createSocket(String host, int port, String portal_host, boolean service_proxy)
    {
        return createSocket(host, port,  portal_host, service_proxy, 0, null);
    }

    /**
     * The caller gets a socket to the local proxy, not to host. Host, port and portal_host are
     * only recorded in PortalSession, and null is returned on any failure.
     */
    public static Socket createSocket(String host, int port, String portal_host, boolean service_proxy, int tunFlags, VpnService vpnService)
    {
        Socket tun = null;
        try
        {
            PortalSession.setVpnAddress(host, port, portal_host);

            tun = new Socket();
            // Binding to port 0 picks an ephemeral local port before connecting, so
            // setTunnelOptions can be given that port to identify this connection.
            tun.bind(new InetSocketAddress(0));
            if(service_proxy)
                tunFlags |= 0x10; // service proxy tunnel flag

            if(tunFlags!=0)
                SPLibBridge.setTunnelOptions(0, tun.getLocalPort(), tunFlags, null);
            if(vpnService != null)
                vpnService.protect(tun); // keep this socket outside the VPN
            tun.connect(new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort()), TIMEOUT);
        }
        catch (Exception e)
        {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
            if (tun != null)
            {
                try{tun.close();}
                catch(Exception e1) {PLog.v(e1);}
                tun = null;
            }
        }
        return tun;
    }

    public GatewayLink()
    {
        socket = null;
        output = null;
        input = null;
    }

    /**
     * Adopts an existing socket; if fetching its streams throws, the error is logged and the
     * stream fields stay null.
     */
    public GatewayLink(Socket socket)
    {
        this.socket = socket;
        try
        {
            this.input = socket.getInputStream();
            this.output = this.socket.getOutputStream();
        }
        catch (Exception e) {PLog.v(e);}
    }

    public Socket socket()
    {
        return socket;
    }

    /**
     * True only when a socket is held and that socket reports closed; with no socket held, as
     * before open or after close(), the result is false.
     */
    public boolean isClosed()
    {
        return socket!=null && socket.isClosed();
    }

    public boolean open(String host, int port, String portal_host)
    {
        return open(host, port, portal_host, false, 0, null);
    }

    public boolean open(String host, int port, String portal_host, boolean srcport_proxy)
    {
        return open(host, port, portal_host, srcport_proxy, 0, null);
    }

    /**
     * The fourth argument is passed on as createSocket's service_proxy, so true adds the 0x10
     * tunnel flag.
     */
    public boolean open(String host, int port, String portal_host, boolean isVirtualIP, int tunFlags, VpnService vpnService)
    {
        // Releases any previous connection first, so reopening does not leave the old socket open.
        close();

        socket = createSocket(host, port,  portal_host, isVirtualIP, tunFlags, vpnService);
        if(socket != null)
        {
            try
            {
                input = socket.getInputStream();
                output = socket.getOutputStream();
                return true;
            }
            catch (Exception e) {PLog.v(e);}
            // Stream setup failed, so the new socket is released and the link is left empty before
            // returning false.
            close();
        }
        return false;
    }

    /**
     * Can be called repeatedly: each member is closed at most once, close errors are ignored, and
     * fields are nulled so later calls do nothing.
     */
    public void close()
    {
        if(input != null)
        {
            try{input.close();}
            catch(Exception e) {}
            input = null;
        }
        if(output != null)
        {
            try{output.close();}
            catch(Exception e) {}
            output = null;
        }
        if(socket != null)
        {
            try{socket.close();}
            catch(Exception e) {}
            socket = null;
        }
    }

    /**
     * Flushes after every write, so each buffer is pushed to the socket at once rather than held
     * in the stream.
     */
    public void write(byte[] buffer, int offset, int buflen) throws IOException
    {
        output.write(buffer, offset, buflen);
        output.flush();
    }

    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Returns the count actually read, which may be less than buflen, or -1 at end of stream.
     */
    public int read(byte[] buffer, int offset, int buflen) throws IOException
    {
        return input.read(buffer, offset, buflen);
    }

    private Socket socket;
    private OutputStream output;
    private InputStream input;
}
