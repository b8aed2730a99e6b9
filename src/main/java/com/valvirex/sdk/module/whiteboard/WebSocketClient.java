/*
 * Keeps one WebSocket connection and reports each transport event to a ThreadedHandler as a
 * numbered message, so the owner handles them on one thread. The codes are: 1 sends a ping, 2
 * checks for a pong timeout, 3 reports a disconnect, 4 asks for a reconnect, 5 reports an open
 * socket, and 6 carries received text. The WebSocketConnection uses this object as its transport,
 * so the frames it builds are written to the socket passed in through setSocket. After an open,
 * startHeartbeat begins the ping cycle. A missing pong or a close leads to onDisconnected, which
 * schedules reconnects with growing delays unless disconnect was called.
 */
package com.valvirex.sdk.module.whiteboard;

import android.log.L;
import android.os.Message;
import android.util.ThreadedHandler;

import com.valvirex.ws.SocketTransport;
import com.valvirex.ws.WebSocketConnection;
import com.valvirex.ws.WebSocketHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * websocket client to create , send message , disconnect
 */
public class WebSocketClient implements SocketTransport, WebSocketHandler {

    private static final String TAG = WebSocketClient.class.getSimpleName();

    private URI uri;

    /**
     * connected is set by startHeartbeat and cleared on every disconnect path, while connecting
     * covers the span from connect() to startHeartbeat or a disconnect; together they decide
     * whether connect() starts a new attempt.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicBoolean connecting = new AtomicBoolean(false);
    //connect or disconnect call by user, manually control by close
    private AtomicBoolean manualClose = new AtomicBoolean(true);
    //是否等待Pong回包
    private boolean awaitingPong = true;
    //重连次数
    private int retryCount = 0;
    //上次发送ping包的时间
    private long lastPingTime = 0;

    private ThreadedHandler handler;

    private WebSocketConnection client;

    /**
     * Set through setSocket and cleared by closeSocket; write() drops frames while it is null.
     */
    private Socket socket = null;
    //init client
    public WebSocketClient(ThreadedHandler handler) {
        this.handler = handler;
        client = new WebSocketConnection();
        // Registering this object as the transport routes outgoing frames into write() and the
        // socket's lifecycle into setSocket and closeSocket.
        client.setTransport(this);
    }

    //check  wether  it connect with server
    public boolean isConnected() {
        return connected.get();
    }

    //reconnect server
    public void reconnect() {
        // Does nothing before the first connect() or after disconnect(), so a queued code 4 cannot
        // reopen a connection the user closed.
        if (uri != null && !manualClose.get()) {
            connect(uri);
        }
    }

    /**
     * close the connection and stop reconnecting
     */
    public void disconnect() {
        manualClose.set(true);
        // Removing pending code 4 messages cancels a scheduled retry, and setting manualClose
        // first makes any later onDisconnected skip rescheduling.
        handler.removeMessages(4);
        connected.set(false);
        connecting.set(false);
        if (client != null) {
            client.close();
        }
    }

    //start to send ping
    public void startHeartbeat() {
        //set the reconnect as 0
        retryCount = 0;
        // Runs once the socket has opened: it clears the retry count so the next failure waits the
        // shortest delay, cancels any pending retry and schedules the first ping 10 s later.
        handler.removeMessages(4);
        connected.set(true);
        connecting.set(false);
        Message msg = Message.obtain();
        msg.what = 1;
        handler.removeMessages(1);
        //delay 10s for each ping
        handler.sendMessageDelayed(msg, 10000);
    }

    public boolean connect(URI uri) {
        // A new attempt starts only when the URI is non-null and either nothing is open or pending
        // or the URI differs from the stored one; e.g. while connected to A, connect(A) returns
        // false but connect(B) starts an attempt and returns true.
        boolean uriChanged = uri != null && !uri.equals(this.uri);
        boolean isActiveConnect = !isConnected() && !connecting.get();
        //User manually connect
        manualClose.set(false);
        if (uri != null && !uri.equals(this.uri)) {
            this.uri = uri;
        }
        if (uri != null && (isActiveConnect || uriChanged)) {
            connecting.set(true);
            client.connect(this, uri, null);
            L.i(TAG, "trying to connect to websocket." + uri);
            return true;
        } else {
            L.i(TAG, "ignore this connect request , isWSActive:" + connected.get() + ", isConnecting:" + connecting
                    .get() + ", uri : " + uri);
            return false;
        }

    }

    //send ping info
    public void sendPing() {

        // Each ping arms a pong check 25 s later (code 2) and the next ping 30 s later (code 1),
        // so pings repeat every 30 s while connected; once not connected, nothing is rescheduled
        // and the cycle stops.
        if (connected.get()) {
            //SHALL wait pong 25s delay time
            lastPingTime = System.currentTimeMillis();
            awaitingPong = true;
            //发送ping
            client.sendPing();
            handler.removeMessages(2);
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessageDelayed(msg, 25000);

            Message msg1 = Message.obtain();
            msg1.what = 1;
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg1, 30000);

        }
    }

    //check pong  connect status
    public void checkPongTimeout() {
        // awaitingPong is cleared only by a pong that arrives within 25 s of the ping, so if it is
        // still set here the keep-alive failed and code 3 reports a disconnect.
        if (awaitingPong) {
            if (connected.get() && handler != null) {
                //disconnect and try to reconnect
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = "websocket keep-alive timeout";
                handler.sendMessage(msg);
            }
        }
    }

    public void onDisconnected() {
        // After disconnect() the close is final: the flags are cleared and no retry is scheduled.
        if (manualClose.get()) {
            L.i(TAG, "disconnect succeed");
            //force close action, could not reconnect it
            handler.removeMessages(4);
            connected.set(false);
            connecting.set(false);
        } else {
            // Only the first disconnect report for a live or pending connection schedules a retry;
            // later reports while already down are only logged.
            if (isConnected() || connecting.get()) {
                L.i(TAG, "WEB_SOCKET_DISCONNECTED received!");
                connected.set(false);
                connecting.set(false);
                // Cycles the count through 1, 2, 3, 4, 1 and so on, so the delays run 2 s, 5 s, 10
                // s and 20 s, then start again at 2 s.
                retryCount = (retryCount % (4)) + 1;

                long d = getRetryDelay(retryCount);
                L.i(TAG, "delay " + d + "s to retry connect websocket");

                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, d);

            } else {
                L.i(TAG, "DISCONNECTED is received when I am in DISCONNECTED");
            }
        }
    }

    public void sendText(String message) {
        L.i(TAG, "sendText " + message);
        // Every outgoing text gets a trailing newline.
        client.sendText(message + "\n");
    }

    @Override
    public void onError(int code, String error) {

    }

    @Override
    public void onFailure(int code, String error) {

    }

    @Override
    public void onClose(int code, String error) {
        //should reconnect
        Message msg = Message.obtain();
        msg.what = 3;
        // Posts code 3 without a reason object, so a close follows the same onDisconnected retry
        // path as a keep-alive timeout.
        handler.sendMessage(msg);
    }

    @Override
    public void write(byte[] frame) {
        // Frames are written and flushed on the caller's thread; an IOException is logged and that
        // frame is lost.
        if (socket != null) {
            try {
                OutputStream os = socket.getOutputStream();
                os.write(frame);
                os.flush();
            } catch (IOException e) {
               L.e(TAG, "write message failed!",e);
            }
        }
    }

    @Override
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void closeSocket() {
        if (socket != null) {
            try {
                // Close errors are ignored and the field is cleared either way, so write() does
                // nothing until setSocket supplies a new socket.
                socket.close();
            } catch (IOException e) {
                //Ignore this exception.
            }
            socket = null;
        }
    }

    @Override
    public void onFrame(int op, byte[] payload) {

    }

    @Override
    public void onOpen(InetAddress remote) {
        Message msg = Message.obtain();
        // Code 5 lets the owner's thread call startHeartbeat and send its first message.
        msg.what = 5;
        handler.sendMessage(msg);
    }

    /**
     * receive pong requet
     */
    @Override
    public void onPong() {
        //handler received pong packet
        long now = System.currentTimeMillis();
        // A pong that arrives more than 25 s after the last ping leaves awaitingPong set, so the
        // pending timeout check still treats that ping as lost.
        if (now - lastPingTime <= 25000) {
            awaitingPong = false;
            L.i(TAG, "received Pong!");
        }
    }

    @Override
    public void onTextMessage(String message) {
        // Null or empty text is dropped; any other text goes to the handler as code 6, with the
        // text as obj.
        if (message == null || message.isEmpty()) {
            return;
        }
        L.i(TAG, "WhiteBoard--> recv text " + message);
        Message msg = Message.obtain();
        msg.what = 6;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    private long getRetryDelay(int count) {
        // Returns milliseconds, and counts outside 1 to 4 fall back to 10 s; e.g. count 4 gives
        // 20000 and count 0 gives 10000.
        long d = 10;
        switch (count) {
            case 1: {
                d = 2;
            }
            break;
            case 2: {
                d = 5;
            }
            break;
            case 3: {
                d = 10;
            }
            break;
            case 4: {
                d = 20;
            }
            break;
        }
        // ms
        return d * 1000;
    }

}
