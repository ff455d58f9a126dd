/*
 * Adapts a java.net.Socket to link.io.Connection. Each method forwards to the socket and lets the
 * socket's IOException propagate.
 */
package com.teltario.sharerim.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import link.io.Connection;

/**
 * A transfer connection over a TCP socket (the LAN and hotspot paths).
 */
public final class SocketConnection implements Connection {
    /**
     * This object owns the socket, because close() closes it.
     */
    private final Socket socket;

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public final void close() throws IOException {
        // Closing a Socket also closes both of its streams.
        socket.close();
    }
}
