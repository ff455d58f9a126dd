/*
 * Connects to a service on the loopback address at a given port through a blocking SocketChannel
 * and exposes the channel's Socket streams as a PlatformSocket. create must run first: until it
 * succeeds the stream getters return null and disconnect and setSoTimeout do nothing. Errors in
 * the getters and setSoTimeout are logged rather than thrown, and disconnect ignores them.
 */
package com.intel.stc.ipc;

import com.intel.stc.events.StcException;
import com.intel.stc.utility.StcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public final class LoopbackSocket implements PlatformSocket {
    private final String tag = "STCSDK";
    private final boolean blocking;
    private int port = 0;
    private Socket socket = null;
    private SocketChannel socketChannel = null;

    public LoopbackSocket(int port) {
        this.port = port;
        // Blocking is fixed because streams taken from a channel's socket throw
        // IllegalBlockingModeException when the channel is non-blocking.
        this.blocking = true;
    }

    @Override
    public InputStream getInputStream() {
        InputStream in = null;
        if (this.socket != null) {
            try {
                in = this.socket.getInputStream();
            } catch (IOException e) {
                StcLog.logException("STCSDK", "STCSDK", "error on LoopbackSocket::getIn()", e);
            }
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        OutputStream out = null;
        if (this.socket != null) {
            try {
                out = this.socket.getOutputStream();
            } catch (IOException e) {
                StcLog.logException("STCSDK", "STCSDK", "error on LoopbackSocket::getOut()", e);
            }
        }
        return out;
    }

    @Override
    public void create() throws StcException {
        try {
            // Opening with an address connects at once; any failure, such as nothing listening on
            // the port, becomes StcException with code 0.
            this.socketChannel = SocketChannel.open(new InetSocketAddress("127.0.0.1", this.port));
            this.socketChannel.configureBlocking(this.blocking);
            this.socket = this.socketChannel.socket();
        } catch (Exception e) {
            throw new StcException("Error creating ControlSocket", e, 0);
        }
    }

    @Override
    public void disconnect() {
        if (!(this.socketChannel == null || this.socket == null)) {
            try {
                // Both directions are shut down before closing so the peer sees end of stream;
                // each step's IOException is ignored, and a failed shutdown does not skip the
                // close.
                this.socket.shutdownInput();
                this.socket.shutdownOutput();
            } catch (IOException e) {
            }
            try {
                this.socket.close();
                this.socketChannel.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void setSoTimeout(int timeout) {
        if (this.socket != null) {
            try {
                this.socket.setSoTimeout(timeout);
            } catch (SocketException e) {
                StcLog.logException("STCSDK", "STCSDK", "error on LoopbackSocket::setSoTimeout()", e);
            }
        }
    }
}
