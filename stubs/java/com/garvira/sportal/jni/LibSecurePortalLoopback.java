/*
 * Stand-in for the loopback proxy of the SDK's native library (see LibSecurePortal): a server
 * on 127.0.0.1 that speaks the framings the Java side uses. "JRPC" frames run a command,
 * "PMSG" frames are gateway messages relayed to the gateway, "CONNECT host:port" opens a
 * connection to a service, an absolute-URL HTTP request is forwarded as a plain HTTP proxy, and
 * any other stream is relayed to the session's gateway (agent links, the tunnel); the library
 * keeps the ticket of an agent login, and an agent request without a ticket goes out with it.
 * Service host names map to the addresses of the session's services and hosts. The real
 * library carries service traffic through the gateway; this one connects to the service itself.
 */
package com.garvira.sportal.jni;

import android.net.Uri;
import android.util.Base64;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibSecurePortalLoopback {
    private static volatile ServerSocket server;
    /** Relayed client sockets by their local (app) port, for sys_drop_tunnel. */
    private static final Map<Integer, Socket> relays = new ConcurrentHashMap<>();
    /** Mapping ports (nativeGetPort 17) by "ip:port". */
    private static final Map<String, Integer> mappings = new ConcurrentHashMap<>();

    private LibSecurePortalLoopback() {
    }

    static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            server = ss;
            accept(ss, null, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static int port() {
        return server != null ? server.getLocalPort() : 0;
    }

    static synchronized int openMapping(String ip, int port) {
        Integer mapped = mappings.get(ip + ":" + port);
        if (mapped == null) {
            try {
                ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                accept(ss, ip, port);
                mapped = ss.getLocalPort();
                mappings.put(ip + ":" + port, mapped);
            } catch (IOException e) {
                return 0;
            }
        }
        return mapped;
    }

    static void dropRelay(int appPort) {
        Socket s = relays.remove(appPort);
        close(s);
    }

    static int connectTimeout() {
        return LibSecurePortal.get("sys_set_ssl_timeout").optInt("vpn_timeout_connect", 10) * 1000;
    }

    private static int ioTimeout() {
        return LibSecurePortal.get("sys_set_ssl_timeout").optInt("vpn_timeout_io", 60) * 1000;
    }

    /** Accepts on ss; with a target every connection goes there, otherwise it is served. */
    private static void accept(final ServerSocket ss, final String targetHost, final int targetPort) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket client = ss.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (targetHost != null) {
                                        pipe(client, connect(mapHost(targetHost), targetPort, false));
                                    } else {
                                        serve(client);
                                    }
                                } catch (Exception e) {
                                    close(client);
                                }
                            }
                        }, "loopback-conn").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "loopback-accept");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        byte[] magic = readFully(in, 4);
        String tag = new String(magic, StandardCharsets.ISO_8859_1);
        if ("JRPC".equals(tag)) {
            JSONObject req = new JSONObject(new String(readFully(in, readInt(in)), StandardCharsets.UTF_8));
            JSONObject result = new JSONObject();
            LibSecurePortal.execute(req.optString("method"), req.optJSONObject("params") != null ? req.optJSONObject("params") : new JSONObject(), result);
            writeFrame(out, null, new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id")).put("result", result).toString());
            client.close();
        } else if ("PMSG".equals(tag)) {
            String msg = new String(readFully(in, readInt(in)), StandardCharsets.UTF_8);
            writeFrame(out, null, relayMessage(msg));
            client.close();
        } else if ("CONN".equals(tag)) {
            connectRequest(client, magic);
        } else if (tag.matches("(GET |POST|PUT |HEAD|DELE|OPTI|PATC)")) {
            httpRequest(client, magic);
        } else {
            JSONObject vpn = LibSecurePortal.get("session_set_vpn");
            Socket gw = connect(vpn.optString("vpn_host"), vpn.optInt("vpn_port"), true);
            gw.getOutputStream().write(agentRequest(in, magic));
            if (ByteBuffer.wrap(magic).getInt() == AGENT_LOGIN) {
                agentLogin(gw.getInputStream(), out);
            }
            relays.put(client.getPort(), client);
            pipe(client, gw);
        }
    }

    /**
     * Sends "head,body" to the gateway named in the head (the session's gateway when the head
     * names none) and returns its reply. sp_ messages are the library's own: the session renew
     * goes out with the session's ticket and login request, and the ticket in the reply becomes
     * the session's.
     */
    private static String relayMessage(String msg) throws Exception {
        int comma = msg.indexOf(',');
        Uri head = Uri.parse("pmsg://head/?" + msg.substring(0, comma));
        String body = msg.substring(comma + 1);
        String msgid = head.getQueryParameter("msgid");
        String host = head.getQueryParameter("host");
        int port = Integer.parseInt(head.getQueryParameter("port"));
        JSONObject vpn = LibSecurePortal.get("session_set_vpn");
        if (host == null || host.isEmpty() || port < 1) {
            host = vpn.optString("vpn_host");
            port = vpn.optInt("vpn_port");
        }
        JSONObject session = LibSecurePortal.session();
        if ("sp_vpn_session_renew".equals(msgid)) {
            String login = session.optString("login_json");
            if (!login.isEmpty() && !login.startsWith("{")) {
                login = new String(Base64.decode(login, Base64.NO_WRAP), StandardCharsets.UTF_8);
            }
            body = new JSONObject(body).put("ticket", session.optString("ticket")).put("login_json", login).toString();
        }
        String reply;
        try (Socket gw = connect(host, port, true)) {
            writeFrame(gw.getOutputStream(), "PMSG", msg.substring(0, comma) + "," + body);
            reply = new String(readFully(gw.getInputStream(), readInt(gw.getInputStream())), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new JSONObject().put("errcode", 0x0F020001).put("errmsg", "连接VPN服务器失败: " + e.getMessage()).toString();
        }
        if ("sp_vpn_session_renew".equals(msgid)) {
            JSONObject r = new JSONObject(reply);
            JSONObject data = r.optJSONObject("data");
            if (r.optInt("errcode", -1) == 0 && data != null && session.optInt("uid") > 0) {
                session.put("ticket", data.optString("ticket"));
            }
        }
        return reply;
    }

    /** The agent login request; its reply's ticket becomes the session's. */
    private static final int AGENT_LOGIN = 0x02000203;

    private static void agentLogin(InputStream gw, OutputStream out) throws Exception {
        byte[] head = readFully(gw, 12);
        byte[] payload = readFully(gw, ByteBuffer.wrap(head).getInt(8));
        String ticket = SPJSONUtil.parseObject(new String(payload, StandardCharsets.UTF_8)).optString("Ticket");
        if (ticket.length() == 64) {
            LibSecurePortal.state.put("session_set_userdata", LibSecurePortal.session().put("ticket", ticket));
        }
        out.write(head);
        out.write(payload);
        out.flush();
    }

    /**
     * The first agent frame (int cmd, int length, 32 ticket bytes, JSON): a request without a
     * ticket (all zero) gets the session's.
     */
    private static byte[] agentRequest(InputStream in, byte[] magic) throws IOException {
        int len = readInt(in);
        byte[] body = readFully(in, len);
        String ticket = LibSecurePortal.session().optString("ticket");
        boolean none = body.length >= 32 && ticket.length() == 64;
        for (int i = 0; none && i < 32; i++) {
            none = body[i] == 0;
        }
        if (none) {
            System.arraycopy(SPStringUtil.ticketToBytes(ticket), 0, body, 0, 32);
        }
        return ByteBuffer.allocate(8 + len).put(magic).putInt(len).put(body).array();
    }

    private static void connectRequest(Socket client, byte[] magic) throws Exception {
        String[] lines = readHead(client.getInputStream(), magic).split("\r\n");
        String target = lines[0].split(" ")[1];
        int colon = target.lastIndexOf(':');
        OutputStream out = client.getOutputStream();
        if (LibSecurePortal.session().optInt("uid") <= 0) {
            reject(client, "403 Forbidden");
        } else if (!authorized(lines)) {
            reject(client, "407 Proxy Authentication Required");
        } else {
            // A service port may be moved to a free local one by the property standin.port.<port>.
            int port = Integer.parseInt(target.substring(colon + 1));
            Socket s = connect(mapHost(target.substring(0, colon)), Integer.getInteger("standin.port." + port, port), false);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            pipe(client, s);
        }
    }

    /** "GET http://host:port/path HTTP/1.1": forwarded in origin form, proxy headers dropped. */
    private static void httpRequest(Socket client, byte[] magic) throws Exception {
        String[] lines = readHead(client.getInputStream(), magic).split("\r\n");
        String[] request = lines[0].split(" ");
        JSONObject option = LibSecurePortal.session().optJSONObject("proxy_option");
        if (LibSecurePortal.session().optInt("uid") <= 0 || !request[1].startsWith("http://")
                || (option != null && "1".equals(option.optString("no_http")))) {
            reject(client, "403 Forbidden");
            return;
        }
        if (!authorized(lines)) {
            reject(client, "407 Proxy Authentication Required");
            return;
        }
        URI uri = URI.create(request[1]);
        Socket s = connect(mapHost(uri.getHost()), uri.getPort() > 0 ? uri.getPort() : 80, false);
        StringBuilder head = new StringBuilder(request[0]).append(' ')
                .append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                .append(uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "").append(' ').append(request[2]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].regionMatches(true, 0, "Proxy-", 0, 6)) {
                head.append(lines[i]).append("\r\n");
            }
        }
        s.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        pipe(client, s);
    }

    private static boolean authorized(String[] lines) {
        JSONObject option = LibSecurePortal.session().optJSONObject("proxy_option");
        if (option == null || !"1".equals(option.optString("authen_enable"))) {
            return true;
        }
        String expected = "Basic " + Base64.encodeToString((option.optString("authen_user") + ":"
                + option.optString("authen_pass")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        for (String line : lines) {
            if (line.regionMatches(true, 0, "Proxy-Authorization:", 0, 20) && line.substring(20).trim().equals(expected)) {
                return true;
            }
        }
        return false;
    }

    private static void reject(Socket client, String status) throws IOException {
        client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        client.close();
    }

    /** A service or hosts-file name of the session becomes its address. */
    static String mapHost(String host) {
        JSONObject session = LibSecurePortal.session();
        JSONArray hosts = session.optJSONArray("hosts");
        for (int i = 0; hosts != null && i < hosts.length(); i++) {
            String[] entry = hosts.optString(i).trim().split("\\s+");
            if (entry.length > 1 && entry[1].equalsIgnoreCase(host)) {
                return entry[0];
            }
        }
        JSONArray services = session.optJSONArray("service");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject svc = services.optJSONObject(i);
            String ip = svc.optString("ip").split("-")[0];
            if (svc.optString("hostname").equalsIgnoreCase(host) && !ip.isEmpty() && !"0.0.0.0".equals(ip)) {
                return ip;
            }
        }
        return host;
    }

    private static Socket connect(String host, int port, boolean gateway) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), connectTimeout());
        if (gateway) {
            // Only gateway sockets get the read timeout. Service connections that connectRequest,
            // httpRequest and the mapping ports open can wait for data with no limit.
            s.setSoTimeout(ioTimeout());
        }
        return s;
    }

    /** Copies both ways until either side ends, then closes both. */
    private static void pipe(final Socket a, final Socket b) {
        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                copy(a, b);
            }
        }, "loopback-pipe");
        up.start();
        copy(b, a);
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
            relays.values().remove(from);
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The request head (up to the blank line), read byte by byte so nothing after it is taken. */
    private static String readHead(InputStream in, byte[] start) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(start);
        int c;
        // A head longer than 16384 bytes is cut off at that size without an error, and the rest is
        // left in the stream for the relay.
        while ((c = in.read()) >= 0 && head.size() < 16384) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        return head.toString("ISO-8859-1");
    }

    private static int readInt(InputStream in) throws IOException {
        return ByteBuffer.wrap(readFully(in, 4)).getInt();
    }

    private static byte[] readFully(InputStream in, int len) throws IOException {
        // Frames longer than 16 MiB, and negative lengths, are refused here with an IOException,
        // which closes the client.
        if (len < 0 || len > (1 << 24)) {
            throw new IOException("bad length " + len);
        }
        byte[] buf = new byte[len];
        for (int n = 0; n < len; ) {
            int r = in.read(buf, n, len - n);
            if (r < 0) {
                throw new IOException("connection closed");
            }
            n += r;
        }
        return buf;
    }

    private static void writeFrame(OutputStream out, String magic, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate((magic != null ? 4 : 0) + 4 + b.length);
        if (magic != null) {
            frame.put(magic.getBytes(StandardCharsets.ISO_8859_1));
        }
        frame.putInt(b.length).put(b);
        out.write(frame.array());
        out.flush();
    }
}
