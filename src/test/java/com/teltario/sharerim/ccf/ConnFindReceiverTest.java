/*
 * Runs the real CCFManager service together with the send and receive screens, and checks how
 * receivers are found. It covers the UDP query and answer on the LAN, the sessions and invitations
 * of the peer-to-peer platform library, the Wi-Fi scan for receiver hotspots and the discovery
 * timeout. setUp points the platform at a fixed port with two peer ports, creates the service and
 * makes bindService return its binder, so the screens bind to this instance. Peers made by peer()
 * use those ports and are closed in tearDown, which also releases Wi-Fi and the group and destroys
 * the service. waitFor advances both loopers on the test clock while the network threads run in
 * real time.
 */
package com.teltario.sharerim.ccf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.lib.LocalStcLib;
import com.intel.stc.slib.StcLibFactory;
import com.intel.stc.utility.IpcConnection;
import com.intel.stc.utility.StcSession;
import com.teltario.sharerim.DataStructure.WifiAPStateChangedEvt;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Receive.ReceiveActivity;
import com.teltario.sharerim.Send.SendActivity;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Finding a receiver, from the send and receive screens' own start: the LAN query and answer, the
 * platform's sessions and invitations, the Wi-Fi scan for receiver hotspots, and the timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnFindReceiverTest {
    /**
     * The app's platform port; peers use APP_PORT + 1 and + 2, matching stc.platform.peers.
     */
    private static final int APP_PORT = 13110;
    private GlobalVariable app;
    private ServiceController<CCFManager> service;
    private ActivityController<?> screen;
    /**
     * Every peer made by peer() is kept here so tearDown can close it.
     */
    private final List<LocalStcLib> peers = new ArrayList<LocalStcLib>();
    /**
     * Written from onEvent, which EventBus calls on the posting thread, so a thread-safe list is
     * used.
     */
    private final List<WifiAPStateChangedEvt> apStates = new java.util.concurrent.CopyOnWriteArrayList<WifiAPStateChangedEvt>();

    @Before
    public void setUp() {
        // CrashReporter would end the test JVM on a background thread's exception
        Thread.setDefaultUncaughtExceptionHandler(null);
        // the send screen's animations repeat forever: a frame runs each time the clock advances
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, a frame runs only when the clock advances, one every 100
        // ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        app = (GlobalVariable) org.robolectric.RuntimeEnvironment.getApplication();
        // a platform left running by an earlier test would keep its own ports
        StcLibFactory.release(ShareLinkCCFRegisterApp.appId.appUuid);
        // The port properties are set before the service is created, for the platform it starts to
        // read.
        System.setProperty("stc.platform.port", String.valueOf(APP_PORT));
        System.setProperty("stc.platform.peers", "127.0.0.1:" + (APP_PORT + 1) + ",127.0.0.1:" + (APP_PORT + 2));
        service = Robolectric.buildService(CCFManager.class).create();
        // Any bindService for CCFManager receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CCFManager.class),
                service.get().onBind(new Intent(app, CCFManager.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The screen is torn down first; the finally block resets the peers, the service and the
        // properties even if that step throws.
        try {
            if (screen != null)
                screen.pause().stop().destroy();
        } finally {
            for (LocalStcLib peer : peers)
                peer.close();
            service.get().releaseAndRestoreWifi(true);
            service.get().leaveGroup2();
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared so the next test's setUp starts from its own values.
            System.clearProperty("stc.platform.port");
            System.clearProperty("stc.platform.peers");
        }
    }

    @Test
    public void lanReceiverAnswersQueryAndListens() throws Exception {
        // In altMode the receiver listens on the LAN without waiting for a hotspot.
        app.setMode(GlobalVariable.altMode);
        screen = Robolectric.buildActivity(ReceiveActivity.class).setup();
        waitFor(() -> ((AbstractServiceUsingActivity) screen.get()).libPrepared);
        // Two seconds of test clock let the delayed start-up messages run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> service.get().serverSocket != null && service.get().serverSocket.isBound());
        assertEquals(13000, service.get().serverSocket.getLocalPort());

        // a sender elsewhere on the LAN (127.0.0.2) asks on port 13001
        DatagramSocket sender = new DatagramSocket(null);
        sender.setReuseAddress(true);
        sender.bind(new InetSocketAddress("127.0.0.2", 13001));
        sender.setSoTimeout(300);
        byte[] query = "QM{\"SessionID\":\"peer\",\"Name\":\"Alice\"}".getBytes();
        String reply = null;
        // Up to 20 tries, each waiting 300 ms for an answer, because the app's listener may not be
        // up yet.
        for (int i = 0; i < 20 && reply == null; i++) {
            sender.send(new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.1"), 13001));
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            try {
                sender.receive(packet);
                reply = new String(packet.getData(), 0, packet.getLength());
            } catch (SocketTimeoutException e) {
            }
        }
        sender.close();
        assertNotNull("no answer to QM", reply);
        assertTrue(reply, reply.startsWith("RE"));
        // The answer is "RE" followed by JSON: SessionID is the local platform session, Name is
        // the device model and Port is "13000".
        JSONObject json = new JSONObject(reply.substring(2));
        assertEquals(localSession().getSessionUuid().toString(), json.getString("SessionID"));
        assertEquals(app.deviceModel, json.getString("Name"));
        assertEquals("13000", json.getString("Port"));
    }

    @Test
    public void hotspotReceiverListensOnceItsHotspotIsUp() throws Exception {
        // In defaultMode the receiver waits for its hotspot before it listens.
        app.setMode(GlobalVariable.defaultMode);
        // Registered so onEvent collects the AP state events.
        EventBus.getDefault().register(this);
        try {
            screen = Robolectric.buildActivity(ReceiveActivity.class).setup();
            waitFor(() -> ((AbstractServiceUsingActivity) screen.get()).libPrepared);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_WAITING, service.get().getServiceState());
            // No server socket exists before the hotspot is up.
            assertEquals(null, service.get().serverSocket);

            // After this broadcast, the service must open its socket and exactly one
            // WifiAPStateChangedEvt with state 13 must reach the bus.
            app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
            waitFor(() -> service.get().serverSocket != null && service.get().serverSocket.isBound());
            assertEquals(13000, service.get().serverSocket.getLocalPort());
            assertEquals(1, apStates.size());
            assertEquals(13, apStates.get(0).state);
        } finally {
            // Unregistered in finally so posts from later tests do not reach this instance.
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus finds this subscriber by the method name onEvent.
     */
    public void onEvent(WifiAPStateChangedEvt event) {
        apStates.add(event);
    }

    @Test
    public void senderListsLanReceiverThatAnswersItsAnnounce() throws Exception {
        // The announce needs Wi-Fi reported as connected with an address.
        onWifiAt("127.0.0.1");
        DatagramSocket receiver = new DatagramSocket(null);
        receiver.setReuseAddress(true);
        receiver.bind(new InetSocketAddress("127.0.0.2", 13001));
        // Allows up to 15 s for the sender's first query to arrive.
        receiver.setSoTimeout(15000);
        try {
            startSendScreen();
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            receiver.receive(packet);
            String query = new String(packet.getData(), 0, packet.getLength());
            assertTrue(query, query.startsWith("QM"));
            // an answer without a port comes first and is skipped, then a whole one
            byte[] partial = "RE{\"SessionID\":\"lan-ann\",\"Name\":\"Ann\"}".getBytes();
            receiver.send(new DatagramPacket(partial, partial.length, packet.getAddress(), 13001));
            byte[] answer = "RE{\"SessionID\":\"lan-bob\",\"Name\":\"Bob\",\"Port\":\"13000\"}".getBytes();
            receiver.send(new DatagramPacket(answer, answer.length, packet.getAddress(), 13001));
            waitFor(() -> listedReceivers().contains("Bob"));
        } finally {
            receiver.close();
        }
    }

    @Test
    public void platformSessionIsListedAndInvitationCarriesBytesBothWays() throws Exception {
        final BlockingQueue<IpcConnection> accepted = new LinkedBlockingQueue<IpcConnection>();
        // Bob joins on port APP_PORT + 1 and accepts every invitation, queuing the connection it
        // gets.
        final LocalStcLib bob = peer(APP_PORT + 1, "Bob");
        bob.setConnectionListener(new StcConnectionListener() {
            public void onInviteRequest(InviteRequestEvent event) {
                try {
                    accepted.add(bob.acceptInvitation(event.hd(), event.he()));
                } catch (Exception e) {
                    // Wrapped in an unchecked exception because the listener method cannot throw
                    // checked ones.
                    throw new RuntimeException(e);
                }
            }

            public void onInviteResponse(InviteResponseEvent event) {
            }
        });
        startSendScreen();
        waitFor(() -> listedReceivers().contains("Bob"));

        // The row is found by its tag, and tapping it sends the invitation.
        receiverView("Bob").performClick();
        IpcConnection connection = accepted.poll(10, TimeUnit.SECONDS);
        assertNotNull("the invitation did not arrive", connection);
        DataInputStream in = new DataInputStream(connection.getInputStream());
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // the sender's first item is its manifest; answering 0 takes it, each chunk is answered
        JSONObject header = new JSONObject(in.readUTF());
        assertEquals(app.deviceModel, header.getString("sender"));
        out.writeInt(0);
        out.flush();
        byte[] chunk = new byte[in.readInt()];
        in.readFully(chunk);
        out.writeInt(0);
        out.flush();
        assertEquals(0, in.readInt());
        // The chunk is UTF-8 JSON listing one item, the temporary file startSendScreen made.
        JSONObject manifest = new JSONObject(new String(chunk, "UTF-8"));
        assertEquals(1, manifest.getJSONArray("items").length());
        assertEquals(CCFManager.CCFManagerServiceState.SERVICE_SENDER_SENDING, service.get().getServiceState());
        connection.close();
    }

    @Test
    public void busyReceiverRejectsASecondSender() throws Exception {
        screen = Robolectric.buildActivity(ReceiveActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ((AbstractServiceUsingActivity) screen.get()).libPrepared);
        // The receiver's own platform session, which both peers will invite.
        final UUID receiverSession = localSession().getSessionUuid();
        LocalStcLib first = peer(APP_PORT + 1, "Alice");
        LocalStcLib second = peer(APP_PORT + 2, "Carol");
        final BlockingQueue<InviteResponseEvent> firstAnswers = answers(first);
        final BlockingQueue<InviteResponseEvent> secondAnswers = answers(second);
        // Both peers must have discovered the session before they invite it.
        waitFor(() -> knows(first, receiverSession) && knows(second, receiverSession));

        first.inviteSession(receiverSession, (short) 5);
        InviteResponseEvent firstAnswer = firstAnswers.poll(10, TimeUnit.SECONDS);
        assertEquals(InviteResponseEvent.InviteStatus.sqtAccepted, firstAnswer.hg());
        // The accepted first invitation moves the service into receiving.
        waitFor(() -> service.get().getServiceState() == CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING);

        second.inviteSession(receiverSession, (short) 5);
        InviteResponseEvent secondAnswer = secondAnswers.poll(10, TimeUnit.SECONDS);
        // While the service is receiving, the second sender is rejected.
        assertEquals(InviteResponseEvent.InviteStatus.sqtRejected, secondAnswer.hg());
        // the first sender leaves: the receiving session ends
        first.getPreparedSocket(receiverSession, firstAnswer.he()).close();
        waitFor(() -> service.get().getServiceState() != CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING);
    }

    @Test
    public void scanResultWithReceiverHotspotIsListed() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // "SL-Dave" must appear as "Dave", and an ordinary network must not appear at all.
        ScanResult hotspot = ShadowScanResult.newInstance("SL-Dave", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2437);
        ScanResult other = ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -50, 2412);
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(hotspot, other));
        startSendScreen();
        waitFor(() -> listedReceivers().contains("Dave"));
        assertTrue(listedReceivers().toString(), !listedReceivers().contains("HomeNet"));
    }

    @Test
    public void noReceiverWithinTheTimeoutShowsTheTimeoutDialog() throws Exception {
        // The dialog that appears on timeout uses the tag "changelogdialog".
        startSendScreen();
        SendActivity activity = (SendActivity) screen.get();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("changelogdialog"));
        // 31 s of test clock pass without any receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("changelogdialog") != null);
    }

    /**
     * Writes a three-byte temporary .mp3, starts the send screen with the audio action and the
     * from-main extra, and waits for libPrepared.
     */
    private void startSendScreen() throws Exception {
        File item = File.createTempFile("song", ".mp3");
        item.deleteOnExit();
        FileOutputStream stream = new FileOutputStream(item);
        stream.write(new byte[] { 1, 2, 3 });
        stream.close();
        Intent intent = new Intent(app, SendActivity.class).setAction("sharerim.action.send.audio")
                .putExtra("intent.key.file.path", item.getPath()).putExtra("intent.key.from.main", true);
        screen = Robolectric.buildActivity(SendActivity.class, intent).setup();
        waitFor(() -> ((AbstractServiceUsingActivity) screen.get()).libPrepared);
    }

    private LocalStcLib peer(int port, String name) throws Exception {
        // A peer under the app's UUID, listening on its own port and given the app's port to
        // contact.
        LocalStcLib peer = new LocalStcLib(ShareLinkCCFRegisterApp.appId.appUuid, port, "127.0.0.1:" + APP_PORT);
        peers.add(peer);
        peer.setUserName(name);
        peer.setSessionName("Android Phone-1");
        return peer;
    }

    /**
     * Sets a listener that ignores requests and queues each invitation answer the peer receives.
     */
    private static BlockingQueue<InviteResponseEvent> answers(LocalStcLib peer) {
        final BlockingQueue<InviteResponseEvent> answers = new LinkedBlockingQueue<InviteResponseEvent>();
        peer.setConnectionListener(new StcConnectionListener() {
            public void onInviteRequest(InviteRequestEvent event) {
            }

            public void onInviteResponse(InviteResponseEvent event) {
                answers.add(event);
            }
        });
        return answers;
    }

    /**
     * True once the session's UUID is in the peer's session list.
     */
    private static boolean knows(LocalStcLib peer, UUID session) {
        for (StcSession known : peer.getSessionListWithoutAvatar())
            if (known.getSessionUuid().equals(session))
                return true;
        return false;
    }

    /**
     * The app's own session, taken from the library instance kept for the app id.
     */
    private StcSession localSession() throws Exception {
        return StcLibFactory.getLib(ShareLinkCCFRegisterApp.appId.appUuid).queryLocalSession();
    }

    /**
     * Collects the text_receiver labels of the receiver list's children, skipping children without
     * one.
     */
    private List<String> listedReceivers() {
        List<String> names = new ArrayList<String>();
        ViewGroup list = (ViewGroup) screen.get().findViewById(R.id.view_receivering);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text_receiver);
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Matches a child whose tag equals the name, and throws AssertionError when none does.
     */
    private View receiverView(String name) {
        ViewGroup list = (ViewGroup) screen.get().findViewById(R.id.view_receivering);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(list.getChildAt(i).getTag()))
                return list.getChildAt(i);
        throw new AssertionError("no receiver " + name);
    }

    /** Wi-Fi connected with the given address, as DeviceAnnounceThread needs to announce. */
    private void onWifiAt(String address) throws Exception {
        // Sets the same address in the connection info and the DHCP info, and marks Wi-Fi as
        // connected.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = info.getIpAddress();
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main and the service's message loops (their delayed messages follow the test clock) until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, about 20 s of test clock: each round advances the main clock 100 ms,
        // runs the service looper's ready messages, checks the condition, then sleeps 50 ms of
        // real time for the network threads.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(service.get().handler.getLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
