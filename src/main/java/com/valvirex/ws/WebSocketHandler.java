package com.valvirex.ws;

import java.net.InetAddress;

/**
 * A WebSocketConnection's events, called on its reader thread. onFailure tells that the
 * connection could not be made, onError that the server broke the protocol; onClose follows
 * both, and ends every connection that was not closed by close().
 */
public interface WebSocketHandler {
    /**
     * remote is the address of the server the socket connected to.
     */
    void onOpen(InetAddress remote);

    void onTextMessage(String message);

    void onPong();

    /** A binary message. */
    void onFrame(int opcode, byte[] payload);

    void onClose(int code, String reason);

    void onError(int code, String error);

    void onFailure(int code, String error);
}
