/*
 * Runs as an Android service that drives a file share: a sender scans for or joins the receiver's
 * share-link Wi-Fi network, finds the peer through the session library or a direct address, opens
 * a connection and streams a JSON manifest followed by the files, while a receiver turns on a
 * share-link hotspot, answers discovery and collects incoming items. serviceState2 records the
 * current role and phase. Work that must wait is posted as numbered messages to a handler on a
 * background thread, which also runs the Wi-Fi and media broadcast receivers. The Wi-Fi and wake
 * locks are taken when a session starts and released in leaveGroup2 or releaseAndRestoreWifi,
 * which also put back the setup saved in savedWifiConfig. onCreate must run before any other
 * method, since it creates the handler, locks and receivers they use.
 */
package com.teltario.sharerim.ccf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.HotspotConfig;
import com.teltario.sharerim.DataStructure.PcHostInfo;
import com.teltario.sharerim.DataStructure.ReceivingItemsManager;
import com.teltario.sharerim.DataStructure.SendManifest;
import com.teltario.sharerim.DataStructure.SendingSessionEvt;
import com.teltario.sharerim.DeviceAnnounceThread;
import com.teltario.sharerim.DeviceResponderThread;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Main;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Utils.LogFileUtils;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.WifiApUtils;
import com.teltario.sharerim.connection.SocketConnection;
import com.teltario.sharerim.history.HistoryDatabase;
import com.teltario.sharerim.storage.DocumentFileWrapper;
import com.teltario.sharerim.transfer.FileInfo;
import com.teltario.sharerim.transfer.FileSender;
import com.teltario.sharerim.transfer.SendingTask;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.RegistrationCallback;
import com.intel.stc.utility.IpcConnection;
import com.intel.stc.utility.StcSession;
import com.intel.stc.utility.StcApplicationId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

import link.io.Connection;

import org.json.JSONObject;

/**
 * Listens to both remote and local session-list updates from the library; either kind of update
 * refreshes the peer list and posts a session-start event in the same way.
 */
public class CCFManager extends BaseCcfService implements
        StcLocalSessionUpdateListener, StcSessionUpdateListener {

    /**
     * Phases of the invite and connection flow. disconnect resets it to NEVER_CONNECTED and
     * exitRequested sets CONNECTION_CLOSED; notifyConnectionCallbacks accepts one of these values
     * but hands only a boolean to its listeners.
     */
    enum CCFManagerConnectionState {
        NEVER_CONNECTED,
        INVITE_SENT,
        INVITE_RECEIVED,
        INVITE_REJECTED,
        CONNECTED,
        CONNECTION_CLOSED
    }

    /**
     * Role and phase of the service, kept in serviceState2. SERVICE_INIT is idle, the RECEIVER
     * values belong to the device that hosts the hotspot and the SENDER values to the device that
     * scans, joins and sends. startReceiving and prepareReceiverWifi move only from SERVICE_INIT
     * to RECEIVER_WAITING, and leaveGroup2 and releaseAndRestoreWifi return to SERVICE_INIT.
     */
    public enum CCFManagerServiceState {
        SERVICE_INIT,

        SERVICE_RECEIVER_WAITING,
        SERVICE_RECEIVER_RECEIVING,
        SERVICE_RECEIVER_FINISH,

        SERVICE_SENDER_SCANNING,
        SERVICE_SENDER_CCFDISCOVERING,
        SERVICE_SENDER_WAITING,
        SERVICE_SENDER_SENDING
    }
    
    /**
     * Set by connectToPeer and cleared by joinGroup2. postSessionStart sends message 211 only
     * while it is false, so once a direct socket attempt has begun, later session updates no
     * longer send 211.
     */
    private boolean sessionStarted;
    
    /**
     * Kept as text because it is handed to the responder thread as a string; startServerThread
     * parses it to bind the listening socket on all local addresses.
     */
    private static final String PORT = "13000";
    /**
     * Created only after the server socket was opened, configured and bound; releaseAndRestoreWifi
     * shuts it down when the receiver resets.
     */
    ServerThread serverThread;
    ServerSocket serverSocket;
    
    public long lastTimestamp = -1;
    public Date lastActivity = null;
    public boolean pendingFlag = false;
    /**
     * Index of the last file in a send. The manifest counts as a file of its own, so three items
     * give a total of 4 files and lastFileIndex 3.
     */
    public int lastFileIndex;

    /**
     * Analytics parameters naming which path created the client session, "CCF" for a library
     * connection and "Workaround" for a direct socket; rebuilt each time a session is created.
     */
    HashMap<String, String> socketProperties;
    
    static boolean wifiRestoreFlag = false;
    static boolean wifiSavedFlag = false;
    /**
     * The user's own hotspot setup, captured before the app switches to a share-link network. It
     * is static so saveWifiConfigWhenFirstOpenApp can fill it before the service exists, and it is
     * null until something has been saved.
     */
    private static HotspotConfig savedWifiConfig;
    
    /**
     * Set to the current time when a receive or join starts; configureLib appends it to the
     * advertised session name, so a session started at 1700000000000 ms is named with that suffix.
     */
    private long sessionStartTime;
    /**
     * A value of -1 means no timing is in progress. recTimeStart sets it, and recTimeStop reports
     * the elapsed time and sets it back to -1.
     */
    private long transferStartTime = -1;
    
    /**
     * Listeners told of connection results. add, remove and notify all synchronize on this list
     * itself, and add refuses a listener that is already present.
     */
    ArrayList<BoolCallback> 
    connectionCallbacks = new ArrayList<BoolCallback>();

    /**
     * Handles invites for the library; onLibPrepared registers it there, and connectToFoundPeer
     * uses it to invite a matched peer.
     */
    InviteListener
    connectionListener = new InviteListener(this);
    
    CCFManagerConnectionState
    connectionState = CCFManagerConnectionState.NEVER_CONNECTED;
    /**
     * Number of retries connectToPeer has scheduled after failed connects; it allows two and then
     * resets to 0. disconnect and exitRequested also zero it.
     */
    int connectRetryCount;

    UUID sessionUuid;
    
    /**
     * Guards parseStartMethod so startParams is parsed on the first onLibPrepared call only; it is
     * read and set while holding the service's monitor.
     */
    private boolean initialized = false;
    
    static String lastSessionKey;
    
    private Bundle startParams;
    
    StcSession sessionInfo;
    IpcConnection stcConnection;
    SendManifest sendingFileList;
    /**
     * Name given to the latest scan, receive or Wi-Fi preparation. The receiver encodes it as its
     * hotspot SSID, and the sender writes it into the manifest.
     */
    String targetSsid;
    /**
     * Peer name shown in the canceled notification that finishReceive posts.
     */
    String peerName;
    /**
     * Group name the sender joined; while discovering, connectToFoundPeer matches peer user names
     * against it and against its decoded form.
     */
    String pendingPeerName;

    private Bitmap avatar;

    /**
     * Holds the received items (the type is ReceivingItemsManager). It is created lazily by
     * addReceivedItem or getOrCreateReceivedItems and set to null when releaseAndRestoreWifi
     * resets the receiver.
     */
    ReceivingItemsManager sendingItems;

    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread, not the main thread. The numbered messages delayed throughout this
     * class and the broadcast receivers registered in onCreate are all processed there, one at a
     * time.
     */
    Handler handler;
    /**
     * Sending side: built by createClientSession or connectToPeer, and stopped by disconnect.
     */
    FileSender fileSender;
    /**
     * Receiving side: built by startReceiveSession. cancelSending and cancelAll cancel items
     * through it, and disconnect stops it.
     */
    SendingTask sendingTask;
    
    /**
     * History store; onCreate opens it and onDestroy closes it.
     */
    HistoryDatabase dataCache;
    
    /**
     * Thread that repeatedly announces this device; scanForGroups replaces it after
     * stopBroadcaster interrupts the previous one.
     */
    private DeviceAnnounceThread broadcaster;

    public NotificationManager notificationManager;
    /**
     * Both are set by startForegroundNotification; the show methods and cancelNotification do
     * nothing while they are still null.
     */
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Direct TCP connection to a receiver; connectToPeer reuses it while it is open and connected.
     */
    private Socket clientSocket;

    CCFManagerServiceState serviceState2;
    
    /**
     * Responder that answers discovery requests. startCcfThread kills the old one before starting
     * another, so only one is kept in this field.
     */
    private DeviceResponderThread discoveryThread;
    
    private PowerManager.WakeLock wakeLock;
    /**
     * Both locks are created non-reference-counted in onCreate, so a single release frees them
     * however often acquire ran; every acquire site checks isHeld first.
     */
    private WifiManager.WifiLock wifiLock;
    
    private static final String TAG = "CCFManager";
    
    /**
     * Registered in onCreate with the handler as scheduler and unregistered in onDestroy; the same
     * holds for wifiReceiver below.
     */
    private BroadcastReceiver mediaReceiver = new MediaUnmountedReceiver(this);
    
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
    
    public final CCFManagerServiceState
    getServiceState() {
        return serviceState2;
    }
    
    public final InviteListener getConnectionHandler() {
        return connectionListener;
    }

    /**
     * Static, so it may be read before the service exists; it returns null until a configuration
     * has been saved.
     */
    public static HotspotConfig getSavedWifiConfig() {
        return savedWifiConfig;
    }

    /**
     * Starts a fresh responder thread that answers discovery with this device's session id, model
     * and the transfer port; receiver selects the role it serves. Nothing happens without a
     * library. If the local session query throws, sid and model stay null, port becomes null and
     * the thread is still started with those values.
     */
    private void
    startCcfThread(boolean receiver) {
        StcLib stcLib = serviceState.getStcLib();

        if (stcLib != null)
        {
            String sid = null;
            String model = null;
            String port;
            try {
                sid = stcLib.queryLocalSession().getSessionUuid().toString();
                model = ((GlobalVariable) getApplicationContext()).deviceModel;
                port = PORT;
            } catch (StcException e) {
                e.printStackTrace();
                port = null;
            }            
            
            // The previous responder is killed and cleared first, so two never run at once; the
            // null check that follows is therefore met every time this block runs.
            if (discoveryThread != null) {
                discoveryThread.kill();
                discoveryThread = null;
            }            
            if (discoveryThread == null){
                discoveryThread = new DeviceResponderThread(
                        getApplicationContext(), sid, model, port, receiver);
                discoveryThread.start();
            }
        }
    }

    /**
     * Sets the user name, session name and avatar that the library advertises; onLibPrepared and
     * unboxWithTimeout call it. A phone that started at 1700000000000 ms is advertised as "Android
     * Phone-1700000000000".
     */
    private void configureLib(StcLib lib) {
        try {
            if (lib != null) {
                Log.i(TAG, "unboxing with username = "
                        + ((GlobalVariable) getApplicationContext()).deviceModel);
                lib.setUserName(((GlobalVariable) getApplicationContext()).deviceModel);
                // The screen-size bits are compared with the large size value, so large and
                // extra-large layouts both count as tablets and small and normal ones as phones.
                boolean isTablet = (getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                lib.setSessionName("Android " + (isTablet ? "Tablet" : "Phone") + "-" + sessionStartTime);
                lib.setAvatar(avatar);
                Log.i(TAG, "local Session UUID = " + lib.queryLocalSession().getSessionUuid());
            }
        } catch (StcException e) {
            FileLogger.writeLog(TAG, "arsing mSendingItems Exception. e.message=" + e.getMessage());
            e.printStackTrace();
            LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
        }
    }

    /**
     * With no received items it returns false. Otherwise the result is whatever cancelUnfinished
     * on the item list returns, so asking also runs that method; finishReceive uses the result to
     * decide whether to show the canceled notification.
     */
    final boolean hasSendingItems() {
        return sendingItems != null ? sendingItems.cancelUnfinished() : false;
    }

    // Publishes the sessions that run this app to the peer list.
    private boolean discoverSessions() {
        boolean found = false;
        StcLib lib = serviceState.getStcLib();
        if (lib != null) {
            try {
                List<StcSession> allSessions = lib.getSessionListWithoutAvatar();
                List<StcSession> appSessions = new ArrayList<StcSession>();
                Log.d("CCFDISCOVER", "-------------getSessions begin----------");
                Iterator<StcSession> iterator = allSessions.iterator();
                found = false;
                while (iterator.hasNext()) {
                    StcSession session = iterator.next();
                    UUID[] appIds = session.getMemberIds();
                    String userName = session.getUserName();
                    // A session counts only when its member ids include this app's registered
                    // UUID; other sessions are logged as filtered and skipped.
                    if (Arrays.asList(appIds).contains(ShareLinkCCFRegisterApp.appId.appUuid)) {
                        found = true;
                        Log.d("CCFDISCOVER", "Found User: " + userName);
                        appSessions.add(session);
                        continue;
                    }
                    Log.d("CCFDISCOVER", "filtered User: " + userName);
                }
                if (appSessions.size() == 0) {
                    Log.d("CCFDISCOVER", "Found no session ");
                }
                Log.d("CCFDISCOVER", "-------------getSessions end----------");
                PeerListHolder.getInstance();
                // Replaces the whole peer list, so a pass that finds no matching session clears
                // the peers. If the library throws before this point, the list keeps its previous
                // content.
                PeerListHolder.setPeers(appSessions);
            } catch (StcException e) {
                FileLogger.writeLog(TAG, "getSessions Exception. e.message=" + e.getMessage());
                LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                Log.e(TAG, "unexpected exception", e);
            }
        } else {
            Log.e(TAG, "failed to get STCLib ");
        }
        // True when at least one session belonged to this app; scanForGroups uses it to decide
        // between posting peers at once and arming message 209.
        return found;
    }

    /**
     * Posts the current peer list as a session-start event on the event bus. Until connectToPeer
     * has set sessionStarted, it also sends message 211 to the handler.
     */
    private void postSessionStart() {
        SendingSessionEvt sessionStartEvt = new SendingSessionEvt();
        sessionStartEvt.state = SendingSessionEvt.SendingSessionState.SESSION_START;
        PeerListHolder.getInstance();
        sessionStartEvt.deviceList.setDevices(PeerListHolder.getPeers());
        EventBus.getDefault().post(sessionStartEvt);
        if (!sessionStarted) {
            handler.sendMessage(handler.obtainMessage(211));
        }
    }
    
    @Override
    protected final void onLibPrepared(StcLib lib) {
        String methodName = 
                "stcLibPrepared";
        Log.d(TAG, methodName + " enter");

        // A null library is treated as a fatal setup error rather than a state to recover from.
        if (lib == null)
            throw new Error("the stclib is null in " + methodName + ". Have you " +
                    "given your app local socket permissions? Have you given" +
                    " your app a registration object?");
        
        Log.d(TAG, methodName + " ");
        
        try {
            // A failure to apply the transport settings is only printed, and setup goes on with
            // the remaining steps.
            lib.StcSetAllowedTransports(2);
            // Disable cloud transport creation.
            lib.setCloudTransportEnabled(false);
        } catch (StcException e3) {
            
            e3.printStackTrace();
        }
        configureLib(lib);
        
        lib.setConnectionListener(connectionListener);
        
        lib.setStcSessionListListener(this);
        lib.addLocalSessionListener(this);
        Log.i(TAG, "registered with the platform");
        
        // Reads the library again from the service state instead of using the parameter; if that
        // returns null, the start parameters are not parsed.
        lib = serviceState.getStcLib();
        if (lib != null) {
            boolean alreadyStarted;
            // Check and set happen together under the monitor, so repeated or overlapping
            // preparation parses startParams only once.
            synchronized (this) {
                alreadyStarted = initialized;
                if (!alreadyStarted) {
                    initialized = true;
                }
            }
            if (!alreadyStarted) {
                lib.parseStartMethod(startParams);
            }
        }
        
        discoverSessions();
        postSessionStart();
        Log.d(TAG, methodName + " exit");
    }

    @Override
    public final void setPreparedCallback(RegistrationCallback platform, Handler handler) {
        super.setPreparedCallback(platform, handler);
    }

    @Override
    public final StcApplicationId getAppId() {
        return ShareLinkCCFRegisterApp.appId;
    }

    @Override
    public final StcConnectionListener getConnectionListener() {
        return connectionListener;
    }

    @Override
    public final void sessionUpdated() {
        // Each remote session change rebuilds the peer list from scratch and posts it again.
        Log.i(TAG, "sessionUpdated");
        discoverSessions();
        postSessionStart();
    }

    @Override
    public final void localSessionUpdated() {
        Log.i(TAG, "localSessionUpdated");
        discoverSessions();
        postSessionStart();
    }

    /**
     * Reapplies the advertised name, session name and avatar, so a new sessionStartTime shows up
     * in the session name; it does nothing without a library.
     */
    public final void unboxWithTimeout(int timeout) {
        StcLib lib = serviceState.getStcLib();
        if (lib != null) {
            Log.e(TAG, "unboxing with timeout");
            configureLib(lib);
        }
    }
    
    /**
     * Marks the start of the transfer's data phase, for the time recTimeStop reports.
     */
    final void recTimeStart(boolean isSender) {
        transferStartTime = System.currentTimeMillis();
    }

    /**
     * Reports how long the data phase took, once per recTimeStart.
     */
    final void recTimeStop(boolean isSender) {
        // Makes a stop without a matching start a no-op, so calling it twice reports only once.
        if (transferStartTime < 0) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // Elapsed milliseconds are cut to whole seconds before formatting, so 125400 ms is
        // reported as 125 seconds.
        params.put("Transfer time", ShareUtils2.formatDuration(
                (System.currentTimeMillis() - transferStartTime) / 1000));
        ((GlobalVariable) getApplicationContext()).logFlurryEventWithParams(
                isSender ? "Sender - transfer time" : "Receiver - transfer time", params);
        transferStartTime = -1;
    }

    /**
     * Cancels every received item that is still waiting or in progress.
     */
    public final void cancelAll() {
        // Only root items are examined; cancelSending itself cancels the children of a folder.
        ArrayList<ShareItem> items = getReceivedItems();
        if (items != null) {
            for (ShareItem item : items) {
                // Items in any other state, such as finished or already canceled ones, are left as
                // they are.
                if (item.getState() == ShareItem.ShareItemState.STATE_INIT
                        || item.getState() == ShareItem.ShareItemState.PROCESSING) {
                    cancelSending(item.getId());
                }
            }
        }
        // items the sender has not announced yet go too: the session ends
        if (sendingTask != null) {
            sendingTask.stop();
        }
    }

    public final void setSendingFileList(SendManifest filelist){
        sendingFileList = filelist;
    }
    
    /**
     * Does nothing unless both the receive task and the item list exist. The item is marked
     * CANCELED locally before the task is told, and for a folder each child id from getChildIds is
     * also cancelled in the task; the children's own stored states are not changed here.
     */
    public final void
    cancelSending(String id) {
        ShareItem itemToCancel;
        if (sendingTask != null) {
            if (sendingItems != null) {
        
                itemToCancel = sendingItems.getItem(id);
                itemToCancel.setState(ShareItem.ShareItemState.CANCELED);
                sendingTask.cancel(id);
                
                // cancel all the children of a canceled folder
                if (itemToCancel.getContentType() == ConstantValue.ContentType.TYPE_FOLDER) {
                    ArrayList<String> children = 
                            sendingItems.getChildIds(itemToCancel.getId());
                    if (children != null) {
                        for (String child : children) {
                            sendingTask.cancel(child);
                        }
                    }
                }
            }
        }
    }
    
    public final void
    startServerThread() {
        
        if (serverThread == null || serverSocket == null) {
            try {
                serverSocket = new ServerSocket();
                // A 1 MiB receive buffer is set before binding, which the socket API needs for a
                // buffer above 64 KB to apply to the connections accepted later.
                serverSocket.setReceiveBufferSize(1024*1024);
            } catch (IOException e1) {
                serverSocket = null;
                e1.printStackTrace();
            }
            
            try {
                if (serverSocket != null)
                    serverSocket.setReuseAddress(true);
            } catch (SocketException e) {
                serverSocket = null;
                e.printStackTrace();
            }
            
            try {
                if (serverSocket != null)
                    serverSocket.bind(new InetSocketAddress(Integer.parseInt(PORT)));
            } catch (IOException e1) {
                serverSocket = null;
                e1.printStackTrace();
            }
            
            if (serverSocket != null){
                serverThread = new ServerThread(this);
                serverThread.start();
            } else {
                Log.d(TAG, "failed to start server thread due to some reason");
            }
        }
    }
   
    public final void 
    stopService() {
        disconnect();
        cancelNotification(true);
    }

    /**
     * Static so it can run at app start. If the device is still on a share-link network, that
     * network is disconnected, disabled and saved, and then the current hotspot configuration is
     * kept in savedWifiConfig. The context must be the application object, because the error path
     * casts it to GlobalVariable.
     */
    public static void saveWifiConfigWhenFirstOpenApp(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration myWifiConfig = WifiApUtils.getWifiApConfig(wifiManager);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (ShareUtils2.isSlId(wifiInfo.getSSID())) {
                int netId = wifiInfo.getNetworkId();
                if (-1 != netId) {
                    wifiManager.disconnect();
                    wifiManager.disableNetwork(netId);
                    wifiManager.saveConfiguration();
                }
            }
            savedWifiConfig = WifiApUtils.saveWifiConfiguration(savedWifiConfig, wifiManager, myWifiConfig);
        } catch (Exception e) {
            FileLogger.writeLog(TAG, "saveWifiConfigWhenFirstOpenApp Exception. e.message=" + e.getMessage());
            LogFileUtils.rotateLatestLog((GlobalVariable) context);
            e.printStackTrace();
        }
    }
    
    public final void
    scanForGroups(String wifiConfName, boolean saveCurrInfo) {
        if(ShareUtils2.enabled) {
            targetSsid = new String(wifiConfName);
            serviceState2 = CCFManagerServiceState.SERVICE_SENDER_SCANNING;
            return;
        }
        WifiManager wifiManager = (WifiManager)
                this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration myWifiConfig = WifiApUtils.getWifiApConfig(wifiManager);
        // The configuration is saved only when saveCurrInfo is false, the current hotspot SSID is
        // not a share-link id and the share was started from outside the app; anything else is
        // logged as not saved.
        if (!saveCurrInfo) {
            try {
                if (!ShareUtils2.isSlId(myWifiConfig.SSID)
                        && ((GlobalVariable) this.getApplicationContext()).shareFromOutside) {
                    savedWifiConfig = WifiApUtils.saveWifiConfiguration(savedWifiConfig, wifiManager, myWifiConfig);
                } else {
                    Log.w(TAG, "WifiConfiguration: share link ssid, could not save");
                }
            } catch (Exception e) {
                FileLogger.writeLog(TAG, "saveWifiConfiguration Exception. e.message=" + e.getMessage());
                LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                e.printStackTrace();
            }
        }

        targetSsid = new String(wifiConfName);
        serviceState2 = CCFManagerServiceState.SERVICE_SENDER_SCANNING;

        if(WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
            // When Wi-Fi is off and the share came from outside, the hotspot is switched off with
            // the saved configuration before Wi-Fi client mode is enabled.
            if (((GlobalVariable) this.getApplicationContext()).shareFromOutside) {
                try {
                    WifiApUtils.enableWifiAp(wifiManager, savedWifiConfig.wifiConfig, false);
                } catch (Exception e) {
                    FileLogger.writeLog(TAG, "setWifiApEnabled Exception. e.message=" + e.getMessage());
                    LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                    e.printStackTrace();
                }
                wifiManager.setWifiEnabled(true);
            }
        }

        if (wifiLock != null) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        // If peers are already known they are posted at once, message 208 is re-armed for 5 s from
        // now and any pending 209 is removed. Otherwise 209 is armed for 30 s only when it is not
        // already pending, so repeated scans do not push it back.
        if (discoverSessions()) {
            SendingSessionEvt sessionStartEvt = new SendingSessionEvt();
            sessionStartEvt.state = SendingSessionEvt.SendingSessionState.SESSION_START;
            PeerListHolder.getInstance();
            sessionStartEvt.deviceList.setDevices(PeerListHolder.getPeers());
            EventBus.getDefault().post(sessionStartEvt);
            if (handler.hasMessages(208)) {
                handler.removeMessages(208);
            }
            handler.sendMessageDelayed(handler.obtainMessage(208), 5000);
            if (handler.hasMessages(209)) {
                handler.removeMessages(209);
            }
        } else if (serviceState2 == CCFManagerServiceState.SERVICE_SENDER_SCANNING) {
            if (!handler.hasMessages(209)) {
                handler.sendMessageDelayed(handler.obtainMessage(209),
                        30000);
            }
        }

        StcLib lib = serviceState.getStcLib();
        if (lib != null) {
            try {
                // The announcement is a fixed prefix followed by a JSON object holding this
                // device's session UUID under SessionID and its model under Name.
                JSONObject advertisement = new JSONObject();
                String sid = lib.queryLocalSession()
                        .getSessionUuid().toString();
                String model = ((GlobalVariable) this.getApplicationContext())
                        .deviceModel;
                advertisement.put("SessionID", sid);
                advertisement.put("Name", model);
                String deviceAnnouncePrefix = "QM";
                String stringVal = advertisement.toString();
                String data = deviceAnnouncePrefix + stringVal;

                // Interrupts any earlier announcer first, so only the new payload is broadcast.
                stopBroadcaster();

                Log.d(TAG, "Sending announce : " + data);
                // The responder is started in sender mode before the announcer, so this device can
                // answer as soon as it announces itself.
                startCcfThread(false);
                broadcaster = new DeviceAnnounceThread(
                        getApplicationContext(),
                        data.getBytes(),
                        true, 1000 * 10);
                broadcaster.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d(TAG, "not able to launch DeviceBroadcastThread due to CCF is not ready");
        }

        Log.e(TAG, "startScan-refreshGroupList");
        // The scan results come back through wifiReceiver, which runs on the handler thread.
        wifiManager.startScan();
    }

    /**
     * Marks the connection closed under the monitor, undoes the sender's Wi-Fi setup with
     * leaveGroup2 and then stops the service, which leads on to onDestroy.
     */
    public final void exitRequested() {
        Log.i(TAG, "exit requested");
        
        synchronized (this) {
            
            connectionState = CCFManagerConnectionState.CONNECTION_CLOSED;
            connectRetryCount = 0;
        }
        
        leaveGroup2();
        this.stopSelf();
        
    }

    public final void finishReceive() {
        // hasSendingItems runs before disconnect stops the receive task. When it returns true, the
        // canceled notification naming the peer is shown with isfailed set, so it is not ongoing.
        boolean status = hasSendingItems();
        disconnect();
        serviceState2 = CCFManagerServiceState.SERVICE_RECEIVER_FINISH;
        if (status) {
            showReceiveNotification(0, 0, peerName,
                    false, true);
        }
    }
    
    /**
     * Stops whichever side is active, file sender and receive task, then closes the library
     * connection. The objects are left in their fields. It ends with the state back at
     * NEVER_CONNECTED and the retry count at 0.
     */
    public final void disconnect() {
        if (fileSender != null)
        {
            fileSender.stop();
        }
        
        if (sendingTask != null)
        {
            sendingTask.stop();
        }
        if (stcConnection != null) {
            try {
                // keeps the StcException handler reachable for the compiler
                if (false) {
                    throw (StcException) null;
                }
                stcConnection.close();
            } catch (StcException e) {
                FileLogger.writeLog(TAG, "socket close Exception. e.message=" + e.getMessage());
                LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                e.printStackTrace();
            }
        }
        
        connectionState = CCFManagerConnectionState.NEVER_CONNECTED;
        
        connectRetryCount = 0;
    }

    public final ArrayList<ShareItem>
    getReceivedItems() {
        
        ArrayList<ShareItem> results = null;
        
        if (this.sendingItems != null) {
            
            results = this.sendingItems.getRootItems();
        }
        
        return results;
    }
    
    public final String getPeerName() {
        return peerName;
    }
    
    /**
     * interrupt does not wait for the thread to finish, so the old announcer may still be winding
     * down when a new one starts; any error is swallowed.
     */
    public final void stopBroadcaster() {
        if (broadcaster != null) {
            try {
                broadcaster.interrupt();
                broadcaster = null;
            } catch (Throwable e) {}
        }
    }

    /**
     * Receiver path that leaves the hotspot untouched. It records the name and the start time,
     * takes the locks, moves from SERVICE_INIT to RECEIVER_WAITING, schedules message 217 after 1
     * s and starts the responder in receiver mode. The result is false in every case.
     */
    public final boolean startReceiving(String deviceName) {
        sessionStartTime = System.currentTimeMillis();

        this.targetSsid = new String(deviceName);

        if (this.wifiLock != null) {
            if (!this.wifiLock.isHeld()) {
                this.wifiLock.acquire();
            }
        }
        if (this.wakeLock != null) {
            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        }
        if(CCFManagerServiceState.SERVICE_INIT == serviceState2)
            serviceState2 = CCFManagerServiceState.SERVICE_RECEIVER_WAITING;

        handler.sendMessageDelayed(handler.obtainMessage(217), 1000);

        startCcfThread(true);
        return false;
    }

    public final boolean
    prepareReceiverWifi(String ssid, boolean isAftWiFi) {
        sessionStartTime = System.currentTimeMillis();

        this.targetSsid = new String(ssid);
        if(ShareUtils2.enabled) {
            if(CCFManagerServiceState.SERVICE_INIT == serviceState2)
                serviceState2 = CCFManagerServiceState.SERVICE_RECEIVER_WAITING;
            return false;
        }
        WifiManager wifiManager = (WifiManager)
                this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String encodedSlId = ShareUtils2.encodeSlId(this.targetSsid);
        WifiConfiguration myWifiConfig = null;
        Log.e(TAG, "SSID = " + encodedSlId);

        // Unless isAftWiFi is set, the user's current hotspot setup is saved first, but not when
        // it already carries a share-link id, so a later restore does not bring back the app's own
        // network.
        if (!isAftWiFi) {
            try {
                myWifiConfig = WifiApUtils.getWifiApConfig(wifiManager);

                String savedSsid = WifiApUtils.getSsid(myWifiConfig);
                Log.w(TAG, "WifiConfiguration: saved ssid: " + savedSsid);
                if (!ShareUtils2.isSlId(savedSsid)) {
                    // If current wifi is not a share link ssid, save the conf
                    savedWifiConfig = WifiApUtils.saveWifiConfiguration(savedWifiConfig, wifiManager, myWifiConfig);
                } else {
                    Log.w(TAG, "WifiConfiguration: share link ssid, could not save");
                }
            } catch (Exception e) {
                FileLogger.writeLog(TAG, "saveWifiConfiguration Exception. e.message=" + e.getMessage());
                LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                e.printStackTrace();
            }
        }

        boolean isWifiConfigChanged = false;

        try {
            myWifiConfig = WifiApUtils.getWifiApConfig(wifiManager);

            // There are three cases: hotspot on with the right SSID, where messages 217 and 207
            // are scheduled after 1 s; hotspot on with another SSID, where Wi-Fi and the hotspot
            // are switched off and the hotspot comes back with the new setup; and hotspot off,
            // where Wi-Fi is switched off and the hotspot is turned on.
            if(WifiApUtils.isApEnabled(wifiManager) == true) {

                String savedSsid = WifiApUtils.getSsid(myWifiConfig);

                // if SSID isn't a share link ID, change AP config
                if(savedSsid == null || savedSsid.compareTo(encodedSlId) != 0) {

                    if(wifiManager.isWifiEnabled() == true) {
                        wifiManager.setWifiEnabled(false);
                    }

                    // The running hotspot is switched off first and then enabled again with the
                    // new configuration below.
                    WifiApUtils.enableWifiAp(wifiManager, null, false);

                    // WPA-PSK with open authentication and a fixed key; joinGroup2 sets the same
                    // key on the sender side so the two devices can connect.
                    WifiConfiguration wifiConfiguration = new WifiConfiguration();

                    wifiConfiguration.SSID = encodedSlId;
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfiguration.preSharedKey = "ShareLinkKey";
                    Log.e(TAG, "wifiConfiguration.SSID = " + wifiConfiguration.SSID);

                    isWifiConfigChanged = WifiApUtils.enableWifiAp(wifiManager, wifiConfiguration, true);
                } else {
                    // AP already enabled, post the follow-up messages manually
                    isWifiConfigChanged = true;
                    handler.sendMessageDelayed(handler.obtainMessage(217), 1000);
                    handler.sendMessageDelayed(handler.obtainMessage(207), 1000);
                    isWifiConfigChanged = true;
                }
            } else {
                // Wi-Fi client mode is switched off before the hotspot is turned on.
                if(wifiManager.isWifiEnabled() == true) {
                    wifiManager.setWifiEnabled(false);
                }

                WifiConfiguration wifiConfiguration = new WifiConfiguration();

                wifiConfiguration.SSID = encodedSlId;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.preSharedKey = "ShareLinkKey";
                Log.e(TAG, "wifiConfiguration.SSID = " + wifiConfiguration.SSID);

                isWifiConfigChanged = WifiApUtils.enableWifiAp(wifiManager, wifiConfiguration, true);
            }

            // The locks are taken only if nothing in the try block threw before this point.
            if (wifiLock != null) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
            if (wakeLock != null) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            FileLogger.writeLog(TAG, "getWifiConfiguration Exception. e.message=" + e.getMessage());
            LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
            e.printStackTrace();
        }

        // The move to RECEIVER_WAITING happens even when the hotspot setup failed.
        if(CCFManagerServiceState.SERVICE_INIT == serviceState2)
            serviceState2 = CCFManagerServiceState.SERVICE_RECEIVER_WAITING;

        return isWifiConfigChanged;
    }

    final void
    showReceiveNotification(int max, int progress, 
            String filename, boolean showPercent, boolean isfailed) {

        if (notificationBuilder != null && notificationManager != null) {
            Intent i = new Intent(this , Main.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);

            // Request code 0 is used for the receiver and 1 for the sender, so their pending
            // intents stay separate even though the intents are equal.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            boolean showFlag;
            if (isfailed) {
                notificationBuilder.setContentInfo(
                        this.getResources().getText(R.string.receive_canceled));
                showFlag = false;
                
            } else if (showPercent) {
                notificationBuilder.setProgress(max, progress, false);

                // Zero of zero is not treated as finished; with max 0 the percent text becomes
                // "0%", because NaN cast to int is 0.
                if (progress >= max && progress !=0)
                {
                    notificationBuilder.setContentInfo(getResources().
                            getText(R.string.menu_history_finished));
                    showFlag = false;
                }
                else
                {
                    notificationBuilder.setContentInfo((int) (((double)progress 
                                        / max * 100.0)) + "%");
                    showFlag = true;
                }
            } else {
                notificationBuilder.setProgress(max, progress, false);

                if (progress >= max && progress !=0)
                {
                    notificationBuilder.setContentInfo(getResources().
                            getText(R.string.menu_history_finished));
                    showFlag = false;
                }
                else
                {
                    notificationBuilder.setContentInfo(progress + "/" + max);
                    showFlag = true;
                }
            }

            notificationBuilder
            .setSmallIcon(R.drawable.sharerim_noti_app_ico)
            .setContentTitle(this.getApplicationContext().getText(R.string.app_name))
            .setContentIntent(pi)
            .setContentText(
                    String.format(getString(R.string.reveive_notification), filename)
                    ).setOngoing(showFlag);
            
            // For a finished or failed transfer the service leaves the foreground state, which
            // removes its notification; the notify call below then posts the final one again under
            // id 1 as a dismissible notification.
            if (!showFlag)
            {
            	stopForeground(true);
            }
            
            notificationManager.notify(1, notificationBuilder.build());
            
        }
    }

    /**
     * Updates the sender's progress under notification id 1; 45 of 60 shows "75%". It becomes
     * dismissible only when progress equals max, and it never leaves the foreground state.
     */
    void showSendNotification(int max, int progress, String filename, boolean showPercent) {
        if (notificationBuilder != null && notificationManager != null) {
            Intent i = new Intent(this, Main.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder
            .setSmallIcon(R.drawable.sharerim_noti_app_ico)
            .setContentTitle(getApplicationContext().getText(R.string.app_name))
            .setContentIntent(pi)
            .setContentText(String.format(getString(R.string.send_notification), filename))
            .setOngoing(true);
            notificationBuilder.setProgress(max, progress, false);
            if (progress == max && progress != 0) {
                notificationBuilder.setContentInfo(getResources().getText(R.string.menu_history_finished));
                notificationBuilder.setOngoing(false);
            } else {
                notificationBuilder.setContentInfo((int) ((double) progress / max * 100.0) + "%");
            }
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Receive side once a connection exists: it goes to the foreground, wraps the connection in a
     * SendingTask and prepares the task with the number of items known so far, or 0 when none,
     * after resetting the items' byte counters.
     */
    void startReceiveSession(Connection connection) {
        startForegroundNotification(false);
        sendingTask = new SendingTask(this, connection);
        if (sendingItems != null) {
            sendingItems.resetBytes();
            sendingTask.prepare(handler, sendingItems.getCount());
        } else {
            sendingTask.prepare(handler, 0);
        }
    }

    /**
     * Sends over a library connection. sendingFileList must have been set through
     * setSendingFileList; leaveGroup2 clears it. The manifest built with the given uuid and
     * targetSsid is saved to a JSON file and sent as a file of its own, so the sender is prepared
     * for the item count plus one.
     */
    void createClientSession(Connection connection, UUID uuid) {
        Log.d(TAG, "createClientSession");
        socketProperties = new HashMap<String, String>();
        socketProperties.put("SocketType", "CCF");
        ((GlobalVariable) getApplicationContext())
                .logFlurryEventWithParams(String.format("CCFManager - %s", "Create client session"),
                        socketProperties);
        startForegroundNotification(true);
        fileSender = new FileSender(getApplicationContext(), connection);
        fileSender.setSenderInfo(sendingFileList.senderName);
        String manifest = sendingFileList.buildManifest(getApplicationContext(), uuid, targetSsid);
        Uri contentUri = ShareUtils2.saveContentToFile(getApplicationContext(),
                manifest, "SendingFileList", "json");
        int totalFileNum = sendingFileList.getSendItemCount() + 1;
        lastFileIndex = totalFileNum - 1;
        fileSender.prepare(handler, totalFileNum);
        FileInfo fi = FileInfo.create(this, contentUri, ConstantValue.ContentType.TYPE_FILE,
                "application/com.teltario.sharelink.sendinglist");
        fileSender.send(fi, sendingFileList);
    }

    /**
     * The item list is created on the first received item and shared with
     * getOrCreateReceivedItems.
     */
    void addReceivedItem(ShareItem item) {
        if (sendingItems == null) {
            sendingItems = new ReceivingItemsManager();
        }
        if (sendingItems != null) {
            sendingItems.addItem(item);
        }
    }

    /**
     * Only the connected flag reaches each callback; state, flag and uuid do not change what is
     * sent. It runs while holding the list's lock, so adds and removes from other threads wait
     * until every callback has been called.
     */
    void notifyConnectionCallbacks(boolean connected, CCFManagerConnectionState state,
            boolean flag, UUID uuid) {
        synchronized (connectionCallbacks) {
            for (BoolCallback callback : connectionCallbacks) {
                // every state is passed on to the callbacks unchanged
                if (state == CCFManagerConnectionState.NEVER_CONNECTED
                        || state == CCFManagerConnectionState.INVITE_SENT
                        || state == CCFManagerConnectionState.INVITE_RECEIVED
                        || state == CCFManagerConnectionState.INVITE_REJECTED
                        || state == CCFManagerConnectionState.CONNECTED
                        || state == CCFManagerConnectionState.CONNECTION_CLOSED) {
                }
                callback.onResult2(connected);
            }
            return;
        }
    }

    /**
     * Ignored when nothing has been received yet.
     */
    void updateReceivedItem(ShareItem item) {
        if (sendingItems != null) {
            sendingItems.updateItem(item);
        }
    }

    /**
     * Builds a new builder on every call, with an indeterminate progress bar and the ongoing flag,
     * and promotes the service to the foreground under notification id 1, the id the show methods
     * update and cancelNotification removes. The two branches differ only in the pending intent's
     * request code.
     */
    void startForegroundNotification(boolean isSender) {
        Context appContext = getApplicationContext();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later show a notification only in a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists is allowed, so this runs safely for every
            // session.
            notificationManager.createNotificationChannel(new NotificationChannel("transfer",
                    getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        notificationBuilder = new NotificationCompat.Builder(appContext, "transfer");
        Intent i = new Intent(getApplicationContext(), Main.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
        if (isSender) {
            PendingIntent pi = PendingIntent.getActivity(appContext, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
                    .setContentTitle(getApplicationContext().getText(R.string.app_name))
                    .setContentIntent(pi).setProgress(0, 0, true).setOngoing(true).setOnlyAlertOnce(true);
            startForeground(1, notificationBuilder.build());
        } else {
            PendingIntent pi = PendingIntent.getActivity(appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setSmallIcon(R.drawable.sharerim_noti_app_ico)
                    .setContentTitle(getApplicationContext().getText(R.string.app_name))
                    .setContentIntent(pi).setProgress(0, 0, true).setOngoing(true).setOnlyAlertOnce(true);
            startForeground(1, notificationBuilder.build());
        }
    }

    void connectToFoundPeer() {
        PeerListHolder.getInstance();
        List<StcSession> peers = PeerListHolder.getPeers();
        // Acts only while discovering with a pending peer name. A peer matches by decoded or raw
        // name when its isLocked() is true. The first peer whose inviteUser succeeds ends the search, and
        // a refusal moves on to the next match.
        if (CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING == serviceState2 && pendingPeerName != null) {
            String name = new String(pendingPeerName);
            Log.d(TAG, "looking for " + ShareUtils2.decodeSlId(name) + " or " + name);
            int found = 0;
            for (StcSession peer : peers) {
                if (peer.isLocked() && (peer.getUserName().compareTo(ShareUtils2.decodeSlId(name)) == 0
                        || peer.getUserName().compareTo(name) == 0)) {
                    found = 1;
                    // A match removes the pending message 212 before the invite is sent.
                    if (handler.hasMessages(212)) {
                        handler.removeMessages(212);
                    }
                    if (connectionListener.inviteUser(peer)) {
                        Log.d(TAG, "connecting to peer, waiting connecting response");
                        return;
                    }
                    Log.d(TAG, "connecting to peer failed");
                }
                if (found == 0) {
                    Log.d(TAG, "--------can't find peer begin listing founded users---------");
                    for (StcSession listed : peers) {
                        Log.d(TAG, listed.getUserName() + " online = " + listed.isLocked());
                    }
                    Log.d(TAG, "--------can't find peer end listing founded users---------");
                    Log.d(TAG, "");
                }
            }
        }
    }

    /**
     * Returns the shared item list, creating it first when needed, so callers never get null.
     */
    ReceivingItemsManager getOrCreateReceivedItems() {
        if (sendingItems == null) {
            sendingItems = new ReceivingItemsManager();
        }
        return sendingItems;
    }
    
    public static Uri 
    getUniqueFileUri(DocumentFileWrapper targetFolder, String filename, String mimetype) {
        Uri uri = null;
        
        if (targetFolder != null && targetFolder.isDirectory()) {
            
            DocumentFileWrapper targetFile = 
                    targetFolder.findFile(filename);
            
            // p1 matches a name with a number in parentheses followed by an optional extension to
            // the end; p2 matches a name with a dot extension. In p2 the first group is greedy, so
            // the extension starts at the last dot.
            Pattern p1 = Pattern.compile("(.*)?\\((\\d+)\\)(\\..*)?");
            Pattern p2 = Pattern.compile("(.*)?(\\..*)");
            
            String newName;
            
            while (targetFile != null && targetFile.exists()){
                
                String existingName = targetFile.getName();
                Matcher result = p1.matcher(existingName);
                if (result.matches()) {
                    String preName = result.group(1);
                    String index = result.group(2);
                    String ext = result.group(3);

                    // A number too large for int, such as "(99999999999)", makes parseInt throw
                    // NumberFormatException out of this method.
                    int n = Integer.parseInt(index);
                    
                    n++;
                    
                    // A name already ending in a space keeps one space, so "photo (3).jpg" and
                    // "photo(3).jpg" both become "photo (4).jpg".
                    if (preName.endsWith(" "))
                        newName = preName + "(" + n + ")";
                    else
                        newName = preName + " (" + n + ")";
                    
                    if (ext != null)
                        newName += ext;
                    
                    
                } else {
                
                    // The greedy split turns "archive.tar.gz" into "archive.tar (1).gz".
                    result = p2.matcher(existingName);
                    
                    if (result.matches()) {
                        String preName = result.group(1);
                        String ext = result.group(2);
                        
                        newName = preName + " (1)";
                        
                        if (ext != null)
                            newName += ext;
                        
                    } else {
                        // A name with neither a number nor a dot just gets " (1)" appended.
                        newName = existingName + " (1)";
                    }
                }

                // The loop repeats until findFile gives no existing file, and filename then holds
                // the last candidate, which is the one created.
                targetFile = targetFolder.findFile(newName);
                filename = newName;
            }
            
            if (targetFolder != null && filename != null) 
            {
                targetFile = 
                        targetFolder.createFile(mimetype, filename);
            }
            uri = targetFile.getUri();
        }
        
        return uri;
    }

    public final boolean
    connectToPeer(Boolean isGateWayMode, int ipAddress, int port) {
        
        String methodName = "createClientSocket";
        
        this.sessionStarted = true;
        
        Log.d(TAG, methodName);
        FileLogger.writeLog(TAG, methodName);

        String ipString = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        if (isGateWayMode) {
                        
            if (this.handler.hasMessages(212)) {
                this.handler.removeMessages(212);
            }
            ipString = String.format("%d.%d.%d.",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff)) +
                "1";
        } else {
            
            if (this.handler.hasMessages(216)) {
                this.handler.removeMessages(216);
            }
        }
            
        InetSocketAddress remote = new InetSocketAddress(ipString, port);

        // A socket that is still open and connected is kept and nothing is sent, and the call then
        // returns false. A closed one (which still reports isConnected) is replaced.
        if (clientSocket == null || clientSocket.isClosed() || !clientSocket.isConnected())
        {
            clientSocket = new Socket();
            try {
                // Reads then block for up to 60 s, and the connect attempt gives up after 5 s.
                clientSocket.setSoTimeout(60000);
                clientSocket.connect(remote, 5000);
                serviceState2 = CCFManagerServiceState.SERVICE_SENDER_SENDING;

                SocketConnection socketConn = new SocketConnection(clientSocket);
                methodName = "createClientSession";
                Log.d(TAG, methodName);

                socketProperties = new HashMap<String, String>();
                socketProperties.put("SocketType", "Workaround");
                ((GlobalVariable) this.getApplicationContext())
                        .logFlurryEventWithParams(String.format("CCFManager - %s",
                                "Create client session"), socketProperties);

                startForegroundNotification(true);
                fileSender = new FileSender(this.getApplicationContext(), socketConn);
                // A fresh random UUID identifies this transfer in the manifest, whereas
                // createClientSession takes its UUID from its caller.
                UUID uuid = UUID.randomUUID();
        
                String manifest = sendingFileList.buildManifest(getApplicationContext(),
                        uuid, targetSsid);
        
                Uri contentUri = ShareUtils2.saveContentToFile(getApplicationContext(), 
                                manifest, "SendingFileList", "json");
        
                // The manifest file counts as one of the files, hence the plus one.
                int totalFileNum = 1 + sendingFileList.getSendItemCount();
                lastFileIndex = totalFileNum - 1;
                fileSender.prepare(handler, totalFileNum);
                
                FileInfo fi = FileInfo.create(
                        this, contentUri, ConstantValue.ContentType.TYPE_FILE, 
                        "application/com.teltario.sharelink.sendinglist");
                
                fileSender.send(fi, sendingFileList);
                return true;
            } catch (IOException e1) {
                
                e1.printStackTrace();
            
                // On failure, up to two retries are scheduled 1 s apart as message 212 or 216,
                // with the address in arg1 and the port in arg2, and the call returns true while a
                // retry is pending. A failure with the count already at 2 resets it to 0 and
                // returns false.
                if (connectRetryCount < 2) {
                    connectRetryCount++;
                    Message con;
                    
                    if (isGateWayMode) {
                        con = handler.obtainMessage(212);
                    } else {
                        con = handler.obtainMessage(216);
                    }

                    con.arg1 = ipAddress;
                    con.arg2 = port;
                    handler.sendMessageDelayed(con, 1000);
                    return true;
                }
                connectRetryCount = 0;
            }
        }
        return false;
    } 
    
    /**
     * Removes notification id 1 and leaves the foreground state; it does nothing before
     * startForegroundNotification has run.
     */
    final void
    cancelNotification(boolean serverStop) {
        
        if (this.notificationManager != null) {

            notificationManager.cancel(1);

            stopForeground(true);
        }
    }
    
    /**
     * Sender joins the receiver's network named groupName. It clears timers 208 and 209, takes the
     * locks, disconnects, updates or adds a WPA-PSK entry, arms message 213 for 45 s and connects.
     * On success it records pendingPeerName and enters SENDER_CCFDISCOVERING so connectToFoundPeer
     * can act; on failure 213 is removed and the state returns to SERVICE_INIT.
     */
    public final boolean joinGroup2(String groupName) {
        Log.d(TAG, "joinGroup begin");
        boolean result = true;
        this.sessionStarted = false;
        sessionStartTime = System.currentTimeMillis();
        if (handler.hasMessages(208)) {
            handler.removeMessages(208);
        }
        if (handler.hasMessages(209)) {
            handler.removeMessages(209);
        }

        // In this mode false does not mean failure: the peer name and the discovering state are
        // still set and no Wi-Fi work is done.
        if(ShareUtils2.enabled) {
            pendingPeerName = groupName;
            serviceState2 = CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING;
            return false;
        }

        WifiManager wifiManager = (WifiManager)
                this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = -1;
        boolean isExistedGroup = false;

        if (this.wifiLock != null) {
            if (!this.wifiLock.isHeld()) {
                this.wifiLock.acquire();
            }
        }
        if (this.wakeLock != null) {
            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        }

        wifiManager.disconnect();
        List<WifiConfiguration> configs;
        
        WifiConfiguration existingConf = null;
        configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration existingConfig : configs) {
                if (existingConfig.SSID != null) {
                    // A saved SSID may be stored with or without surrounding quotes, so both forms
                    // are compared.
                    if (existingConfig.SSID.compareTo(groupName) == 0) {
                        existingConf = existingConfig;
                        break;
                    } else if (existingConfig.SSID.compareTo(
                            WifiApUtils.quoteSsid(groupName)) == 0) {
                        existingConf = existingConfig;
                        break;
                    }
                }
            }
        }

        if (existingConf != null) {
            Log.d(TAG, "found a already configured network id");
            // The SSID and key are written in quotes, the form WifiConfiguration expects for
            // plain-text values.
            existingConf.SSID = "\"" + groupName + "\"";
            existingConf.hiddenSSID = false;
            existingConf.status = WifiConfiguration.Status.ENABLED;
            // WPA and RSN are both allowed, with CCMP or TKIP for pairwise traffic.
            existingConf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            existingConf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            existingConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            existingConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            existingConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            existingConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            existingConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            existingConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            existingConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            existingConf.preSharedKey = "\"".concat("ShareLinkKey")
                    .concat("\"");
            netId = wifiManager.updateNetwork(existingConf);

            // If updateNetwork rejects the change, the existing entry is enabled as it stands; a
            // true result lets the method continue even though netId stays negative.
            if (netId < 0) {
                Log.d(TAG, "update network id failed, try to add a new one");
                isExistedGroup = wifiManager.enableNetwork(
                        existingConf.networkId, false);
            }
        } else {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + groupName + "\"";
            wifiConfig.hiddenSSID = false;
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.preSharedKey = "\"".concat("ShareLinkKey")
                    .concat("\"");
            Log.d(TAG, "try to add a new one");
            netId = wifiManager.addNetwork(wifiConfig);
        }

        // The join fails only when there is no network id and the existing entry could not be
        // enabled either.
        if (netId < 0 && !isExistedGroup) {
            Log.d(TAG, "add network failed");
            result = false;
        } else {
            // The software-AP preference is stored as true, with the caller name, before
            // connecting; leaveGroup2 stores it as false.
            WifiApUtils.saveSoftwareApPreference(getApplicationContext(), true, "joinGroup()");
            Log.d(TAG, "enable network id = " + netId + ", SSID = " + groupName);
            if (handler.hasMessages(213)) {
                handler.removeMessages(213);
            }
            handler.sendMessageDelayed(handler.obtainMessage(213), 45000);
            // Both branches save the configuration and connect; the only difference is the extra
            // disconnect when connection info is present.
            if (wifiManager.getConnectionInfo() != null) {
                wifiManager.disconnect();
                wifiManager.saveConfiguration();
                result = WifiApUtils.connectToNetwork(wifiManager, groupName);
            }
            else
            {
                wifiManager.saveConfiguration();
                result = WifiApUtils.connectToNetwork(wifiManager, groupName);
            }
        }

        // The result of connectToNetwork decides the final state, even after the network entry was
        // added successfully.
        if (result) {
            this.pendingPeerName = groupName;
            serviceState2 = CCFManagerServiceState.SERVICE_SENDER_CCFDISCOVERING;
        } else {
            if (handler.hasMessages(213)) {
                handler.removeMessages(213);
            }
            serviceState2 = CCFManagerServiceState.SERVICE_INIT;
        }
        return result; 
    }

    /**
     * Acts only while the sender is scanning. It switches the app to GlobalVariable.altMode, which
     * later makes releaseAndRestoreWifi skip the Wi-Fi restore, and passes the host's address and
     * port to the handler as message 215.
     */
    public final void onPcHostFound(PcHostInfo hostInfo) {
        if (CCFManagerServiceState.SERVICE_SENDER_SCANNING == serviceState2) {
            ((GlobalVariable) getApplicationContext()).setMode(GlobalVariable.altMode);
            Message message = handler.obtainMessage(215);
            message.arg1 = hostInfo.ipAddress;
            message.arg2 = hostInfo.port;
            handler.sendMessage(message);
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("SocketType", "Workaround");
            ((GlobalVariable) getApplicationContext())
                    .logFlurryEventWithParams(String.format("CCFManager - %s",
                            "Create client session for PC transfer"), properties);
        }
    }
    
    public final boolean removeConnectionCallback(BoolCallback callback) {
        synchronized(this.connectionCallbacks) {
            return this.connectionCallbacks.remove(callback);
        }
    }
    
    /**
     * Returns false for a listener that is already registered, so each listener is called at most
     * once per notification.
     */
    public final boolean addConnectionCallback(BoolCallback callback) {
        
        synchronized(this.connectionCallbacks) {
            
            if (this.connectionCallbacks.contains(callback)) {

                return false;
            } else {
                
                return this.connectionCallbacks.add(callback);
            }
        }
    }

    /**
     * Undoes the sender side. With ShareUtils2.enabled it only clears the send list and the state.
     * Otherwise it drops a share-link network joined from outside, stores the preference as false,
     * clears the list and state, releases the locks, restores the saved setup when the share came
     * from outside and stops the announcer and responder threads.
     */
    public final void leaveGroup2() {
        if (ShareUtils2.enabled) {
            sendingFileList = null;
            serviceState2 = CCFManagerServiceState.SERVICE_INIT;
            return;
        }
        WifiManager wifiManager = (WifiManager)
                this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = -1;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null)
        {
            try {
                // The network is dropped only when it is a share-link network and the share came
                // from outside; any error here is swallowed so teardown goes on.
                if (ShareUtils2.isSlId(wifiInfo.getSSID())
                        && ((GlobalVariable) this.getApplicationContext()).shareFromOutside) {
                    netId = wifiInfo.getNetworkId();
                    if (-1 != netId) {
                        wifiManager.disconnect();
                        wifiManager.disableNetwork(netId);
                        wifiManager.saveConfiguration();
                    }
                }
            } catch (Throwable e) {}
        }

        WifiApUtils.saveSoftwareApPreference(getApplicationContext(), false, "leaveGroup()");

        sendingFileList = null;
        serviceState2 = CCFManagerServiceState.SERVICE_INIT;
        if (this.wifiLock != null) {
            if (this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
        }
        if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
        if (((GlobalVariable) this.getApplicationContext()).shareFromOutside) {
            try {
                WifiApUtils.restoreWifiConfiguration(getApplicationContext(), savedWifiConfig, false);
            } catch (Exception e) {
                FileLogger.writeLog(TAG, "restoreWifiConfiguration Exception. e.message=" + e.getMessage());
                LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                e.printStackTrace();
            }
        }
        
        stopBroadcaster();
        
        if (discoveryThread != null) {
            discoveryThread.kill();
            discoveryThread = null;
        }
    }

    @Override
    public void onCreate() { 
        
        super.onCreate();

        ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(true, this);

        serviceState2 = CCFManagerServiceState.SERVICE_INIT;
        Log.i("mServiceState", "SERVICE_INIT");
        // The file logger is pointed at the latest log directory and then disabled.
        FileLogger.init(((GlobalVariable) getApplicationContext()).getLatestLogDir(), "Log");
        FileLogger.disable();
        FileLogger.writeLog(TAG, "onCreate");
        this.handlerThread = new HandlerThread("CCFServiceThread");
        this.handlerThread.start();
        this.handler = new CCFMessageHandler(this.handlerThread.getLooper(), this);
        
        this.dataCache = new HistoryDatabase(this.getApplicationContext());
        
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The hotspot state action is given as a raw string, since the public WifiManager API has
        // no constant for it.
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

        // Passing the handler as scheduler makes onReceive run on the handler thread, in order
        // with the numbered messages.
        registerReceiver(wifiReceiver, intentFilter, null, this.handler);

        {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Unmount intents carry a file data URI, so the filter needs this scheme to match
            // them.
            actionFilter.addDataScheme("file");

            registerReceiver(mediaReceiver, actionFilter, null, this.handler);
        }
        WifiManager wifiManager = (WifiManager)
                this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A high-performance Wi-Fi lock keeps the radio at full power during transfers; the wake
        // lock keeps the screen on, dimmed.
        this.wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, this.getClass().getName());
        this.wifiLock.setReferenceCounted(false);
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, 
                this.getClass().getName());
        this.wakeLock.setReferenceCounted(false);
        
        this.avatar = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon_release);
        
        // No session has started yet; startReceiving, prepareReceiverWifi and joinGroup2 set the
        // real start time.
        this.sessionStartTime = 0;
    }

    @Override
    public void onDestroy() {
        // This local TAG shadows the class field, so these log lines use a different tag.
        String TAG = "CCFMSG";
        Log.d(TAG, "service destory");

        unregisterReceiver(this.wifiReceiver);
        unregisterReceiver(this.mediaReceiver);
        
        this.dataCache.close();
        if (discoveryThread != null) {
            discoveryThread.kill();
            discoveryThread = null;
        }
        stopBroadcaster();

        ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(false, this);

        this.handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (ShareUtils2.isSenderActive(serviceState2)) {
            disconnect();
            leaveGroup2();
        } else if (ShareUtils2.isReceiverActive(serviceState2)) {
            disconnect();
            releaseAndRestoreWifi(true);
        }
        ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(false, this);
        super.onTaskRemoved(rootIntent);
    }
    
    /*
     * Stops the receiver side when resetState is set, then releases the locks
     * and restores the saved wifi configuration unless the app runs in the
     * alternative mode.
     */
    public final void releaseAndRestoreWifi(boolean resetState) {
        if (resetState) {
            if (serverThread != null) {
                serverThread.shutdown();
            }
            if (discoveryThread != null) {
                discoveryThread.kill();
                discoveryThread = null;
            }
            serviceState2 = CCFManagerServiceState.SERVICE_INIT;
            // Dropping the item list means getReceivedItems returns null until the next item
            // arrives.
            sendingItems = null;
        }
        // With ShareUtils2.enabled set, nothing beyond the optional reset above happens.
        if (!ShareUtils2.enabled) {
            if (this.wifiLock != null) {
                if (this.wifiLock.isHeld()) {
                    this.wifiLock.release();
                }
            }
            if (this.wakeLock != null) {
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
            
            // altMode is set by onPcHostFound, so after a PC transfer the saved Wi-Fi setup is not
            // restored here.
            if (GlobalVariable.altMode == ((GlobalVariable) this.getApplicationContext()).getMode()) {
                Log.d(TAG, "skip restoreWifiConfiguration");
            } else {
                try {
                    WifiApUtils.restoreWifiConfiguration(getApplicationContext(), savedWifiConfig, true);
                } catch (Exception e) {
                    FileLogger.writeLog(TAG, "restoreWifiConfiguration Exception. e.message=" + e.getMessage());
                    LogFileUtils.rotateLatestLog((GlobalVariable) getApplicationContext());
                    e.printStackTrace();
                }
            }
        }
    }

    
}
