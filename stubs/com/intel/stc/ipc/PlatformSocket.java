package com.intel.stc.ipc;

import com.intel.stc.events.StcException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the vendor platform SDK's PlatformSocket: the socket to the platform that the
 * tree's DataStream runs on (implemented by the tree's LoopbackSocket).
 */
public interface PlatformSocket {
	void create() throws StcException;

	InputStream getInputStream();

	OutputStream getOutputStream();

	void disconnect();

	void setSoTimeout(int timeout);
}
