package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class GatewayBrokerConn {
    /**
     * One minute in milliseconds. Only the connect uses it; no read timeout is set here.
     */
    public static final int TIMEOUT = 1 * 60 * 1000;

    /**
     * The fallback JSON at the end is returned only when constructing the connection throws,
     * because sendAndRecv catches its own errors.
     */
    public static String pingPongMsg(String head, String body) {
        try {
            GatewayBrokerConn conn = new GatewayBrokerConn();
            String response = conn.sendAndRecv(head, body);
            conn.close(false);
            return response;
        } catch (Exception e) {
            PLog.v(e);
        }
        return "{\"errcode\":\"268435455\",\"errmsg\":\"未知错误\",\"data\":{}}";
    }

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private int app_port = 0;

    private GatewayBrokerConn() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort()), TIMEOUT);
        // The local port is remembered so that close(true) can name this connection's tunnel.
        app_port = socket.getLocalPort();
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    /**
     * 发送和接收数据包
     *
     * @param head
     * @param body
     * @return 响应内容，出错时为含errcode的JSON字符串
     */
    public String sendAndRecv(String head, String body) {
        byte[] sendBuf = body.getBytes();
        try {
            // For example, head "h" and body "{}" give the 4 bytes "h,{}", which produce a 12-byte
            // frame: "PMSG", the length 4, then those bytes. getBytes uses the platform default
            // charset.
            byte[] bodyBuf = (head + "," + body).getBytes();
            ByteBuffer buf = ByteBuffer.allocate(4 + 4 + bodyBuf.length).order(ByteOrder.BIG_ENDIAN);
            buf.put("PMSG".getBytes()).putInt(bodyBuf.length).put(bodyBuf);
            write(buf.array(), 0, buf.array().length);

            final int BUF_SIZE = 2 * 1024;
            byte[] recvBuf = new byte[BUF_SIZE];
            int got = 0;
            // read may return fewer bytes than asked, so this loops until all 4 length bytes
            // arrive. End of stream raises an error.
            while (got < 4) {
                int r = read(recvBuf, got, 4 - got);
                if (r <= 0)
                    throw new Exception("网络故障，请重新连接或联系管理员");
                got += r;
            }
            ((Buffer) buf).clear();
            ((Buffer) buf.put(recvBuf, 0, 4)).rewind();
            int recvLen = buf.getInt();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(recvLen);
            int n;
            // Reads in chunks of at most 2 KB. If the stream ends early, recvLen stays positive
            // and the check below reports an error.
            while (recvLen > 0) {
                n = read(recvBuf, 0, Math.min(recvLen, BUF_SIZE));
                if (n <= 0)
                    break;
                baos.write(recvBuf, 0, n);
                recvLen -= n;
            }
            if (recvLen > 0)
                throw new Exception("网络故障，请重新连接或联系管理员");
            return new String(baos.toString());
        } catch (Exception e) {
            PLog.d(e);
            // On failure the errcode is the string "-1", and errmsg carries the exception message.
            return "{\"errcode\":\"-1\",\"errmsg\":\"" + e.getMessage() + "\",\"data\":{}}";
        }
    }

    public void write(byte[] data, int off, int len) throws IOException {
        output.write(data, off, len);
        output.flush();
    }

    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    public int read(byte[] data, int off, int len) throws IOException {
        return input.read(data, off, len);
    }

    /**
     * Each resource is closed with errors ignored and then nulled, so a repeated close does
     * nothing more.
     */
    public void close(boolean drop_tunnel) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {

            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {

            }
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {

            }
            socket = null;
        }
        // The tunnel drop is sent only when requested and a local port was recorded. It runs on a
        // new thread, so close does not wait for it, and app_port is then zeroed so the drop is
        // not sent twice.
        if (drop_tunnel && app_port > 0) {
            final JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "app_port", app_port);
            new Thread() {
                @Override
                public void run() {
                    SPLibBridge.loopbackExeCmdEx("sys_drop_tunnel", json);
                }
            }.start();
        }
        app_port = 0;
    }
}
