package com.intel.stc.lib;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.IStcLibComplete;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.ipc.DataStream;
import com.intel.stc.ipc.LoopbackSocket;
import com.intel.stc.ipc.PacketCodec;
import com.intel.stc.utility.IpcConnection;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's connectivity platform: the separate platform service (or its native
 * in-process library) that StcLibFactory starts and that StcLib talks to. This small local
 * platform holds the app's session, announces it over UDP and learns the sessions other
 * platforms announce, carries invitations over TCP, and serves the data streams: the app opens a
 * DataStream over a LoopbackSocket to it, it answers the stream handshake and relays the bytes to
 * the peer platform over the invitation's TCP link.
 *
 * Settings (system properties): "stc.platform.port" is the UDP and TCP port it listens on
 * (default 13100), "stc.platform.peers" where it sends its announcements, as host:port pairs
 * separated by commas (default 255.255.255.255:13100).
 */
public final class LocalStcLib implements StcLib {
	private static final String TAG = "LocalStcLib";
	private static final int ANNOUNCE_MILLIS = 1000;
	private static final int EXPIRY_MILLIS = 5000;
	private static final HashMap<UUID, LocalStcLib> libs = new HashMap<UUID, LocalStcLib>();

	/** A session learnt from another platform's announcement. */
	private static final class Remote {
		StcSession session;
		InetAddress address;
		int port;
		long seen;
	}

	private final UUID[] apps;
	private final UUID sessionUuid = UUID.randomUUID();
	private final UUID userUuid = UUID.randomUUID();
	private final List<InetSocketAddress> peers = new ArrayList<InetSocketAddress>();
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final ServerSocket loopback;
	private final Map<UUID, Remote> remotes = new HashMap<UUID, Remote>();
	private final Map<Integer, Socket> links = new HashMap<Integer, Socket>();
	private final AtomicInteger nextHandle = new AtomicInteger(1);
	private final List<StcLocalSessionUpdateListener> localListeners = new CopyOnWriteArrayList<StcLocalSessionUpdateListener>();
	private volatile StcConnectionListener connectionListener;
	private volatile StcSessionUpdateListener sessionListener;
	private volatile String userName = "";
	private volatile String sessionName = "";
	private volatile boolean closed;
	private int transports;
	private boolean cloudEnabled;
	private Bitmap avatar;

	/** Starts the platform for one application on the given port, announcing to the given peers. */
	public LocalStcLib(UUID appId, int port, String peerList) throws IOException {
		apps = new UUID[] { appId };
		for (String peer : peerList.split(",")) {
			int colon = peer.lastIndexOf(':');
			peers.add(new InetSocketAddress(peer.substring(0, colon).trim(), Integer.parseInt(peer.substring(colon + 1).trim())));
		}
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.setBroadcast(true);
		udp.bind(new InetSocketAddress(port));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(port));
		loopback = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		start(new Runnable() { public void run() { announceLoop(); } });
		start(new Runnable() { public void run() { receiveLoop(); } });
		start(new Runnable() { public void run() { acceptLoop(tcp, false); } });
		start(new Runnable() { public void run() { acceptLoop(loopback, true); } });
	}

	/** Registers an application with the platform (started once per application id). */
	public static void register(StcApplicationId appId, StcConnectionListener listener, IStcLibComplete complete) {
		LocalStcLib lib;
		synchronized (libs) {
			lib = libs.get(appId.appUuid);
			if (lib == null) {
				try {
					lib = new LocalStcLib(appId.appUuid, Integer.getInteger("stc.platform.port", 13100),
							System.getProperty("stc.platform.peers", "255.255.255.255:13100"));
					libs.put(appId.appUuid, lib);
				} catch (IOException e) {
					Log.e(TAG, "cannot start the platform", e);
				}
			}
		}
		if (lib != null)
			lib.setConnectionListener(listener);
		complete.onStcLibComplete(lib);
	}

	public static StcLib find(UUID appId) {
		synchronized (libs) {
			return libs.get(appId);
		}
	}

	/** Stops the application's platform; true when no application is registered any more. */
	public static boolean unregister(UUID appId) {
		synchronized (libs) {
			LocalStcLib lib = libs.remove(appId);
			if (lib != null)
				lib.close();
			return libs.isEmpty();
		}
	}

	/** Stops announcing and listening and drops every open link. */
	public void close() {
		closed = true;
		udp.close();
		closeQuietly(tcp);
		closeQuietly(loopback);
		synchronized (links) {
			for (Socket link : links.values())
				closeQuietly(link);
			links.clear();
		}
	}

	@Override
	public void StcSetAllowedTransports(int transports) {
		this.transports = transports;
	}

	@Override
	public void setCloudTransportEnabled(boolean enabled) {
		this.cloudEnabled = enabled;
	}

	@Override
	public void setUserName(String userName) {
		boolean changed = !userName.equals(this.userName);
		this.userName = userName;
		if (changed)
			localSessionChanged();
	}

	@Override
	public void setSessionName(String sessionName) {
		boolean changed = !sessionName.equals(this.sessionName);
		this.sessionName = sessionName;
		if (changed)
			localSessionChanged();
	}

	@Override
	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	@Override
	public StcSession queryLocalSession() {
		return new StcSession(userName, userName, sessionUuid, null, userUuid, 0x10, "", apps, "localhost", sessionName, null);
	}

	@Override
	public List<StcSession> getSessionListWithoutAvatar() {
		List<StcSession> list = new ArrayList<StcSession>();
		synchronized (remotes) {
			for (Remote remote : remotes.values())
				list.add(remote.session);
		}
		return list;
	}

	@Override
	public void setConnectionListener(StcConnectionListener listener) {
		connectionListener = listener;
	}

	@Override
	public void setStcSessionListListener(StcSessionUpdateListener listener) {
		sessionListener = listener;
	}

	@Override
	public void addLocalSessionListener(StcLocalSessionUpdateListener listener) {
		localListeners.add(listener);
	}

	/** The app was not started by an invitation here, so there is nothing in the bundle to act on. */
	@Override
	public void parseStartMethod(Bundle startParams) {
		Log.d(TAG, "start parameters: " + startParams);
	}

	/** Connects to the session's platform and asks it; the answer comes as an InviteResponseEvent. */
	@Override
	public void inviteSession(final UUID session, final short timeoutSeconds) throws StcException {
		final Remote remote;
		synchronized (remotes) {
			remote = remotes.get(session);
		}
		if (remote == null)
			throw new StcException("unknown session " + session, PacketCodec.ERROR_INVALID_USER);
		final int handle = nextHandle.getAndIncrement();
		start(new Runnable() {
			public void run() {
				InviteResponseEvent.InviteStatus status = InviteResponseEvent.InviteStatus.sqtTimeout;
				Socket link = new Socket();
				try {
					link.connect(new InetSocketAddress(remote.address, remote.port), 5000);
					DataOutputStream out = new DataOutputStream(link.getOutputStream());
					out.writeUTF("INVITE");
					out.writeUTF(sessionUuid.toString());
					out.flush();
					link.setSoTimeout(timeoutSeconds * 1000);
					String answer = new DataInputStream(link.getInputStream()).readUTF();
					link.setSoTimeout(0);
					if ("ACCEPT".equals(answer)) {
						status = InviteResponseEvent.InviteStatus.sqtAccepted;
						synchronized (links) {
							links.put(handle, link);
						}
					} else if ("REJECT".equals(answer)) {
						status = InviteResponseEvent.InviteStatus.sqtRejected;
					}
				} catch (IOException e) {
					Log.d(TAG, "invitation to " + session + " failed: " + e);
				}
				if (status != InviteResponseEvent.InviteStatus.sqtAccepted)
					closeQuietly(link);
				StcConnectionListener listener = connectionListener;
				if (listener != null)
					listener.onInviteResponse(new InviteResponseEvent(LocalStcLib.this, session, handle, status));
			}
		});
	}

	@Override
	public IpcConnection acceptInvitation(UUID session, int connectionHandle) throws StcException {
		answer(connectionHandle, "ACCEPT");
		return openStream(session, connectionHandle);
	}

	@Override
	public IpcConnection getPreparedSocket(UUID session, int connectionHandle) throws StcException {
		return openStream(session, connectionHandle);
	}

	@Override
	public void rejectInvitation(int connectionHandle) throws StcException {
		answer(connectionHandle, "REJECT");
		Socket link;
		synchronized (links) {
			link = links.remove(connectionHandle);
		}
		closeQuietly(link);
	}

	@Override
	public void writeAgentLog(UUID entryId, int category, int severity, String entry, int line, byte[] file) {
		Log.i(TAG, "agent log " + entryId + " [" + category + "/" + severity + "] " + entry);
	}

	private void answer(int connectionHandle, String answer) throws StcException {
		Socket link;
		synchronized (links) {
			link = links.get(connectionHandle);
		}
		if (link == null)
			throw new StcException("no invitation with handle " + connectionHandle, PacketCodec.ERROR_INVALID_HANDLE);
		try {
			DataOutputStream out = new DataOutputStream(link.getOutputStream());
			out.writeUTF(answer);
			out.flush();
		} catch (IOException e) {
			throw new StcException("cannot answer the invitation", e, PacketCodec.ERROR_INVALID_HANDLE);
		}
	}

	/** The data channel the tree's way: a DataStream over a LoopbackSocket to this platform. */
	private IpcConnection openStream(UUID session, int connectionHandle) throws StcException {
		return new IpcConnection(new DataStream(connectionHandle, session, new LoopbackSocket(loopback.getLocalPort())));
	}

	private void localSessionChanged() {
		announce();
		for (StcLocalSessionUpdateListener listener : localListeners)
			listener.localSessionUpdated();
	}

	private void announce() {
		try {
			JSONObject json = new JSONObject();
			json.put("session", sessionUuid.toString());
			json.put("user", userName);
			json.put("userId", userUuid.toString());
			json.put("name", sessionName);
			json.put("app", apps[0].toString());
			json.put("port", tcp.getLocalPort());
			byte[] data = json.toString().getBytes("UTF-8");
			for (InetSocketAddress peer : peers)
				udp.send(new DatagramPacket(data, data.length, peer));
		} catch (Exception e) {
			if (!closed)
				Log.d(TAG, "announce failed: " + e);
		}
	}

	private void announceLoop() {
		while (!closed) {
			announce();
			boolean expired = false;
			synchronized (remotes) {
				for (Iterator<Remote> it = remotes.values().iterator(); it.hasNext();) {
					if (System.currentTimeMillis() - it.next().seen > EXPIRY_MILLIS) {
						it.remove();
						expired = true;
					}
				}
			}
			if (expired)
				sessionsChanged();
			try {
				Thread.sleep(ANNOUNCE_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void receiveLoop() {
		byte[] buffer = new byte[2048];
		while (!closed) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				JSONObject json = new JSONObject(new String(buffer, 0, packet.getLength(), "UTF-8"));
				UUID session = UUID.fromString(json.getString("session"));
				if (session.equals(sessionUuid))
					continue;
				Remote remote = new Remote();
				remote.session = new StcSession(json.getString("user"), json.getString("user"), session, null,
						UUID.fromString(json.getString("userId")), 0x10, "",
						new UUID[] { UUID.fromString(json.getString("app")) }, packet.getAddress().getHostAddress(),
						json.getString("name"), null);
				remote.address = packet.getAddress();
				remote.port = json.getInt("port");
				remote.seen = System.currentTimeMillis();
				Remote old;
				synchronized (remotes) {
					old = remotes.put(session, remote);
				}
				if (old == null || !old.session.getUserName().equals(remote.session.getUserName())
						|| !old.session.getSessionName().equals(remote.session.getSessionName()))
					sessionsChanged();
			} catch (Exception e) {
				if (!closed)
					Log.d(TAG, "bad announcement: " + e);
			}
		}
	}

	private void sessionsChanged() {
		StcSessionUpdateListener listener = sessionListener;
		if (listener != null)
			listener.sessionUpdated();
	}

	private void acceptLoop(ServerSocket server, final boolean local) {
		while (!closed) {
			try {
				final Socket socket = server.accept();
				start(new Runnable() {
					public void run() {
						try {
							if (local)
								serveStream(socket);
							else
								serveInvitation(socket);
						} catch (IOException e) {
							Log.d(TAG, "connection failed: " + e);
							closeQuietly(socket);
						}
					}
				});
			} catch (IOException e) {
				if (!closed)
					Log.d(TAG, "accept failed: " + e);
			}
		}
	}

	/** A peer platform invites this side: the link is kept under a new handle until answered. */
	private void serveInvitation(Socket link) throws IOException {
		DataInputStream in = new DataInputStream(link.getInputStream());
		if (!"INVITE".equals(in.readUTF())) {
			closeQuietly(link);
			return;
		}
		UUID from = UUID.fromString(in.readUTF());
		int handle = nextHandle.getAndIncrement();
		synchronized (links) {
			links.put(handle, link);
		}
		StcConnectionListener listener = connectionListener;
		if (listener != null)
			listener.onInviteRequest(new InviteRequestEvent(this, from, handle));
	}

	/**
	 * Answers a DataStream's handshake (its handle in, status and stream id out), then relays its
	 * bytes to and from the peer link of that handle.
	 */
	private void serveStream(Socket stream) throws IOException {
		byte[] handleBytes = new byte[4];
		new DataInputStream(stream.getInputStream()).readFully(handleBytes);
		int handle = PacketCodec.readInt(handleBytes);
		Socket link;
		synchronized (links) {
			link = links.remove(handle);
		}
		OutputStream out = stream.getOutputStream();
		if (link == null) {
			out.write(PacketCodec.intToBytes(PacketCodec.ERROR_INVALID_HANDLE));
			out.write(PacketCodec.intToBytes(0));
			closeQuietly(stream);
			return;
		}
		out.write(PacketCodec.intToBytes(PacketCodec.ERROR_NO_ERROR));
		out.write(PacketCodec.intToBytes(handle));
		out.flush();
		AtomicInteger open = new AtomicInteger(2);
		relay(stream, link, open);
		relay(link, stream, open);
	}

	/** Copies until the end of input, then half-closes the other side; both closed at the end. */
	private void relay(final Socket from, final Socket to, final AtomicInteger open) {
		start(new Runnable() {
			public void run() {
				byte[] buffer = new byte[64 * 1024];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						out.flush();
					}
					to.shutdownOutput();
				} catch (IOException e) {
					closeQuietly(from);
					closeQuietly(to);
				}
				if (open.decrementAndGet() == 0) {
					closeQuietly(from);
					closeQuietly(to);
				}
			}
		});
	}

	private static void start(Runnable runnable) {
		Thread thread = new Thread(runnable, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}
}
