/*
 * Opens one data connection to the platform over a PlatformSocket and exposes its raw input and
 * output streams. The constructor does the whole handshake: it creates the socket, writes the
 * connection handle as four little-endian bytes, then reads back two four-byte integers. The first
 * is a connect status that must not be negative, and the second is a reply status kept for
 * getReplyStatus. connected becomes true only after both reads succeed, and close disconnects the
 * socket and clears it. onStreamEvent forwards stream events to the listeners in streamListeners.
 */
package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.utility.StcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stream handler class
 */
public final class DataStream implements StreamListener {
	private final String TAG = "STCSDK";
	private PlatformSocket platform = null;
	private int connectionHandle = -1;
	private java.util.UUID sessionGuid = null;
	private int replyStatus = 0;
	private boolean closeRequested = false;
	private InputStream in;
	private OutputStream out;
	public boolean connected = false;
	private ArrayList<StreamListener> streamListeners = new ArrayList<StreamListener>();

	@Override
	public void onStreamEvent(StreamEvent se) {
		synchronized (streamListeners) {
			if (streamListeners.size() == 0) {
				StcLog.logVerboseThread(TAG, "STCSDK",
						"There are zero stream list event listeners registered");
			}
			for (StreamListener listener : streamListeners) {
				listener.onStreamEvent(se);
			}

		}
	}

	public DataStream(int connHandle, UUID sesGuid, PlatformSocket socket)
			throws StcException {
		sessionGuid = sesGuid;
		connectionHandle = connHandle;
		platform = socket;
		platform.create();
		in = platform.getInputStream();
		out = platform.getOutputStream();
		// The socket is already created and its streams taken before this check, so a handle of -1
		// fails only after create() has run.
		if (connectionHandle == -1) {
			throw new StcException("connectionHandle has not been set"
					+ ", connectionHandle == " + connectionHandle, 0);
		}
		// The handle is encoded low byte first, and the same 4-byte array is reused as the read
		// buffer for both reply integers below.
		byte[] connectRequest = PacketCodec.intToBytes(this.connectionHandle);
		int connectResponse;
		try {
			out.write(connectRequest);
			Log.i("SDK_DataStream", "Data has been written to the NetStream.");
		} catch (IOException e) {
			throw new StcException(
					"Failed to write Connection message to platform in DataSocket",
					e, 0);
		}
		try {
			readFully(connectRequest);
			connectResponse = PacketCodec.readInt(connectRequest);
			// A negative connect status aborts with that status as the exception code; zero or
			// positive goes on to read the reply status.
			if (connectResponse < 0) {
				throw new StcException("Error Status in connect response in Socket"
						+ PacketCodec.describeStatus(connectResponse), connectResponse);
			}
			readFully(connectRequest);
			Log.i("SDK_DataStream", "Data has been read from the Stream.");
			replyStatus = PacketCodec.readInt(connectRequest);
		} catch (IOException e) {
			throw new StcException(
					"Failed to read Connection reply from platform in DataSocket",
					e, 0);
		}
		connected = true;
	}

	// The argument is ignored; the stream is always marked as close requested.
	public void setCloseRequested(boolean requested) {
		closeRequested = true;
	}

	public void close() {
		platform.disconnect();
		connected = false;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public int getConnectionHandle() {
		return connectionHandle;
	}

	public UUID getSessionGuid() {
		return sessionGuid;
	}

	public boolean isCloseRequested() {
		return closeRequested;
	}

	public int getReplyStatus() {
		return replyStatus;
	}

	public void setSoTimeout(int timeOut) {
		platform.setSoTimeout(timeOut);
	}

	/**
	 * Repeats read until buf is full, because one read may return fewer bytes: for a 4-byte
	 * buffer, reads of 3 and then 1 byte end with off = 4. End of stream before that throws
	 * IOException.
	 */
	private void readFully(byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IOException("End of stream");
			}
			off += n;
		}
	}
}
