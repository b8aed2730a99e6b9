package com.garvira.sportal.gateway;

import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The binary agent protocol on a GatewayLink (numeric commands).
 * Request: int cmd, int length, then 32 ticket bytes (zeros without a ticket) and the request
 * JSON. Reply: int cmd, int errcode, int length, then the payload: JSON ("errmsg" and the
 * fields) or TLV fields. All integers big-endian.
 */
public class GatewayAgent {
    public static final int TICKET_LEN = 32;

    /**
     * Opens a link to host:port, exchanges one request and closes it.
     */
    public static GatewayRsp request(GatewayReq req, String host, int port, String sni) {
        GatewayLink link = new GatewayLink();
        // If the connection fails there is nothing to close, so the failure reply is returned
        // directly with errcode -1.
        if (!link.open(host, port, sni, false, req.sslFlags(), null)) {
            GatewayRsp rsp = new GatewayRsp(req.msgid, System.currentTimeMillis());
            rsp.errcode = -1;
            rsp.errmsg = "无法连接VPN服务器";
            return rsp;
        }
        try {
            return request(link, req);
        } finally {
            // The link is closed even when the exchange throws, since the link is opened just for
            // this call.
            link.close();
        }
    }

    /**
     * For certificate logins: user names a PKCS#12 file and pass is its password; the
     * certificate is handed to the native side for the two-way SSL link first.
     */
    public static GatewayRsp request(GatewayReq req, String host, int port, String sni, String user, String pass) {
        // A user that is not an existing file is taken as a plain name, and no certificate is set.
        if (user != null && new File(user).isFile()) {
            // The whole PKCS#12 file is sent as one base64 line. A null pass is sent as "".
            String pfx = Base64.encodeToString(SPFileUtil.readFile(user), Base64.NO_WRAP);
            SPLibBridge.setSSLCertificate(pfx, pass == null ? "" : pass, req.ssl_smx);
        }
        return request(req, host, port, sni);
    }

    /**
     * Exchanges one request on an open link and leaves it open.
     */
    public static GatewayRsp request(GatewayLink link, GatewayReq req) {
        GatewayRsp rsp = new GatewayRsp(req.msgid, System.currentTimeMillis());
        // Copied before the exchange, so error replies carry it too.
        rsp.callbackData = req.callbackData;
        try {
            byte[] body = req.toJSON().toString().getBytes(StandardCharsets.UTF_8);
            // Example: a 100-byte body gives a 140-byte frame: 8 header bytes, 32 ticket bytes and
            // the body.
            ByteBuffer out = ByteBuffer.allocate(8 + TICKET_LEN + body.length);
            // The length field counts the ticket and the body but not the 8 header bytes, so the
            // example above sends 132.
            out.putInt(req.cmd).putInt(TICKET_LEN + body.length);
            byte[] ticket = new byte[TICKET_LEN];
            if (req.ticket_bin != null) {
                // A shorter ticket is padded with zeros, and a longer one is cut to 32 bytes.
                System.arraycopy(req.ticket_bin, 0, ticket, 0, Math.min(TICKET_LEN, req.ticket_bin.length));
            }
            out.put(ticket).put(body);
            link.write(out.array(), 0, out.position());

            ByteBuffer head = ByteBuffer.wrap(readFully(link, 12));
            // The command echoed in the reply is skipped and not checked.
            head.getInt();
            rsp.errcode = head.getInt();
            byte[] payload = readFully(link, head.getInt());
            // The TLV view is always set. The JSON view is set only for payloads that begin with
            // '{'.
            rsp.tlv = new GatewayRsp.TLV(payload);
            if (payload.length > 0 && payload[0] == '{') {
                rsp.json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                // A JSON payload without "errmsg" leaves errmsg as "".
                rsp.errmsg = rsp.json.optString("errmsg");
            }
        } catch (Exception e) {
            PLog.v(e);
            rsp.errcode = -1;
            // A socket error, a bad length or bad JSON all become errcode -1, with the exception
            // text as the message.
            rsp.errmsg = String.valueOf(e.getMessage());
        }
        return rsp;
    }

    private static byte[] readFully(GatewayLink link, int len) throws IOException {
        // Lengths outside 0..16 MiB (1 << 24) are refused before the buffer is allocated.
        if (len < 0 || len > (1 << 24)) {
            throw new IOException("bad reply length " + len);
        }
        byte[] buf = new byte[len];
        for (int n = 0; n < len; ) {
            // A read can return fewer bytes than asked for, so the loop continues until len bytes
            // have arrived.
            int r = link.read(buf, n, len - n);
            if (r < 0) {
                throw new IOException("gateway closed the link");
            }
            n += r;
        }
        return buf;
    }
}
