/*
 * Fronts a platform service over three kinds of sockets made by one SocketFactory: a
 * ControlSession that carries requests and replies, an EventSocket that fans service events out to
 * registered listener lists, and one DataStream per open connection kept in the sockets list. Most
 * public calls forward straight to the control session, while the listener add and remove methods
 * edit the EventSocket's lists in place under each list's own lock. Data streams are added by
 * openSocket, openSocketWithData and attachSocket, looked up by session GUID plus connection
 * handle, flagged by dataStreamResponse and handed out by getSocket. startSession and stopSession
 * also start and stop a background LogcatReader that feeds this process's SDK log output back
 * through the control session, and disconnect tears all of it down.
 */
package com.intel.stc.ipc;

import android.os.Environment;
import android.util.Log;

import com.intel.stc.events.StcException;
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
import com.intel.stc.utility.ServiceEntry;
import com.intel.stc.utility.StcApplicationId;
import com.intel.stc.utility.StcLog;
import com.intel.stc.utility.StcSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Acts as both the DataStreamCallBack and a StreamListener of its own EventSocket, so close
 * notices and suspend events for data streams arrive here and are routed to entries of sockets.
 */
public final class IpcManager implements DataStreamCallBack, StreamListener {
    /**
     * Non-null only while a session started by startSession is running; setLogcatEnabled creates
     * and drops it.
     */
    LogcatReader logcatReader;
    /**
     * Set by startSession before the logcat reader starts, and copied into that reader as the
     * package tag for every forwarded log line.
     */
    String packageName;
    private SocketFactory socketFactory = null;
    /**
     * A synchronized list, so single add calls need no extra lock, but every iteration in this
     * class holds the list's monitor so a concurrent open or a disconnect cannot modify it
     * mid-loop.
     */
    private List<DataStream> sockets;
    private ControlSession control;
    private EventSocket events;

    public IpcManager(StcLib lib, UUID apiKey, SocketFactory sockFact) throws StcException {
        this.socketFactory = sockFact;
        this.sockets = Collections.synchronizedList(new ArrayList<DataStream>(1));
        // Control and event traffic use two separate sockets from the same factory; if either
        // construction throws StcException the manager is never created.
        this.control = new ControlSession(lib, apiKey, this.socketFactory.createControlSocket());
        this.events = EventSocket.create(lib, apiKey, this, this.socketFactory.createEventSocket());
        // Registering itself is what lets onStreamSuspended receive stream events; disconnect
        // removes this registration again.
        this.events.addStreamListener(this);
    }

    /**
     * Routes a suspend event to the first data stream whose reply status equals the event's; an
     * event with no match is only logged, never queued for a stream opened later.
     */
    @Override
    public void onStreamSuspended(StreamEvent e) {
        boolean handled = false;
        synchronized (this.sockets) {
            for (DataStream socket : this.sockets) {
                if (e.getReplyStatus() == socket.getReplyStatus()) {
                    socket.onStreamSuspended(e);
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("unhandled stream suspended event for %d", new Object[]{Integer.valueOf(e.getReplyStatus())}));
        }
    }

    public int initialize(boolean bindToLoopback) throws StcException {
        return this.control.initialize(bindToLoopback);
    }

    public void setMode(int mode) throws StcException {
        this.control.setMode(mode);
    }

    public int getSocketCount() throws StcException {
        return this.control.getSocketCount();
    }

    public int getServiceStatus() throws StcException {
        return this.control.getServiceStatus();
    }

    public byte[] getPlatformData() throws StcException {
        return this.control.getPlatformData();
    }

    public boolean isUnboxed() throws StcException {
        return this.control.isUnboxed();
    }

    /**
     * Listeners are compared by identity, so adding the same object twice keeps one entry while
     * two distinct objects are both kept. A null listener throws NullPointerException at the log
     * call before the list is touched; every add and remove pair below follows this same pattern
     * on its own list.
     */
    public void addPlatformListener(PlatformListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("setPlatformListener %s", listener.getClass().toString()));
        synchronized (this.events.platformListenerList) {
            for (PlatformListener existing : this.events.platformListenerList) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.platformListenerList.add(listener);
        }
    }

    /**
     * Scans from the end and removes only the last identical entry; because adds skip duplicates
     * there is at most one, and a listener that was never added is ignored.
     */
    public void removePlatformListener(PlatformListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("removePlatformListener %s", listener.getClass().toString()));
        synchronized (this.events.platformListenerList) {
            for (int i = this.events.platformListenerList.size() - 1; i >= 0; i--) {
                if (this.events.platformListenerList.get(i) == listener) {
                    this.events.platformListenerList.remove(i);
                    break;
                }
            }
        }
    }

    public int sendRequest(int requestCode, String request) throws StcException {
        return this.control.sendRequest(requestCode, request);
    }

    public int createSession(String password, String name, boolean useGuestAccount) throws StcException {
        return this.control.createSession(password, name, useGuestAccount);
    }

    /**
     * Returns a session only when the query yields exactly one match; zero, several or a null list
     * give null. The avatar read is best effort: any exception is swallowed and the session is
     * still returned, just without avatar bytes.
     */
    public StcSession loadSessionData(UUID guid, boolean asGuest) throws StcException {
        List<StcSession> sList = this.control.querySessions(guid);
        if (sList != null && sList.size() == 1) {
            try {
                byte[] inAvatar = this.control.readSessionBytes(sList.get(0).getLegacyName(), asGuest);
                if (inAvatar != null) {
                    sList.get(0).setAvatar2(inAvatar);
                }
            } catch (Exception e) {
            }
            return sList.get(0);
        }
        return null;
    }

    /**
     * Order matters: both service sockets close first, then this manager unregisters from stream
     * events, then data streams are closed and the list emptied, so later findSocket lookups
     * return null and getSocket throws.
     */
    public void disconnect() {
        this.control.disconnect();
        this.events.disconnect();
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("removeStreamListener %s", getClass().toString()));
        synchronized (this.events.streamListeners) {
            for (int i = this.events.streamListeners.size() - 1; i >= 0; i--) {
                if (this.events.streamListeners.get(i) == this) {
                    this.events.streamListeners.remove(i);
                    break;
                }
            }
        }
        synchronized (this.sockets) {
            for (DataStream socket : this.sockets) {
                // Null entries and streams that are no longer connected are skipped for closing,
                // but every entry is cleared from the list below.
                if (!(socket == null || !socket.connected)) {
                    socket.close();
                }
            }
            this.sockets.clear();
        }
    }

    /**
     * Despite the set name this adds to a list; repeated calls with different listeners accumulate
     * rather than replace.
     */
    public void setConnectionListener(StcConnectionListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("setConnectionListener %s", listener.getClass().toString()));
        synchronized (this.events.connectionListeners) {
            for (StcConnectionListener existing : this.events.connectionListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(StcConnectionListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("removeConnectionListener %s", listener.getClass().toString()));
        synchronized (this.events.connectionListeners) {
            for (int i = this.events.connectionListeners.size() - 1; i >= 0; i--) {
                if (this.events.connectionListeners.get(i) == listener) {
                    this.events.connectionListeners.remove(i);
                    break;
                }
            }
        }
    }

    public List<StcSession> listSessions() throws StcException {
        return this.control.querySessions(new UUID(0L, 0L));
    }

    public ServiceEntry getUserInfo(UUID sessionId) throws StcException {
        return this.control.getUserInfo(sessionId);
    }

    /**
     * Does nothing when there is no local session or it has no user name, so the log reader only
     * starts after a session start was actually sent. packageName is stored first because
     * setLogcatEnabled copies it into the reader.
     */
    public void startSession(String packageName, String sessionName, int pid, String cachePath, int cacheMb, int diskLevel, boolean clearOnExit) throws StcException {
        this.packageName = packageName;
        StcSession session = queryLocalSession();
        if (session != null && session.getUserName() != null) {
            String logPath = cachePath;
            // A cachePath with no slash is taken as a file name in the public Downloads directory,
            // for example "sdk.log" becomes the Downloads path plus "/sdk.log"; a path containing
            // a slash is passed on unchanged.
            if (!logPath.contains("/")) {
                logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + logPath;
            }
            this.control.startSession(session.getUserName(), packageName, sessionName, pid, logPath, cacheMb, diskLevel, clearOnExit);
            setLogcatEnabled(true);
        }
    }

    /**
     * The log reader is told to stop before the service stops the session, so forwarding ends
     * first.
     */
    public void stopSession(String sessionName) throws StcException {
        setLogcatEnabled(false);
        this.control.stopSession(sessionName);
    }

    public int checkSession(String session) throws StcException {
        return this.control.checkSession(session);
    }

    public void unbindSocket(int uniqueId) throws StcException {
        this.control.unbindSocket(uniqueId);
    }

    public void bindSession(String sessionName) throws StcException {
        this.control.bindSession(sessionName);
    }

    public List<ServiceEntry> listUsers() throws StcException {
        return this.control.listUsers();
    }

    public int registerService(StcApplicationId.ServiceInfo serviceInfo) throws StcException {
        return this.control.registerService(serviceInfo);
    }

    public int registerApplication(String appName, String password, String product, int mode) throws StcException {
        return this.control.registerApplication(appName, password, product, mode);
    }

    public int registerDevice(String deviceName, String deviceId, String product, int mode) throws StcException {
        return this.control.registerDevice(deviceName, deviceId, product, mode);
    }

    public void addCloudEventListener(CloudEventListener listener) {
        Log.v("STCSDK", String.format("CloudEventListener %s", listener.getClass().toString()));
        synchronized (this.events.cloudEventListeners) {
            for (CloudEventListener existing : this.events.cloudEventListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.cloudEventListeners.add(listener);
        }
    }

    public void removeCloudEventListener(CloudEventListener listener) {
        Log.d("STCSDK", "StcEventSocket.removeCloudEventListener()");
        synchronized (this.events.cloudEventListeners) {
            for (int i = this.events.cloudEventListeners.size() - 1; i >= 0; i--) {
                if (this.events.cloudEventListeners.get(i) == listener) {
                    this.events.cloudEventListeners.remove(i);
                    break;
                }
            }
        }
    }

    public void addStcDiscoveryNodeUpdateEventListener(StcDiscoveryNodeUpdateEventListener listener) {
        Log.v("STCSDK", String.format("addDiscoveryNodeUpdateEventListener %s", listener.getClass().toString()));
        synchronized (this.events.discoveryNodeListeners) {
            for (StcDiscoveryNodeUpdateEventListener existing : this.events.discoveryNodeListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.discoveryNodeListeners.add(listener);
        }
    }

    public void removeStcDiscoveryNodeUpdateEventListener(StcDiscoveryNodeUpdateEventListener listener) {
        Log.d("STCSDK", "StcEventSocket.removeStcDiscoveryNodeUpdateEventListener()");
        synchronized (this.events.discoveryNodeListeners) {
            for (int i = this.events.discoveryNodeListeners.size() - 1; i >= 0; i--) {
                if (this.events.discoveryNodeListeners.get(i) == listener) {
                    this.events.discoveryNodeListeners.remove(i);
                    break;
                }
            }
        }
    }

    public void addLocalSessionListener(StcLocalSessionUpdateListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("setLocalSessionListenerList %s", listener.getClass().toString()));
        synchronized (this.events.localSessionListeners) {
            for (StcLocalSessionUpdateListener existing : this.events.localSessionListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.localSessionListeners.add(listener);
        }
    }

    public void removeLocalSessionListener(StcLocalSessionUpdateListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("removeLocalSessionListener %s", listener.getClass().toString()));
        synchronized (this.events.localSessionListeners) {
            for (int i = this.events.localSessionListeners.size() - 1; i >= 0; i--) {
                if (this.events.localSessionListeners.get(i) == listener) {
                    this.events.localSessionListeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Like the other add methods, this appends to a list and ignores an identical listener already
     * present.
     */
    public void setStcSessionListListener(StcSessionUpdateListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("setUserListListener %s", listener.getClass().toString()));
        synchronized (this.events.sessionListeners) {
            for (StcSessionUpdateListener existing : this.events.sessionListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.sessionListeners.add(listener);
        }
    }

    public void removeStcSessionListListener(StcSessionUpdateListener listener) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("removeUserListListener %s", listener.getClass().toString()));
        synchronized (this.events.sessionListeners) {
            for (int i = this.events.sessionListeners.size() - 1; i >= 0; i--) {
                if (this.events.sessionListeners.get(i) == listener) {
                    this.events.sessionListeners.remove(i);
                    break;
                }
            }
        }
    }

    public void addUserUpdateListener(StcUserUpdateListener listener) {
        Log.v("STCSDK", String.format("addStcUserListListener %s", listener.getClass().toString()));
        synchronized (this.events.userListeners) {
            for (StcUserUpdateListener existing : this.events.userListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.userListeners.add(listener);
        }
    }

    public void removeUserUpdateListener(StcUserUpdateListener listener) {
        Log.v("STCSDK", String.format("removeStcUserListListener %s", listener.getClass().toString()));
        synchronized (this.events.userListeners) {
            for (int i = this.events.userListeners.size() - 1; i >= 0; i--) {
                if (this.events.userListeners.get(i) == listener) {
                    this.events.userListeners.remove(i);
                    break;
                }
            }
        }
    }

    public void setIncomingOOBSignalListener(StcIncomingOOBSignalListener listener) {
        Log.d("STCSDK", "StcEventSocket.setIncomingOOBSignalListener()");
        synchronized (this.events.oobSignalListeners) {
            for (StcIncomingOOBSignalListener existing : this.events.oobSignalListeners) {
                if (existing == listener) {
                    return;
                }
            }
            this.events.oobSignalListeners.add(listener);
        }
    }

    public void removeIncomingOOBSignalListener(StcIncomingOOBSignalListener listener) {
        Log.d("STCSDK", "StcEventSocket.removeIncomingOOBSignalListener()");
        synchronized (this.events.oobSignalListeners) {
            for (int i = this.events.oobSignalListeners.size() - 1; i >= 0; i--) {
                if (this.events.oobSignalListeners.get(i) == listener) {
                    this.events.oobSignalListeners.remove(i);
                    break;
                }
            }
        }
    }

    public String queryPlatformVersion() throws StcException {
        return this.control.queryPlatformVersion();
    }

    /**
     * The message is turned into bytes with the platform default charset via getBytes() before it
     * goes to the control session.
     */
    public int sendText(String session, String message) throws StcException {
        return this.control.sendText(session, message.getBytes());
    }

    public void sendData(byte[] message) throws StcException {
        this.control.sendData(message);
    }

    /**
     * Maps the numeric tag to a name sent alongside it: 2, 4, 8, 16 and 32 are single categories,
     * 1023 is All, and every other value, 1 included, becomes Application. Process and thread ids
     * come from the calling thread, not from the caller's arguments.
     */
    public void sendLog(String packageName, int tag, int priority, String message, String timestamp, int flags, byte[] binBuff) throws StcException {
        String tagName;
        switch (tag) {
            case 2:
                tagName = "Registration";
                break;
            case 4:
                tagName = "ProximityDiscovery";
                break;
            case 8:
                tagName = "CloudDiscovery";
                break;
            case 16:
                tagName = "Invitation";
                break;
            case 32:
                tagName = "DataStream";
                break;
            case 1023:
                tagName = "All";
                break;
            default:
                tagName = "Application";
                break;
        }
        this.control.sendLog(packageName, tag, tagName, priority, message, timestamp, android.os.Process.myPid(), android.os.Process.myTid(), flags, binBuff);
    }

    /**
     * The local session is loaded with asGuest true, which is passed to the avatar read; the
     * result is null when the service does not report exactly one matching session.
     */
    public StcSession queryLocalSession() throws StcException {
        return loadSessionData(this.control.getLocalSessionId(), true);
    }

    public int queryDiscoveryNodeServiceStatus() throws StcException {
        return this.control.queryDiscoveryNodeServiceStatus();
    }

    public int queryCapability(String session) throws StcException {
        return this.control.queryCapability(session);
    }

    public byte[] readSessionBytes(String sessionName, boolean userJavaPath) throws StcException {
        return this.control.readSessionBytes(sessionName, false);
    }

    /**
     * Called through DataStreamCallBack: sets the close-requested flag on the stream matched by
     * session GUID and handle and reports whether one was found. getSocket hands out only streams
     * flagged this way.
     */
    @Override
    public boolean dataStreamResponse(UUID sessionGuid, int connectionId) {
        boolean handled = false;
        try {
            DataStream socket = findSocket(sessionGuid, connectionId);
            if (socket == null) {
                StcLog.logErrorMessage("STCSDK", "STCSDK", "QwarqDataStream could not be found in ipc.dataStreamResponse");
            } else {
                socket.setCloseRequested(true);
                handled = true;
            }
        } catch (IndexOutOfBoundsException e) {
            StcLog.logException("STCSDK", "STCSDK", "socketId is out of bounds in ipc.dataStreamResponse", e);
        }
        return handled;
    }

    /**
     * Succeeds only for a stream that exists and whose isCloseRequested flag is set by
     * dataStreamResponse; an unknown stream and one not yet flagged both raise StcException with
     * code 0.
     */
    public DataStream getSocket(UUID sessionGuid, int socketId) throws StcException {
        try {
            DataStream stream = findSocket(sessionGuid, socketId);
            if (stream != null && stream.isCloseRequested()) {
                return stream;
            }
            throw new StcException("Socket returned null for uuid: " + sessionGuid.toString(), 0);
        } catch (IndexOutOfBoundsException exception) {
            throw new StcException("sockedId is not valid", exception, 0);
        }
    }

    /**
     * The service assigns the connection handle first; the new DataStream is then registered under
     * that handle and the session id so findSocket can match it later. If the control call throws,
     * nothing is added.
     */
    public int openSocket(UUID sessionId, short buffSize) throws StcException {
        int connHandle = this.control.openSocket(sessionId, null, buffSize);
        this.sockets.add(new DataStream(connHandle, sessionId, this.socketFactory.createDataSocket()));
        return connHandle;
    }

    /**
     * Same as openSocket except that data travels with the open request instead of null.
     */
    public int openSocketWithData(UUID sessionId, byte[] data, short buffSize) throws StcException {
        int connHandle = this.control.openSocket(sessionId, data, buffSize);
        this.sockets.add(new DataStream(connHandle, sessionId, this.socketFactory.createDataSocket()));
        return connHandle;
    }

    /**
     * For a connection the service already holds: the handle is attached on the control channel,
     * then a fresh data socket is wrapped, registered as in openSocket, and returned to the
     * caller.
     */
    public DataStream attachSocket(int connHandle, UUID sessionId) throws StcException {
        this.control.attachSocket(connHandle);
        DataStream newSock = new DataStream(connHandle, sessionId, this.socketFactory.createDataSocket());
        this.sockets.add(newSock);
        return newSock;
    }

    @Override
    public void onThreadError(int err) {
        StcLog.logVerboseThread("STCSDK", "STCSDK", String.format("Thread error: %d", new Object[]{Integer.valueOf(err)}));
    }

    /**
     * Linear search under the list lock; both the session GUID (compareTo equal to 0) and the
     * connection handle must match, so the same handle under another session is a different
     * stream.
     */
    private DataStream findSocket(UUID uuid, int connectionId) {
        synchronized (this.sockets) {
            for (DataStream socket : this.sockets) {
                if (socket.getSessionGuid().compareTo(uuid) == 0 && socket.getConnectionHandle() == connectionId) {
                    return socket;
                }
            }
            return null;
        }
    }

    /**
     * At most one reader exists: enabling twice keeps the running thread, and disabling only sets
     * its volatile stop flag and drops the reference, so the thread ends on its own after its
     * blocking read returns.
     */
    private void setLogcatEnabled(boolean enable) {
        if (enable) {
            if (this.logcatReader == null) {
                this.logcatReader = new LogcatReader();
                this.logcatReader.control = this.control;
                this.logcatReader.tag = this.packageName;
                new Thread(this.logcatReader).start();
            }
        } else if (this.logcatReader != null) {
            this.logcatReader.stopRequested = true;
            this.logcatReader = null;
        }
    }
}
