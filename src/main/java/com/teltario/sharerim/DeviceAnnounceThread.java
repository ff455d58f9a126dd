/*
 * Runs a background loop that repeatedly sends the same UDP payload to every host address on the
 * device's Wi-Fi subnet, on DeviceResponderThread.BROADCAST_RESPONSE_PORT. A normal pass in run()
 * opens a DatagramSocket if none is open and reads the local IPv4 address through
 * getLocalIpAddress(). It reads the Wi-Fi address and prefix through ShareUtils2, sends one packet
 * per target and then sleeps for sleepMillis. The socket field is reused across passes and is
 * closed only after the loop ends, once the thread is interrupted or running is false.
 */
package com.teltario.sharerim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.teltario.sharerim.Utils.ShareUtils2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.commons.net.util.SubnetUtils;

public final class DeviceAnnounceThread extends Thread {
    /**
     * Checked together with the interrupt flag after every pass; either one can end the loop.
     */
    private boolean running;
    /**
     * Pause after each sweep, and before retrying when no local address is found.
     */
    private long sleepMillis;

    private Context mContext = null;
    /**
     * Created lazily in run() and shared by every send; closed and set to null when run() returns.
     */
    private DatagramSocket socket = null;
    /**
     * Announcement payload, sent unchanged to every target address.
     */
    private byte[] packetData = null;

    public DeviceAnnounceThread(Context context, byte[] outInfoByte, boolean needApplyLinear,
            long sleepMillisecond) {
        mContext = context;
        // Cloned so that later changes to the caller's array do not alter what is announced.
        packetData = outInfoByte.clone();
        running = true;
        // Fixed at 10,000 ms, so each pass waits 10 seconds.
        sleepMillis = 10000L;
    }

    /**
     * Returns this device's IPv4 address as four bytes in dotted order, or null when none is
     * found. With Wi-Fi enabled it needs a connected Wi-Fi network and reads the DHCP info.
     * Otherwise it scans the network interfaces for one named wlan0 and takes its first four-byte
     * address. Enumerating interfaces can throw SocketException, which run() catches.
     */
    private byte[] getLocalIpAddress() throws SocketException {
        byte[] retVal = null;
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            NetworkInfo mWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFi != null && mWiFi.isConnected()) {
                // Only use IPv4
                DhcpInfo info = wifiMgr.getDhcpInfo();
                if (info == null) {
                    retVal = null;
                } else {
                    int ipAddr = info.ipAddress;
                    int netmask = info.netmask;
                    int dhcpserver = info.netmask;

                    byte[] rawBytes = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        // DhcpInfo keeps the first octet in the low byte, so shifts of 0, 8, 16
                        // and 24 give the octets in dotted order: 0x0A01A8C0 yields C0, A8, 01,
                        // 0A, which is 192.168.1.10.
                        rawBytes[k] = (byte) ((info.ipAddress >> k * 8) & 0xFF);
                    }
                    retVal = rawBytes;
                }
            }
        } else {
            // When WiFi is not enabled, take the IPv4 address of wlan0
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if ("wlan0".equalsIgnoreCase(ni.getName())) {
                    Enumeration<InetAddress> ias = ni.getInetAddresses();
                    while (ias.hasMoreElements()) {
                        InetAddress ia = ias.nextElement();
                        byte[] bytes = ia.getAddress();
                        if (bytes.length == 4) { // IPv4 only!
                            retVal = bytes;
                            break;
                        }
                    }
                    // Stop scanning other interfaces once wlan0 has given an IPv4 address.
                    if (retVal != null) {
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    @Override
    public void run() {
        Log.d("DeviceBroadcastThread", "broadcast thread start...");
        DatagramPacket packet = null;
        while (true) {
            try {
                // Recreated only when missing or closed, so one socket normally serves every pass.
                if (socket == null || socket.isClosed()) {
                    socket = new DatagramSocket();
                    Log.d("DeviceBroadcastThread", "new socket");
                    socket.setReuseAddress(true);
                }

                int x;
                String ipStr;
                short prefixLength;
                String netMaskForSpecifyAddr;

                byte[] localIp = getLocalIpAddress();
                int ip = ShareUtils2.getWifiIpAddress(mContext);
                // The int is formatted low byte first, so its low byte is the first octet and ip
                // >> 24 is the last octet, which the fallback sweep relies on.
                ipStr = String.format("%d.%d.%d.%d",
                        (ip & 0xFF), (ip >> 8 & 0xFF),
                        (ip >> 16 & 0xFF), (ip >> 24 & 0xFF));

                prefixLength = ShareUtils2.getWifiPrefixLength(mContext);
                // don't broadcast more than 1024
                if (prefixLength < 22)
                    prefixLength = 22;
                // After clamping, a prefix of 20 becomes 22, whose mask covers 2^10 = 1024
                // addresses, while a prefix of 24 is kept and covers 256.
                netMaskForSpecifyAddr = ShareUtils2.netmaskFromPrefix(prefixLength);

                // Without a local address nothing is sent; the thread waits one interval and then
                // tries again.
                if (localIp == null) {
                    Log.d("DeviceBroadcastThread", "cannot get local ip, sleep now");
                    Thread.sleep(sleepMillis);
                } else {
                    Log.d("DeviceBroadcastThread", "Sending announce from: "
                            + InetAddress.getByAddress(localIp).toString() + "/" + prefixLength);

                    if (netMaskForSpecifyAddr != null) {
                        // In commons-net, getAllAddresses lists the usable hosts and by default
                        // leaves out the network and broadcast addresses, so a /24 yields 254
                        // targets, this device's own address among them.
                        String[] ips = new SubnetUtils(
                                ipStr,
                                netMaskForSpecifyAddr).getInfo().getAllAddresses();

                        Log.d("DeviceBroadcastThread", "Sending announce begin");
                        for (int i = 0; i < ips.length; i++) {
                            packet = new DatagramPacket(packetData, packetData.length,
                                    InetAddress.getByName(ips[i]), DeviceResponderThread.BROADCAST_RESPONSE_PORT);

                            // A failed send is logged and skipped, so one unreachable address does
                            // not end the sweep.
                            try {
                                socket.send(packet);
                            } catch (Throwable t) {
                                Log.d("DeviceBroadcastThread", "failed to Sending to "
                                        + ips[i] + ", exception = " + t.getMessage());
                            }
                        }
                        Log.d("DeviceBroadcastThread", "Sending announce end");
                        Thread.sleep(sleepMillis);

                    } else {
                        Log.d("DeviceBroadcastThread", "Sending announce begin");
                        // skip this device's own host number
                        int ownHost = ip >> 24 & 0xFF;
                        if (localIp != null) {
                            for (x = 1; x < 0xFF; x++) {
                                if (x == ownHost) {
                                    continue;
                                }
                                localIp[3] = (byte) x;
                                packet = new DatagramPacket(packetData, packetData.length,
                                        InetAddress.getByAddress(localIp), DeviceResponderThread.BROADCAST_RESPONSE_PORT);
                                try {
                                    socket.send(packet);
                                } catch (Throwable t) {
                                    Log.d("DeviceBroadcastThread", "failed to Sending to "
                                            + x);
                                }
                            }
                        }
                        Log.d("DeviceBroadcastThread", "Sending announce end");
                        Thread.sleep(sleepMillis);
                    }
                }
            } catch (SocketException e) {
                // Socket and address errors end only the current pass; the check after the catch
                // blocks decides whether another pass runs.
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // restore interrupted flag ---> because interrupt flag would
                // be cleared after catch Exception
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (Exception e) {
                // set interrupted flag so the loop stops on unexpected errors
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            // The socket is closed after the loop, so it does not outlive the thread.
            if (Thread.currentThread().isInterrupted() || !running) {
                break;
            }
        }

        if (socket != null) {
            socket.close();
        }
        socket = null;
        Log.d("DeviceBroadcastThread", "broadcast thread stop...");
    }
}
