/*
 * Adapts the platform's IpcConnection to link.io.Connection by passing each stream request and the
 * close call straight to the wrapped connection.
 */
package com.teltario.sharerim.connection;

import com.intel.stc.utility.IpcConnection;

import java.io.InputStream;
import java.io.OutputStream;

import link.io.Connection;

/**
 * A transfer connection over the data stream the platform prepared for an accepted invitation.
 */
public final class PreparedStream implements Connection {
    /**
     * This object owns the wrapped connection, because close() closes it.
     */
    private final IpcConnection connection;

    public PreparedStream(IpcConnection connection) {
        this.connection = connection;
    }

    @Override
    public final InputStream getInputStream() {
        // The connection's own stream is returned without wrapping or buffering.
        return connection.getInputStream();
    }

    @Override
    public final OutputStream getOutputStream() {
        return connection.getOutputStream();
    }

    @Override
    public final void close() {
        connection.close();
    }
}
