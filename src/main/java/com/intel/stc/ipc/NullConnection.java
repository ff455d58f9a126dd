/*
 * A PlatformSocket whose operations do nothing: create, disconnect and setSoTimeout have empty
 * bodies and both stream getters return null, so any caller must check the streams before using
 * them.
 */
package com.intel.stc.ipc;

import java.io.InputStream;
import java.io.OutputStream;

public final class NullConnection implements PlatformSocket {
    private String address;
    public NullConnection(String address) {
        this.address = address;
    }

    @Override
    public void create() {}

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public void disconnect() {}

    @Override
    public void setSoTimeout(int timeout) {}
}
