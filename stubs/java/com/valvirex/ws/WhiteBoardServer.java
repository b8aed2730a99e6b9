// Stand-in for the whiteboard server: a WebSocket server on 127.0.0.1 for the SDK's whiteboard client.
package com.valvirex.ws;

import com.valvirex.sdk.model.BaseMessage;
import com.valvirex.util.JsonUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the whiteboard server that a call's whiteboard url points at: a WebSocket
 * (RFC 6455) server on 127.0.0.1 and a free port. It keeps every stroke (type 1) and passes it to
 * all clients, passes page opens (type 0) on as well, answers "all lines" (type 3) with the
 * strokes it kept, and answers pings and closing frames. draw plays another participant drawing;
 * dropClients cuts every connection as a failing server would.
 */
public class WhiteBoardServer implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> strokes = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();

    public WhiteBoardServer() throws IOException {
        Thread acceptor = new Thread(this::acceptClients, "WhiteBoardServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A url as the call engine would hand it out; the client adds "&uid=". */
    public String url() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/whiteboard?room=1";
    }

    /** How many WebSocket handshakes the server has answered. */
    public int connections() {
        return connections.get();
    }

    public void draw(String stroke) {
        strokes.add(stroke);
        broadcast(stroke);
    }

    public void dropClients() {
        for (Socket client : clients) {
            closeQuietly(client);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropClients();
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "WhiteBoardClient");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String key = null;
            for (String line = WebSocketConnection.readLine(in); !line.isEmpty(); line = WebSocketConnection.readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                    key = line.substring(18).trim();
                }
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + WebSocketConnection.acceptKey(key) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            clients.add(client);
            connections.incrementAndGet();
            for (boolean open = true; open; ) {
                WebSocketConnection.Frame frame = WebSocketConnection.readFrame(in);
                if (frame.opcode == WebSocketConnection.TEXT) {
                    onText(client, new String(frame.payload, StandardCharsets.UTF_8).trim());
                } else if (frame.opcode == WebSocketConnection.PING) {
                    send(client, WebSocketConnection.PONG, frame.payload);
                } else if (frame.opcode == WebSocketConnection.CLOSE) {
                    send(client, WebSocketConnection.CLOSE, frame.payload);
                    open = false;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or spoke no WebSocket
        }
        clients.remove(client);
        closeQuietly(client);
    }

    private void onText(Socket client, String text) {
        int type = JsonUtil.toObject(text, BaseMessage.class).getType();
        if (type == 1) {
            draw(text);
        } else if (type == 0) {
            broadcast(text);
        } else if (type == 3) {
            for (String stroke : strokes) {
                send(client, WebSocketConnection.TEXT, stroke.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void broadcast(String text) {
        for (Socket client : clients) {
            send(client, WebSocketConnection.TEXT, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(Socket client, int opcode, byte[] payload) {
        synchronized (client) {
            try {
                client.getOutputStream().write(WebSocketConnection.frame(opcode, payload, false));
            } catch (IOException e) {
                closeQuietly(client);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
