/*
 * Keeps one connection current by numbering each connect and close in a generation counter. A
 * reader thread keeps the number it started with and reports failure, protocol error and close
 * only while that number is current, so a superseded reader ends silently. Outgoing frames pass
 * through frame() and incoming ones through readFrame(). The handshake uses readLine() and
 * acceptKey().
 */
package com.valvirex.ws;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A WebSocket client (RFC 6455). connect opens the socket (TLS for wss) and makes the opening
 * handshake on a reader thread of its own, which then reads the server's frames and reports them
 * to the handler, answering pings and the closing handshake. Frames go out masked through the
 * transport. One connection at a time: connect and close end the one before without events.
 */
public class WebSocketConnection {
    static final int CONTINUATION = 0;
    static final int TEXT = 1;
    static final int BINARY = 2;
    static final int CLOSE = 8;
    static final int PING = 9;
    static final int PONG = 10;
    /** onClose code of a connection that could not be made or ended without a closing frame. */
    public static final int CLOSE_ABNORMAL = 1006;
    /**
     * Fixed GUID that acceptKey appends to the client's key, as RFC 6455 defines it.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Must be set before connect, close or any send; run hands it the socket after the handshake.
     */
    private SocketTransport transport;
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Written by the reader thread and read by connect and close on other threads, hence volatile.
     * It is set before the handshake so that a handshake in progress can be cut off.
     */
    private volatile Socket current;

    public void setTransport(SocketTransport transport) {
        this.transport = transport;
    }

    /**
     * Bumping the generation before closing the old socket means the old reader's read now fails,
     * and that reader then sees a stale number and stays silent.
     */
    public void connect(WebSocketHandler handler, URI uri, String[] subProtocols) {
        int gen = generation.incrementAndGet();
        closeQuietly(current);
        Thread reader = new Thread(() -> run(gen, handler, uri, subProtocols), "WebSocketConnection");
        // Daemon, so a reader blocked on a silent server does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void sendText(String text) {
        send(TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    public void sendPing() {
        send(PING, new byte[0]);
    }

    /**
     * Sends the closing frame (1000) and closes the socket.
     */
    public void close() {
        // Advances the generation first so that this connection's reader skips onClose.
        generation.incrementAndGet();
        send(CLOSE, new byte[]{0x03, (byte) 0xE8});
        // Closes through both, since during the handshake only current refers to the socket.
        transport.closeSocket();
        closeQuietly(current);
    }

    /**
     * Synchronized so that a pong or closing frame from the reader thread never interleaves with a
     * frame sent by a caller.
     */
    private synchronized void send(int opcode, byte[] payload) {
        transport.write(frame(opcode, payload, true));
    }

    private void run(int gen, WebSocketHandler handler, URI uri, String[] subProtocols) {
        Socket socket = null;
        InputStream in;
        try {
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
            // An explicit port wins; otherwise wss gets 443 and anything else gets 80.
            int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
            socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
            // From API 24 the TLS handshake itself checks the host name. Older versions ask the
            // default HTTPS verifier instead, and a mismatch fails like any other IOException.
            if (secure && Build.VERSION.SDK_INT >= 24) {
                SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(params);
            } else if (secure && !HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), ((SSLSocket) socket).getSession())) {
                throw new SSLPeerUnverifiedException("host name not verified: " + uri.getHost());
            }
            current = socket;
            in = new BufferedInputStream(socket.getInputStream());
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            StringBuilder request = new StringBuilder("GET ").append(path)
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(uri.getHost()).append(uri.getPort() == -1 ? "" : ":" + port).append("\r\n")
                    .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\nSec-WebSocket-Version: 13\r\n");
            if (subProtocols != null && subProtocols.length > 0) {
                request.append("Sec-WebSocket-Protocol: ").append(TextUtils.join(", ", subProtocols)).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            String status = readLine(in);
            String accept = null;
            // Headers run up to the empty line, which readLine returns as an empty string after
            // dropping the CR. If several Sec-WebSocket-Accept headers come, the last one wins.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-accept:")) {
                    // 21 is the length of "sec-websocket-accept:".
                    accept = line.substring(21).trim();
                }
            }
            // The word boundary refuses a status such as 1010. A missing header leaves accept
            // null, which never matches.
            if (!status.matches("HTTP/1\\.1 101\\b.*") || !acceptKey(key).equals(accept)) {
                throw new IOException("handshake refused: " + status);
            }
        } catch (IOException e) {
            closeQuietly(socket);
            // Stays silent if a connect or close came since this reader started; otherwise
            // onFailure and then onClose, both with 1006.
            if (gen == generation.get()) {
                handler.onFailure(CLOSE_ABNORMAL, e.getMessage());
                handler.onClose(CLOSE_ABNORMAL, e.getMessage());
            }
            return;
        }
        // Superseded after a successful handshake: the socket is dropped without onOpen.
        if (gen != generation.get()) {
            closeQuietly(socket);
            return;
        }
        transport.setSocket(socket);
        handler.onOpen(socket.getInetAddress());
        int code = CLOSE_ABNORMAL;
        String reason = "connection lost";
        try {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            // TEXT or BINARY starts a message, CONTINUATION appends to it and a FIN frame delivers
            // it. For example, TEXT "he" followed by CONTINUATION "llo" with FIN gives
            // onTextMessage("hello").
            int messageType = TEXT;
            boolean open = true;
            while (open) {
                Frame frame = readFrame(in);
                switch (frame.opcode) {
                    case TEXT:
                    case BINARY:
                        messageType = frame.opcode;
                        message.reset();
                        // fall through: the first part of a message
                    case CONTINUATION:
                        message.write(frame.payload);
                        if (frame.fin) {
                            if (messageType == TEXT) {
                                handler.onTextMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
                            } else {
                                handler.onFrame(messageType, message.toByteArray());
                            }
                        }
                        break;
                    case PING:
                        // The pong echoes the ping's payload.
                        send(PONG, frame.payload);
                        break;
                    case PONG:
                        handler.onPong();
                        break;
                    case CLOSE:
                        // The code is big-endian in the first two bytes: 0x03 0xE8 gives 3 << 8 |
                        // 232 = 1000. A shorter payload reports 1005.
                        code = frame.payload.length >= 2 ? ((frame.payload[0] & 0xff) << 8) | (frame.payload[1] & 0xff) : 1005;
                        reason = frame.payload.length > 2 ? new String(frame.payload, 2, frame.payload.length - 2, StandardCharsets.UTF_8) : "";
                        // Echoes the code, or sends an empty body when none came, to finish the
                        // closing handshake.
                        send(CLOSE, frame.payload.length >= 2 ? new byte[]{frame.payload[0], frame.payload[1]} : new byte[0]);
                        open = false;
                        break;
                    default:
                        if (gen == generation.get()) {
                            handler.onError(1002, "unknown opcode " + frame.opcode);
                        }
                        // Ends the connection with 1002, the protocol-error code.
                        code = 1002;
                        open = false;
                }
            }
        } catch (IOException e) {
            // Keeps code 1006 and takes the exception's message as the reason.
            reason = e.getMessage();
        }
        closeQuietly(socket);
        // A superseded reader leaves the transport and the handler to the newer connection.
        if (gen == generation.get()) {
            transport.closeSocket();
            handler.onClose(code, reason);
        }
    }

    /** One frame as read: its opcode, the final-fragment flag and the unmasked payload. */
    static final class Frame {
        final int opcode;
        final boolean fin;
        final byte[] payload;

        Frame(int opcode, boolean fin, byte[] payload) {
            this.opcode = opcode;
            this.fin = fin;
            this.payload = payload;
        }
    }

    /** Encodes one final frame; clients mask theirs with a random key, servers send them plain. */
    static byte[] frame(int opcode, byte[] payload, boolean masked) {
        // Capacity for the largest header: 2 fixed bytes, 8 bytes of length and 4 bytes of mask
        // key.
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 14);
        out.write(0x80 | opcode);
        int maskBit = masked ? 0x80 : 0;
        int length = payload.length;
        // Up to 125 fits in seven bits. Up to 65535 uses 126 and two bytes, so 300 becomes 126,
        // 0x01, 0x2C. Anything longer uses 127 and eight bytes.
        if (length < 126) {
            out.write(maskBit | length);
        } else if (length < 65536) {
            out.write(maskBit | 126);
            out.write(length >>> 8);
            out.write(length);
        } else {
            out.write(maskBit | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                // length is an int, so the four high bytes are zero. write keeps only the low
                // eight bits of each shifted value.
                out.write(shift > 24 ? 0 : length >>> shift);
            }
        }
        if (!masked) {
            out.write(payload, 0, length);
        } else {
            byte[] key = new byte[4];
            RANDOM.nextBytes(key);
            out.write(key, 0, 4);
            for (int i = 0; i < length; i++) {
                out.write(payload[i] ^ key[i % 4]);
            }
        }
        return out.toByteArray();
    }

    static Frame readFrame(InputStream in) throws IOException {
        // DataInputStream has no buffer of its own, so wrapping the stream anew for each frame
        // loses no bytes.
        DataInputStream data = new DataInputStream(in);
        int head = data.readUnsignedByte();
        int second = data.readUnsignedByte();
        long length = second & 0x7f;
        if (length == 126) {
            length = data.readUnsignedShort();
        } else if (length == 127) {
            length = data.readLong();
        }
        // readLong may give a negative or huge length, which is refused before any allocation.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("frame too long");
        }
        byte[] key = null;
        if ((second & 0x80) != 0) {
            key = new byte[4];
            data.readFully(key);
        }
        byte[] payload = new byte[(int) length];
        data.readFully(payload);
        for (int i = 0; key != null && i < payload.length; i++) {
            payload[i] ^= key[i % 4];
        }
        // The low four bits are the opcode and the high bit is FIN; the three reserved bits are
        // dropped.
        return new Frame(head & 0x0f, (head & 0x80) != 0, payload);
    }

    /** Reads one CRLF-ended header line of the handshake. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte so that nothing past the line is consumed. End of stream before LF
        // throws.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new EOFException("handshake cut short");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The Sec-WebSocket-Accept value that answers a Sec-WebSocket-Key. */
    static String acceptKey(String key) {
        try {
            // SHA-1 over the key with the GUID appended, Base64-encoded without line breaks.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sha1, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
