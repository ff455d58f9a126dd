/*
 * Implements StcLib by forwarding nearly every call to one IpcManager, which the constructor
 * builds from a SocketFactory and the application UUID. It caches platform availability and error
 * flags read from the manager's platform data. It registers itself as the manager's platform
 * listener, refreshes those flags on platformChanged, and passes the event on to its own listeners
 * only when a flag actually flipped. Discovery node calls turn a UUID and name into a hashed key
 * and a summed flag value. Several calls run only when the factory schedule reports the in-process
 * platform and otherwise return -1, false or null.
 */
package com.intel.stc.ipc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.CloudEventListener;
import com.intel.stc.interfaces.GenericIStcActivity;
import com.intel.stc.interfaces.PlatformListener;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcDiscoveryNodeUpdateEventListener;
import com.intel.stc.interfaces.StcIncomingOOBSignalListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.interfaces.StcUserUpdateListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.lib.StcLib.CurPlatformType;
import com.intel.stc.lib.StcLib.NodeFlags;
import com.intel.stc.lib.StcParsedBundle;
import com.intel.stc.slib.StcLibFactory;
import com.intel.stc.utility.IpcConnection;
import com.intel.stc.utility.ServiceEntry;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcLog;
import com.intel.stc.utility.StcSession;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public final class StcIpcLib implements PlatformListener, StcLib {

	/**
	 * Application identity. Its appName is sent for capability checks, and in the constructor its
	 * debug flag decides whether a service and session are registered at once.
	 */
	final StcApplicationId appId;
	/**
	 * The manager every forwarding call goes through. It is assigned only in the constructor.
	 */
	protected IpcManager connection;
	private Intent launchIntent = null;
	/**
	 * Listeners notified by platformChanged. They are kept here rather than in the manager, and
	 * duplicates are allowed.
	 */
	private ArrayList<PlatformListener> platformListenerList = new ArrayList<>();
	/**
	 * Cached results of the last successful refreshPlatformState. Both start false, and both keep
	 * their old values if the query throws.
	 */
	private boolean platformAvailable = false;
	private boolean platformError = false;
	/**
	 * Sticky cache for isUnboxed: once it is true the manager is never asked again, while false is
	 * re-queried on every call.
	 */
	private boolean unboxed = false;

	/**
	 * @param id
	 *            Applications' Id data
	 * @param serviceName
	 *            Name handed to the socket factory
	 * @param connectionListener
	 *            Listener to update of application of platform status
	 */
	public StcIpcLib(StcApplicationId id, String serviceName, StcConnectionListener connectionListener) throws StcException {
		this.appId = id;
		SocketFactory factory = new SocketFactory(serviceName);
		connection = new IpcManager(this, id.appUuid, factory);
		connection.setConnectionListener(connectionListener);
		// Platform state is read before this object registers as a platform listener, so the
		// cached flags are valid before the first change event can arrive.
		refreshPlatformState();
		connection.addPlatformListener(this);
		if(id.debug) {
			// In debug mode the service, when present, is registered before the session is
			// created.
			if(id.hasServiceInfo()) connection.registerService(id.getServiceInfo());
			connection.createSession(id.appName, id.vendor, id.debug);
		}
		
	}

	/**
	 * Adds the numeric values of all flags in the set into one register, and an empty set gives 0.
	 * Since an EnumSet holds each constant once, the sum equals a bitwise OR whenever each value
	 * is a distinct bit.
	 */
	private static int sumFlags(EnumSet<NodeFlags> flags) {
		int flagReg = 0;
		for(NodeFlags flag : flags) {
			flagReg += flag.getValue();
		}
		return flagReg;
	}

	/**
	 * Wraps the uppercase UUID string in braces, so 123e4567-e89b-12d3-a456-426614174000 becomes
	 * {123E4567-E89B-12D3-A456-426614174000}.
	 */
	private static String formatUuid(UUID id) {
		return "{" + id.toString().toUpperCase() + "}";
	}

	/**
	 * Refreshes the platform availability and error flags from the connection.
	 */
	private void refreshPlatformState() {
		// Byte 0 of the platform data marks availability and byte 1 marks an error, and any
		// positive value counts as set. On StcException the failure is only logged, and both
		// cached flags stay unchanged.
		try {
			byte[] status = connection.getPlatformData();
			platformAvailable = status[0] > 0;
			platformError = status[1] > 0;
		} catch (StcException e) {
			StcLog.logException("STCSDK","STCSDK", "failed queryPlatformState", e);
		}
	}

	/**
	 * The key is "CCFv1-" followed by the unwrapped Base64 form of the SHA-256 digest of "CCF" +
	 * uppercase uuid + "-" + uppercase name. For uuid {AB} and name room, the hashed text is
	 * CCF{AB}-ROOM, so the key does not depend on the letter case of either input. A null argument
	 * throws with code -18.
	 */
	private static String buildNodeKey(String uuid, String name) throws StcException {
		if (uuid == null || name == null)
			throw new StcException("Node name data or StcApplicationId is null or invalid.", -18);
		String keyTemplate = "CCF";
		keyTemplate += uuid.toUpperCase();
		keyTemplate += "-";
		keyTemplate += name.toUpperCase();
		MessageDigest hasher = null;
		String key = "";

		try {
			hasher = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		hasher.reset();
		try {
			// The digest input is the UTF-8 encoding of the assembled template.
			key = "CCFv1-" + Base64.encodeToString(hasher.digest(keyTemplate.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}

	@Override
	public final boolean IsPlatformAvailable() {
		return platformAvailable;
	}

	@Override
	public final boolean PlatformHasError() {
		return platformError;
	}

	@Override
	public final int SendSignalData(UUID signal, String string) throws StcException {
		// The signal UUID is sent in its standard lowercase string form, not in the braced
		// uppercase form used for node keys.
		return connection.sendText(signal.toString(), string);
	}

	@Override
	public final int StcGetAllowedTransports() throws StcException {
		return connection.getServiceStatus();
	}

	@Override
	public final void StcSetAllowedTransports(int flags) throws StcException {
		connection.setMode(flags);
	}

	@Override
	public final IpcConnection acceptInvitation(UUID inviterID, int invitationID) throws StcException {
		// Mind the argument order: attachSocket takes the invitation id first, whereas
		// getPreparedSocket passes the peer UUID first to getSocket.
		return new IpcConnection(connection.attachSocket(invitationID, inviterID));
	}

	@Override
	public final void addCloudEventListener(CloudEventListener listener) {
		connection.addCloudEventListener(listener);
	}

	@Override
	public final void addLocalSessionListener(StcLocalSessionUpdateListener listener) {
		connection.addLocalSessionListener(listener);
	}

	@Override
	public final void addPlatformListener(PlatformListener listener) {
		// No duplicate check is made, so a listener added twice is notified twice for each change.
		this.platformListenerList.add(listener);
	}

	@Override
	public final void addStcDiscoveryNodeUpdateEventListener(StcDiscoveryNodeUpdateEventListener listener) {
		connection.addStcDiscoveryNodeUpdateEventListener(listener);

	}

	@Override
	public final void addStcUserListListener(StcUserUpdateListener listener) {
		connection.addUserUpdateListener(listener);
	}

	@Override
	public final int checkCloudAuthorization() throws StcException {
		// Cloud authorization is checked against the app name held in appId.
		return connection.queryCapability(appId.appName);
	}

	@Override
	public final int createDiscoveryNode(UUID instanceID, String nodeName, EnumSet<NodeFlags> flags) throws StcException {
		StcLog.logDebug("STCSDK","createDiscoveryNode", "Creating DN " + nodeName);
		// The braced uppercase UUID is both hashed into the key and sent alongside it, and the
		// flags travel as one summed integer. The join and leave calls build the key the same way.
		String stringuuid = formatUuid(instanceID);
		String key = buildNodeKey(stringuuid, nodeName);
		int flagReg;
		flagReg = sumFlags(flags);
		return connection.registerApplication(key, stringuuid, nodeName, flagReg);
	}

	@Override
	public final void disconnectFromPlatform() {
		// Disconnects first and then stops receiving platform events from the manager. The local
		// listener list is left untouched.
		connection.disconnect();
		connection.removePlatformListener(this);
	}

	@Override
	public final CurPlatformType getCurPlatformType() {
		// An out-of-process start and an in-process start map to their matching types, and any
		// other schedule code leaves UNINITIALIZED. Every IN_PROC gate in this class rests on this
		// mapping.
		CurPlatformType type = CurPlatformType.UNINITIALIZED;
		switch (StcLibFactory.getScheduleCode()) {
		case outOfProcStarted:
			type = CurPlatformType.OUT_OF_PROC;
			break;
		case inProcStarted:
			type = CurPlatformType.IN_PROC;
			break;
		default:
			break;
		}
		return type;
	}

	@Override
	public final IpcConnection getPreparedSocket(UUID inviteeID, int invitationID) throws StcException {
		return new IpcConnection(connection.getSocket(inviteeID, invitationID));
	}

	@Override
	public final List<StcSession> getSessionListWithAvatar() throws StcException {
		List<StcSession> userList;
		byte[] temp;
		// Starts from the locked-only session list and then fetches each session's avatar bytes by
		// legacy name. A failed read stores null for that session and moves on, so one bad avatar
		// does not fail the whole list.
		userList = getSessionListWithoutAvatar();
		if (userList == null) {
			throw new StcException("Userlist is null", 0);
		}
		for (int i = 0; i < userList.size(); i++) {
			try {
				temp = connection.readSessionBytes(userList.get(i).getLegacyName(), false);
				userList.get(i).setAvatar2(temp);
			} catch (StcException e) {
				userList.get(i).setAvatar2(null);
			}
		}
		return userList;
	}

	@Override
	public final List<StcSession> getSessionListWithoutAvatar() throws StcException {
		List<StcSession> sessions = connection.listSessions();
		// Walks backwards so that removing index i never shifts entries still to be checked. Only
		// sessions reporting isLocked survive, so [locked, open, locked] becomes [locked, locked].
		for(int i = sessions.size() - 1; i >= 0; i--) {
			if(!sessions.get(i).isLocked()) {
				sessions.remove(i);
			}
		}
		return sessions;
	}

	@Override
	public final int inviteSession(UUID inviteeID, short socketCount) throws StcException {
		// Without an init buffer, this overload and inviteUser issue the same openSocket call.
		return connection.openSocket(inviteeID, socketCount);
	}

	@Override
	public final int inviteSession(UUID inviteeID, byte[] initBuffer, short socketCount) throws StcException {
		return connection.openSocketWithData(inviteeID, initBuffer, socketCount);
	}

	@Override
	public final int inviteUser(UUID inviteeID, short socketCount) throws StcException {
		return connection.openSocket(inviteeID, socketCount);
	}

	@Override
	public final boolean isUnboxed() throws StcException {
		if(!unboxed)
			unboxed = connection.isUnboxed();
		return unboxed;
	}

	@Override
	public final int joinDiscoveryNode(UUID nodeUuid, String nodeName, EnumSet<NodeFlags> flags) throws StcException {
		StcLog.logDebug("STCSDK", "joinDiscoveryNode", "Joining DN " + nodeName);
		String stringuuid = formatUuid(nodeUuid);
		String key = buildNodeKey(stringuuid, nodeName);
		int flagReg = 0;
		flagReg = sumFlags(flags);

		// Joining registers as a device, whereas createDiscoveryNode registers as an application;
		// the other arguments are built identically.
		return connection.registerDevice(key, stringuuid, nodeName, flagReg);
	}

	@Override
	public final int leaveDiscoveryNode(UUID nodeUuid, String nodeName, EnumSet<NodeFlags> flags) throws StcException {
		StcLog.logDebug("STCSDK","leaveDiscoveryNode", "Leaving DN " + nodeName);
		String stringuuid = formatUuid(nodeUuid);
		String key = buildNodeKey(stringuuid, nodeName);
		int flagReg = sumFlags(flags);
		// Leaving sends only the flag sum and the key, without the UUID string or the name.
		return connection.sendRequest(flagReg, key);
	}

	@Override
	public final StcParsedBundle parseStartMethod(Bundle bundle) {
		StcParsedBundle payload;
		try {
			// A null bundle, mode 0 or an unknown mode yields a default bundle. Mode 1 carries the
			// inviter UUID plus the connection handle, and mode 2 carries only the inviter UUID. A
			// bundle without a mode key reads as 0. A missing or malformed inviterID throws inside
			// the try, which also falls back to the default bundle.
			if (bundle == null) {
				payload = new StcParsedBundle();
			} else {
				// mode: 0 = normal, 1 = client, 2 = server
				switch (bundle.getInt("mode")) {
				case 0:
					StcLog.logVerboseThread("STCSDK","STCSDK", "starting NORMAL");
					payload = new StcParsedBundle();
					break;
				case 1:
					StcLog.logVerboseThread("STCSDK","STCSDK", "starting CLIENT");
					UUID clientUUID = UUID.fromString(bundle.getString("inviterID"));
					int socketID = bundle.getInt("connectionHandle");
					payload = new StcParsedBundle(clientUUID, socketID);
					break;
				case 2:
					StcLog.logVerboseThread("STCSDK","STCSDK", "starting SERVER");
					UUID serverUUID = UUID.fromString(bundle.getString("inviterID"));
					payload = new StcParsedBundle(serverUUID);
					break;
				default:
					StcLog.logVerboseThread("STCSDK","STCSDK", "defaulting, starting NORMAL");
					payload = new StcParsedBundle();
					break;
				}
			}
		} catch (Exception e) {
			payload = new StcParsedBundle();
		}
		return payload;
	}

	@Override
	public final void parseStartMethod(Context context, Bundle bundle, GenericIStcActivity delegate) {
		// Returns at once for a null delegate or bundle. Otherwise it reads the same keys as the
		// other overload and logs the chosen mode, and any parse error is logged as a normal
		// start.
		if(delegate == null || bundle == null) return;
		try {
			// mode: 0 = normal, 1 = client, 2 = server
			switch (bundle.getInt("mode")) {
			case 0:
				StcLog.logVerboseThread("STCSDK","STCSDK", "starting NORMAL");

				break;
			case 1:
				StcLog.logVerboseThread("STCSDK","STCSDK", "starting CLIENT");
				UUID.fromString(bundle.getString("inviterID"));
				bundle.getInt("connectionHandle");
				break;
			case 2:
				StcLog.logVerboseThread("STCSDK","STCSDK", "starting SERVER");
				UUID.fromString(bundle.getString("inviterID"));
				break;
			default:
				StcLog.logVerboseThread("STCSDK","STCSDK", "defaulting, starting NORMAL");
				break;
			}
		} catch (Exception e) {
			StcLog.logVerboseThread("STCSDK", "STCSDK","error in parseStartMethod, starting NORMAL");
		}

	}

	@Override
	public final void platformChanged() {
		boolean oldAvailable = platformAvailable;
		boolean oldError = platformError;
		refreshPlatformState();
		// Listeners hear about a change only when availability or error actually flipped. An event
		// that leaves both flags equal is absorbed here, and so is a failed refresh, which keeps
		// the flags.
		if (oldAvailable == platformAvailable && oldError == platformError) return;
		for (PlatformListener l : platformListenerList) {
			l.platformChanged();
		}
	}

	@Override
	public final int queryCloudTransportEnabled() throws StcException {
		int n = -1;
		// Outside the in-process platform this returns -1 without contacting the manager.
		if (getCurPlatformType() != CurPlatformType.IN_PROC) return n;
		n = connection.getSocketCount();
		return n;
	}

	@Override
	public final int queryDiscoveryNodeServiceStatus() throws StcException {
		return connection.queryDiscoveryNodeServiceStatus();
	}

	@Override
	public final StcSession queryLocalSession() throws StcException {
		return connection.queryLocalSession();
	}

	@Override
	public final String queryPlatformVersion() throws StcException {
		String s = null;
		s = connection.queryPlatformVersion();
		return s;
	}

	@Override
	public final ServiceEntry queryRegisteredUser(UUID userId) throws StcException {

		// Null is returned both off the in-process platform and for a null id, so a null result
		// alone does not mean the user is unknown.
		if (getCurPlatformType() != CurPlatformType.IN_PROC) return null;
		if (userId == null) return null;
		return connection.getUserInfo(userId);
	}

	@Override
	public final List<ServiceEntry> queryRegisteredUsers() throws StcException {

		// Off the in-process platform this returns null rather than an empty list.
		if (getCurPlatformType() != CurPlatformType.IN_PROC) return null;
		List<ServiceEntry> serviceList = connection.listUsers();
		return serviceList;
	}

	@Override
	public final String querySDKVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final StcSession querySession(UUID sessionUuid) throws StcException {
		return connection.loadSessionData(sessionUuid, false);
	}

	@Override
	public final void rejectInvitation(int connectionHandle) throws StcException {
		// Rejection only unbinds the connection handle that the invitation supplied.
		connection.unbindSocket(connectionHandle);
	}

	@Override
	public final void removeCloudEventListener(CloudEventListener listener) {
		connection.removeCloudEventListener(listener);
	}

	@Override
	public final void removeConnectionListener(StcConnectionListener listener) {
		connection.removeConnectionListener(listener);
	}

	@Override
	public final void removeIncomingOOBSignalListener(StcIncomingOOBSignalListener listener) {
		connection.removeIncomingOOBSignalListener(listener);
	}

	@Override
	public final void removeLocalSessionListener(StcLocalSessionUpdateListener listener) {
		connection.removeLocalSessionListener(listener);
	}

	@Override
	public final void removePlatformListener(PlatformListener listener) {
		// Entries are matched by identity rather than equals, so a listener added twice needs two
		// calls before it is fully removed.
		for (int i = platformListenerList.size() - 1; i >= 0; i--) {
			if (platformListenerList.get(i) == listener) {
				platformListenerList.remove(i);
				return; // only the last matching entry is removed
			}
		}
	}

	@Override
	public final void removeStcDiscoveryNodeUpdateEventListener(StcDiscoveryNodeUpdateEventListener listener) {
		connection.removeStcDiscoveryNodeUpdateEventListener(listener);
	}

	@Override
	public final void removeStcSessionListListener(StcSessionUpdateListener listener) {
		connection.removeStcSessionListListener(listener);
	}

	@Override
	public final void removeStcUserListListener(StcUserUpdateListener staleListener) {
		connection.removeUserUpdateListener(staleListener);
	}

	@Override
	public final boolean setAvatar(Bitmap bitmap) {
		boolean result = false;
		// Encodes the bitmap as PNG, where the quality argument has no effect because PNG is
		// lossless, and sends the bytes. It returns true only when compression succeeded and
		// sendData did not throw. Off the in-process platform, for a null bitmap, or on any
		// exception or out-of-memory error, it returns false.
		if (getCurPlatformType() != CurPlatformType.IN_PROC) return result;
		try {
			if (bitmap == null) return result;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
				connection.sendData(stream.toByteArray());
				result = true;
			}

		} catch (OutOfMemoryError oom) {

		} catch (Exception e) {

		}

		return result;
	}

	@Override
	public final int setCloudTransportEnabled(boolean enabled) throws StcException {
		int n = -1;
		// Returns -1 off the in-process platform; otherwise it returns whatever initialize
		// reports.
		if (getCurPlatformType() != CurPlatformType.IN_PROC) return n;
		n = connection.initialize(enabled);
		return n;
	}

	@Override
	public final void setConnectionListener(StcConnectionListener listener) {
		connection.setConnectionListener(listener);
	}

	@Override
	public final int setHttpProxy() {
		// Writes an agent log entry before throwing, so every call leaves a record.
		StcLog.writeAgentLog(this, "", 2, 7, "setHttpProxy method is not implemented.", 0, null);
		throw new UnsupportedOperationException();
	}

	@Override
	public final void setIncomingOOBSignalListener(StcIncomingOOBSignalListener oobListener){
		connection.setIncomingOOBSignalListener(oobListener);
	}

	@Override
	public final int setSessionName(String name) throws StcException {
		int n = -1;
		// A null name is refused with -1, just like a call on the wrong platform type.
		if (getCurPlatformType() != CurPlatformType.IN_PROC || name==null) return n;
		n = connection.checkSession(name);
		return n;
	}
	
	@Override
	public final void setStcSessionListListener(StcSessionUpdateListener sessionUpdateListener){
		connection.setStcSessionListListener(sessionUpdateListener);
	}

	@Override
	public final boolean setUserName(String userName) throws StcException {
		boolean b = false;
		// True is returned as soon as bindSession returns; a failure surfaces as an StcException
		// rather than as false.
		if (getCurPlatformType() != CurPlatformType.IN_PROC || userName == null) return b;
		connection.bindSession(userName);
		b = true;
		return b;
	}

	@Override
	public final boolean startAgent(UUID instanceId, String agentName, int type, String inputModel, int inputSkinId, int sessionContext, boolean showUi)
			throws StcException {
		boolean b = false;
		// Agent ids reach the manager as lowercase UUID strings. The method returns true whenever
		// startSession does not throw.
		String id = instanceId.toString().toLowerCase();
		connection.startSession(id, agentName, type, inputModel, inputSkinId, sessionContext, showUi);
		b = true;
		return b;
	}

	@Override
	public final boolean stopAgent(UUID instanceId) throws StcException {
		boolean b = false;
		// Uses the same lowercase id form as startAgent, so stopping matches the id used when
		// starting.
		String id = instanceId.toString().toLowerCase();
		connection.stopSession(id);
		b = true;
		return b;
	}

	@Override
	public final boolean writeAgentLog(UUID instanceId, int logType, int entryId, String message, int data_type, byte[] data) throws StcException {
		boolean b = false;
		String id = "";
		// A null instanceId becomes an empty id, so entries without an instance are still sent to
		// the manager.
		if(instanceId != null) id = instanceId.toString().toLowerCase();
		connection.sendLog(id, logType, entryId, message, "", data_type, data);
		b = true;
		return b;
	}

}
