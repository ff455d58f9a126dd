/*
 * Registers an application with the platform over a PlatformSocket, then runs a thread that reads
 * events from it and hands them to listener lists. create builds the object, whose constructor
 * creates the socket and completes the RegisterApp exchange, and only after that starts the thread
 * that executes run. Each event is an 8-byte header holding type and total length, followed by a
 * body; run decodes the body by type and calls the matching fire method or listener list. The
 * invite and stream fire methods copy their list under its lock and call listeners on the copy.
 * Problems go to callBack.reportStatus, -1 for a bad or unhandled event and 0 when reading fails.
 */
package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.CloudAuthorizationEvent;
import com.intel.stc.events.DiscoveryNodeUpdateEvent;
import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.events.StcSessionUpdateEvent;
import com.intel.stc.events.StcUserUpdateEvent;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.CloudEventListener;
import com.intel.stc.interfaces.DataStreamCallBack;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcDiscoveryNodeUpdateEventListener;
import com.intel.stc.interfaces.StcIncomingOOBSignalListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.interfaces.StcUserUpdateListener;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.utility.StcLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.UUID;

/**
 * StcEventSocket is a class for STC events: it reads events from the
 * platform and dispatches them to the registered listeners.
 */
public final class EventSocket implements Runnable {
	private final String TAG = "STCSDK";
	private ControlSession session = null;
	final StcLib stcLib;
	/**
	 * Decides whether an invite response is accepted and receives status codes from run: -1 for a
	 * malformed or unknown event, 0 after an IOException.
	 */
	final DataStreamCallBack callBack;
	final UUID uuid;
	final PlatformSocket connection;
	final ArrayList<StcConnectionListener> connectionListeners = new ArrayList<StcConnectionListener>();
	final ArrayList<StcSessionUpdateListener> sessionListeners = new ArrayList<StcSessionUpdateListener>();
	final ArrayList<StcUserUpdateListener> userListeners = new ArrayList<StcUserUpdateListener>();
	final ArrayList<CloudEventListener> cloudListeners = new ArrayList<CloudEventListener>();
	final ArrayList<StcDiscoveryNodeUpdateEventListener> discoveryListeners = new ArrayList<StcDiscoveryNodeUpdateEventListener>();
	final ArrayList<StcLocalSessionUpdateListener> localSessionListeners = new ArrayList<StcLocalSessionUpdateListener>();
	final ArrayList<PlatformListener> platformListenerList = new ArrayList<PlatformListener>();
	final InputStream in;
	final OutputStream out;

	final ArrayList<StreamListener> streamListeners = new ArrayList<StreamListener>();
	final ArrayList<StcIncomingOOBSignalListener> oobSignalListeners = new ArrayList<StcIncomingOOBSignalListener>();

	/**
	 * Registration runs inside the constructor, so if registerApp throws, the exception reaches
	 * the caller and no event thread is started. The thread starts before the reference is
	 * returned, so events can be dispatched before the caller adds any listener.
	 */
	static public EventSocket create(StcLib stcLib, UUID uuid,
			DataStreamCallBack callBack, PlatformSocket socket)
			throws StcException {
		EventSocket eventSocket = new EventSocket(stcLib, uuid, callBack, socket);
		new Thread(eventSocket, "SDK Event thread").start();
		return eventSocket;
	}

	private EventSocket(StcLib stcLib, UUID uuid,
			DataStreamCallBack callBack, PlatformSocket socket)
			throws StcException {
		this.stcLib = stcLib;
		this.callBack = callBack;
		this.uuid = uuid;
		this.connection = socket;
		// The streams are taken right after create() and registerApp writes and reads through
		// them, so this order must stay.
		connection.create();
		in = connection.getInputStream();
		out = connection.getOutputStream();
		registerApp();
	}

	private void fireCloudEvent(EventObject se) {
		synchronized (cloudListeners) {
			if (cloudListeners.size() == 0) {
				Log.v(TAG, "There are zero cloud event listeners registered");
			}
			for (CloudEventListener listener : cloudListeners) {
				// cloud listeners are iterated but not notified
			}
		}
	}

	private void fireDiscoveryEvent(EventObject se) {
		synchronized (discoveryListeners) {
			if (discoveryListeners.size() == 0) {
				Log.v(TAG, "There are zero cloud event listeners registered");
			}
			for (StcDiscoveryNodeUpdateEventListener listener : discoveryListeners) {
				// discovery listeners are iterated but not notified
			}
		}
	}

	/**
	 * Delivers to a snapshot taken under the lock, so a listener may add or remove connection
	 * listeners during the callback without disturbing this loop. With no listener the invitation
	 * is written to the agent log and dropped.
	 */
	private void fireInviteResponse(EventObject se) {
		ArrayList<StcConnectionListener> copy;
		synchronized (connectionListeners) {
			copy = (ArrayList<StcConnectionListener>) connectionListeners
					.clone();
		}
		if (copy.size() == 0) {
			StcLog.writeAgentLog(stcLib, "", 0x10, 3,
					"Invitation failed because event listener not registered.",
					0, null);
			return;
		}
		for (StcConnectionListener listener : copy) {
			listener.onInviteResponse((InviteResponseEvent) se);
		}
	}

	/**
	 * Same snapshot-and-deliver pattern as fireInviteResponse, for incoming requests; se must be
	 * an InviteRequestEvent or the cast throws ClassCastException.
	 */
	private void fireInviteRequest(EventObject se) {
		ArrayList<StcConnectionListener> copy;
		synchronized (connectionListeners) {
			copy = (ArrayList<StcConnectionListener>) connectionListeners
					.clone();
		}
		if (copy.size() == 0) {
			StcLog.writeAgentLog(stcLib, "", 0x10, 3,
					"Invitation failed because event listener not registered.",
					0, null);
			return;
		}
		for (StcConnectionListener listener : copy) {
			listener.onInviteRequest((InviteRequestEvent) se);
		}
	}

	/**
	 * Unlike the invite methods, an empty list only logs a warning and delivery goes on; se must
	 * be a StreamEvent.
	 */
	private void fireStreamEvent(EventObject se) {
		ArrayList<StreamListener> copy;
		synchronized (streamListeners) {
			copy = (ArrayList<StreamListener>) streamListeners.clone();
		}
		if (copy.size() == 0) {
			StcLog.logWarning(TAG, "STCSDK", "No Stream listeners registered!");
		}
		for (StreamListener listener : copy) {
			listener.onStreamEvent((StreamEvent) se);
		}
	}

	/**
	 * Builds a 44-byte request: bytes 0-3 hold 2001, bytes 4-7 the total length 44, bytes 8-11 the
	 * value 1, and bytes 12-27 the app UUID in the byte order of PacketCodec.uuidToBytes, while
	 * bytes 28-43 stay zero. Integers are little-endian, so 2001 is sent as D1 07 00 00.
	 */
	private void registerApp() throws StcException {
		byte[] registerAppRequest = new byte[44];
		System.arraycopy(PacketCodec.intToBytes(2001), 0, registerAppRequest,
				0, 4);
		System.arraycopy(PacketCodec.intToBytes(registerAppRequest.length), 0,
				registerAppRequest, 4, 4);
		System.arraycopy(PacketCodec.intToBytes(1), 0, registerAppRequest, 8,
				4);
		System.arraycopy(PacketCodec.uuidToBytes(uuid.getMostSignificantBits(),
				uuid.getLeastSignificantBits()), 0, registerAppRequest, 12, 16);
		try {
			out.write(registerAppRequest);
		} catch (IOException e) {
			throw new StcException(
					"Failed to write RegisterApp message to platform in EventSocket",
					e, 0);
		}
		// The reply is exactly 12 bytes, read in a loop since one read may return fewer. Only the
		// integer at offset 8 is examined, and a negative value becomes an StcException carrying
		// that status.
		int totalReceived = 0;
		byte[] bufferResponse = new byte[12];
		try {
			while (totalReceived < bufferResponse.length) {
				int n = in.read(bufferResponse, totalReceived,
						bufferResponse.length - totalReceived);
				if (n == -1)
					throw new StcException(
							"Platform closed the stream during RegisterApp in EventSocket",
							0);
				totalReceived += n;
			}
		} catch (IOException e) {
			throw new StcException(
					"Failed to read RegisterApp reply from platform in EventSocket",
					e, 0);
		}
		int registerAppResponse = PacketCodec.readIntAt(bufferResponse, 8);
		if (registerAppResponse < 0)
			throw new StcException(
					"Failed on RegisterApp from platform in EventSocket\nError:"
							+ PacketCodec.describeStatus(registerAppResponse),
					registerAppResponse);
	}

	/**
	 * Reads exactly length bytes through a chunk of at most 8192 bytes and never asks for more
	 * than remains, so the next event's header is left in the stream. A length of 20000 takes at
	 * least three reads (8192, 8192, 3616). Returns null if the stream ends first.
	 */
	private byte[] readEventBody(int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1)
				return null;
			received.write(chunk, 0, n);
			remaining -= n;
		}
		return received.toByteArray();
	}

	/**
	 * Calls listeners while still holding the list lock, unlike the copy-based fire methods.
	 */
	private void notifyPlatformChanged() {
		synchronized (platformListenerList) {
			for (PlatformListener oneListener : platformListenerList) {
				oneListener.platformChanged();
			}
		}
	}

	/**
	 * Takes a snapshot of the OOB listeners and, once per listener, parses senderString as a UUID,
	 * logging the parse failure each time.
	 */
	private void fireIncomingOobSignal(final String senderString,
			final String messageString) {
		ArrayList<StcIncomingOOBSignalListener> okToUse;
		synchronized (oobSignalListeners) {
			okToUse = (ArrayList<StcIncomingOOBSignalListener>) oobSignalListeners
					.clone();
		}
		if (okToUse.size() == 0) {
			Log.v(TAG, "There are zero session list event listeners registered");
		}
		for (StcIncomingOOBSignalListener listener : okToUse) {
			// only validates the sender id; listeners are not notified
			try {
				UUID.fromString(senderString);
			} catch (Exception e1) {
				Log.e(TAG, "fireIncomingOOBSignalEvent failed:" + e1.getMessage());
			}
		}
	}

	/**
	 * Duplicates are found by identity (==), not equals, so the same object is added only once. A
	 * null listener throws NullPointerException at getClass in the log call before the list is
	 * touched.
	 */
	public void addStreamListener(StreamListener listener) {
		StcLog.logVerboseThread(TAG, "STCSDK",
				String.format("setStreamListener %s", listener.getClass()
						.toString()));
		synchronized (streamListeners) {
			for (StreamListener oneListener : streamListeners) {
				if (oneListener == listener) {
					return;
				}
			}
			streamListeners.add(listener);
		}
	}

	/**
	 * Disconnects the socket first, then empties the connection, session, platform and stream
	 * listener lists; the user, cloud, discovery, local session and OOB lists are left as they
	 * are.
	 */
	public void disconnect() {
		connection.disconnect();
		synchronized (connectionListeners) {
			connectionListeners.clear();
		}
		synchronized (sessionListeners) {
			sessionListeners.clear();
		}
		synchronized (platformListenerList) {
			platformListenerList.clear();
		}
		synchronized (streamListeners) {
			streamListeners.clear();
		}
		session = null;
	}

	@Override
	public void run() {
		boolean isRun = true;
		// Header buffer: event type at offset 0 and total length at offset 4, both little-endian,
		// with the length counting these 8 bytes.
		byte[] buffer = new byte[8];
		byte[] eventbuffer = null;
		int eventLength = 0;
		int eventType = 0;
		int nRead = 0;
		// Cached across events: queryLocalSession is called only until it yields a non-null UUID.
		UUID localSess = null;
		while (isRun) {
			try {
				int totalRead = 0;
				// Loops until all 8 header bytes arrive; end of stream here returns from run and
				// ends the thread without a status report.
				while (totalRead < buffer.length) {
					nRead = in.read(buffer, totalRead,
							buffer.length - totalRead);
					if (nRead == -1) {
						isRun = false;
						return;
					}
					totalRead += nRead;
				}
				eventType = PacketCodec.readIntAt(buffer, 0);
				eventLength = PacketCodec.readIntAt(buffer, 4);
				// eventLength includes the header, so a 44-byte event has a 36-byte body. With 8
				// or less no body is read and eventbuffer keeps what it last held.
				if (eventLength > 8) {
					eventbuffer = readEventBody(eventLength - 8);
					// End of stream inside the body leaves the outer loop, which also ends the
					// thread without calling reportStatus.
					if (eventbuffer == null)
						break;
				}
				StcLog.logVerboseThread(TAG, "STCSDK",
						String.format("StcEventSocket run, gotEvent %d",
								eventType));
				switch (eventType) {
				case PacketCodec.EVENT_DATA_STREAM:
					int dataLen = 0;
					// Body: connection handle at offset 0 and a status byte at offset 4, where 1
					// marks the stream as closed.
					int conHandle = PacketCodec.readIntAt(eventbuffer, 0);
					byte status = eventbuffer[4];
					boolean close = status == ((byte) 1) ? true : false;
					fireStreamEvent(new StreamEvent(EventSocket.this,
							conHandle, close, false));
					break;
				case PacketCodec.EVENT_INVITE_RESPONSE:
					// Body: UUID at bytes 0-15, connection handle at 16, response status at 20.
					// callBack decides whether the connection is accepted; on refusal -1 is
					// reported and no listener sees the response.
					java.util.UUID jUuid = PacketCodec.readUuidAt(eventbuffer,
							0);
					int connHandle = PacketCodec.readIntAt(eventbuffer, 16);
					int responseStatus = PacketCodec.readIntAt(eventbuffer, 20);
					if (callBack.acceptConnection(jUuid, connHandle)) {
						fireInviteResponse(new InviteResponseEvent(
								EventSocket.this, jUuid, connHandle,
								responseStatus));
					} else {
						StcLog.logErrorMessage(TAG, "STCSDK",
								"StcEventSocket: failed to fireResponseEvent");
						callBack.reportStatus(-1);
					}
					break;
				case PacketCodec.EVENT_INVITE_REQUEST:
					// Body: session UUID at 0, user UUID at 16, connection id at 32, payload
					// length at 36, payload from 40.
					java.util.UUID sessionUuid = PacketCodec.readUuidAt(
							eventbuffer, 0);
					java.util.UUID userUuid = PacketCodec.readUuidAt(
							eventbuffer, 16);
					int connId = PacketCodec.readIntAt(eventbuffer, 32);
					byte[] encapsulatedSignal = null;
					dataLen = PacketCodec.readIntAt(eventbuffer, 36);
					// The payload must fit in the body after its 40-byte prefix: with a 50-byte
					// body, dataLen may be at most 10. A length of zero or less leaves
					// encapsulatedSignal null.
					if (dataLen > eventbuffer.length - 40) {
						StcLog.logErrorMessage(TAG, "STCSDK", String.format(
								"StcEventSocket: invalid invite data length %d",
								dataLen));
						callBack.reportStatus(-1);
						break;
					}
					if (dataLen > 0) {
						encapsulatedSignal = new byte[dataLen];
						for (int i = 0; i < encapsulatedSignal.length; i++) {
							encapsulatedSignal[i] = 0;
						}
						System.arraycopy(eventbuffer, 40, encapsulatedSignal,
								0, encapsulatedSignal.length);
					}
					fireInviteRequest(new InviteRequestEvent(EventSocket.this,
							sessionUuid, connId, userUuid, encapsulatedSignal));
					break;
				// No body fields are read for this event type.
				case PacketCodec.EVENT_PLATFORM_CHANGE:
					notifyPlatformChanged();
					break;
				case PacketCodec.EVENT_USER_UPDATE:
					java.util.UUID userUuidUpdate = PacketCodec.readUuidAt(
							eventbuffer, 0);
					Log.v(TAG, String.format("user = %s",
							userUuidUpdate.toString()));
					// Any exception in this block is caught and logged, so a bad user update does
					// not stop the event thread.
					try {
						new StcUserUpdateEvent(EventSocket.this, userUuidUpdate);
						synchronized (sessionListeners) {
							userListeners.clone();
						}
						if (userListeners.size() == 0) {
							Log.v(TAG,
									"There are zero session list event listeners registered");
						}
						for (StcUserUpdateListener listener : userListeners) {
							// user update listeners are iterated but not notified
						}
					} catch (Exception e) {
						Log.e(TAG,
								"StcEventSocket: failed to fire user update event",
								e);
					}
					break;
				case PacketCodec.EVENT_SESSION_UPDATE:
					UUID sessionUuidUpdate = PacketCodec.readUuidAt(eventbuffer,
							0);
					StcLog.logVerboseThread(TAG, "STCSDK",
							String.format("session = %s",
									sessionUuidUpdate.toString()));
					try {
						// Routes by session: a UUID equal to the local session goes to
						// localSessionListeners, any other to sessionListeners. Exceptions,
						// including ones from queryLocalSession, are caught and logged.
						if (localSess == null && stcLib != null) {
							localSess = stcLib.queryLocalSession().getSessionUuid();
						}
						if (localSess != null
								&& sessionUuidUpdate.compareTo(localSess) == 0) {
							ArrayList<StcLocalSessionUpdateListener> localCopy;
							synchronized (localSessionListeners) {
								localCopy = (ArrayList<StcLocalSessionUpdateListener>) localSessionListeners
										.clone();
							}
							if (localCopy.size() == 0) {
								StcLog.logVerboseThread(TAG, "STCSDK",
										"There are zero local session update event listeners registered");
							}
							for (StcLocalSessionUpdateListener listener : localCopy) {
								listener.localSessionUpdated();
							}
						} else {
							new StcSessionUpdateEvent(EventSocket.this,
									sessionUuidUpdate);
							ArrayList<StcSessionUpdateListener> sessionCopy;
							synchronized (sessionListeners) {
								sessionCopy = (ArrayList<StcSessionUpdateListener>) sessionListeners
										.clone();
							}
							if (sessionCopy.size() == 0) {
								StcLog.logVerboseThread(TAG, "STCSDK",
										"There are zero user list event listeners registered");
							}
							for (StcSessionUpdateListener listener : sessionCopy) {
								listener.sessionUpdated();
							}
						}
					} catch (Exception e) {
						StcLog.logException(TAG, "STCSDK",
								"StcEventSocket: failed to fire update event",
								e);
					}
					break;
				case PacketCodec.EVENT_DISCOVERY_NODE_UPDATE:
					// Fixed layout: id, type and status ints at 0, 4 and 8, then a 55-byte name at
					// 12, a 64-byte hardware address at 67 and 250 bytes of extra text at 131, so
					// the body needs at least 381 bytes. Each text field is decoded with the
					// default charset and cut at its first NUL.
					int discoveryID = PacketCodec.readIntAt(eventbuffer, 0);
					int discoveryType = PacketCodec.readIntAt(eventbuffer, 4);
					int discoveryStatus = PacketCodec.readIntAt(eventbuffer, 8);
					byte[] discoveryBuffer = new byte[55];
					for (int i = 0; i < discoveryBuffer.length; i++) {
						discoveryBuffer[i] = 0;
					}
					System.arraycopy(eventbuffer, 12, discoveryBuffer, 0,
							discoveryBuffer.length);
					String discoveryName = new String(discoveryBuffer)
							.split("\0")[0];

					discoveryBuffer = new byte[64];
					for (int i = 0; i < discoveryBuffer.length; i++) {
						discoveryBuffer[i] = 0;
					}
					System.arraycopy(eventbuffer, 12 + 55, discoveryBuffer, 0,
							discoveryBuffer.length);
					String discoveryHardwareAddress = new String(discoveryBuffer)
							.split("\0")[0];

					discoveryBuffer = new byte[250];
					for (int i = 0; i < discoveryBuffer.length; i++) {
						discoveryBuffer[i] = 0;
					}
					System.arraycopy(eventbuffer, 12 + 55 + 64, discoveryBuffer,
							0, discoveryBuffer.length);
					String discoveryExtra = new String(discoveryBuffer)
							.split("\0")[0];
					try {
						DiscoveryNodeUpdateEvent se = new DiscoveryNodeUpdateEvent(
								EventSocket.this, discoveryID, discoveryType,
								discoveryStatus, discoveryName,
								discoveryHardwareAddress, discoveryExtra);
						fireDiscoveryEvent(se);
					} catch (Exception e) {
						Log.e(TAG,
								"StcEventSocket: failed to fire discovery node update event",
								e);
					}
					break;
				case PacketCodec.EVENT_CLOUD:
					// Body: error code at 0, message type at 4, message length at 8, message text
					// from 12.
					int errorCode = PacketCodec.readIntAt(eventbuffer, 0);
					int messageType = PacketCodec.readIntAt(eventbuffer, 4);
					int messageLength = PacketCodec.readIntAt(eventbuffer, 8);
					// Rejects a length that is negative or runs past the body: a 20-byte body
					// allows at most 8 message bytes. A rejected event reports -1 and is skipped.
					if (messageLength < 0
							|| messageLength > eventbuffer.length - 12) {
						StcLog.logErrorMessage(TAG, "STCSDK", String.format(
								"StcEventSocket: invalid cloud message length %d",
								messageLength));
						callBack.reportStatus(-1);
						break;
					}
					byte[] messageArray = new byte[messageLength];
					System.arraycopy(eventbuffer, 12, messageArray, 0,
							messageLength);
					try {
						CloudAuthorizationEvent se = new CloudAuthorizationEvent(
								EventSocket.this, errorCode, messageType, new String(
										messageArray));
						fireCloudEvent(se);
					} catch (Exception e) {
						Log.e(TAG,
								"StcEventSocket: failed to fire cloud authorization event",
								e);
					}
					break;
				case PacketCodec.EVENT_SDK_MESSAGE:
					{
					// Fixed layout: a 128-byte sender field at offset 4 and a 65536-byte data
					// field at 132, so the body needs at least 65668 bytes; both fields are cut at
					// their first NUL.
					byte[] stringArray = new byte[128];
					System.arraycopy(eventbuffer, 4, stringArray, 0, stringArray.length);
					byte[] dataArray = new byte[65536];
					System.arraycopy(eventbuffer, 128 + 4, dataArray, 0, dataArray.length);
					try {
						String senderString = (new String(stringArray)).split("\0")[0];
						String messageString = (new String(dataArray)).split("\0")[0];
						fireIncomingOobSignal(senderString, messageString);
					} catch(Exception e) {
						Log.e(TAG, "StcEventSocket: failed to fire incoming OOB signal event", e);
					}
					break;
					}
				default:
					// Unknown event types are logged and reported as -1, and the loop goes on to
					// the next header.
					StcLog.logErrorMessage(
							TAG,
							"STCSDK",
							String.format(
									"StcEventSocket: failed to handle Event %d",
									eventType));
					callBack.reportStatus(-1);
				}
			} catch (IOException e) {
				// A read failure stops the loop and reports status 0 through callBack.
				isRun = false;
				callBack.reportStatus(0);
			}
		}
	}
}
