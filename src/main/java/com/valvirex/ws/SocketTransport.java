package com.valvirex.ws;

import java.net.Socket;

/**
 * Where a WebSocketConnection's socket lives: it is handed over once the handshake is done, the
 * outgoing frames are written to it and closing the connection closes it.
 */
public interface SocketTransport {
    /**
     * Gets one whole encoded and masked frame per call.
     */
    void write(byte[] frame);

    void setSocket(Socket socket);

    void closeSocket();
}
