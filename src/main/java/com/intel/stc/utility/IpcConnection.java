/*
 * Wraps a DataStream and forwards close, the input and output streams and the read timeout
 * straight to it, so callers use one object for a single IPC exchange.
 */
package com.intel.stc.utility;

import com.intel.stc.ipc.DataStream;

import java.io.InputStream;
import java.io.OutputStream;

public final class IpcConnection {
    private DataStream socket;

    public IpcConnection(DataStream stream) {
		socket = stream;
    }

    public final void close() {
		socket.close();
    }

    public final InputStream getInputStream() {
        return socket.getInputStream();
    }

    public final OutputStream getOutputStream() {
        return socket.getOutputStream();
    }

    /**
     * The value returned here comes from the stream's reply status.
     */
    public final int getPort() {
        return socket.getReplyStatus();
    }

    public final void setSoTimeout(int i) {
		socket.setSoTimeout(i);
    }
}
