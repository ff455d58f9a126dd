package com.teltario.sharerim.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the send and receive screens, the service and the discovery threads.
 */
public final class ShareUtils2 {

    /**
     * Test mode (R.bool.TEST_DROID): no analytics, no Wi-Fi or hotspot changes.
     */
    public static boolean enabled = false;

    /**
     * A receiver's hotspot SSID is this prefix followed by its device name.
     */
    private static final String SL_PREFIX = "SL-";

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * WifiInfo.getSSID() and saved configurations quote the SSID; scan results do not.
     */
    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String encodeSlId(String name) {
        return SL_PREFIX + (name == null ? "" : name);
    }

    public static boolean isSlId(String ssid) {
        ssid = unquote(ssid);
        return ssid != null && ssid.startsWith(SL_PREFIX);
    }

    /**
     * The device name inside an SL id; any other name is returned as it is.
     */
    public static String decodeSlId(String slId) {
        String ssid = unquote(slId);
        if (isSlId(ssid)) {
            return ssid.substring(SL_PREFIX.length());
        }
        return ssid;
    }

    /**
     * The name to show for a scanned SSID.
     */
    public static String parseSlId(String ssid) {
        return decodeSlId(ssid);
    }

    /**
     * Takes a CCFManager.CCFManagerServiceState; its SERVICE_SENDER_* phases are the sender role.
     */
    public static boolean isSenderState(Enum<?> state) {
        return state != null && state.name().startsWith("SERVICE_SENDER_");
    }

    /**
     * SERVICE_RECEIVER_* phases (waiting, receiving, finish) are the receiver role.
     */
    public static boolean isReceiverState(Enum<?> state) {
        return state != null && state.name().startsWith("SERVICE_RECEIVER_");
    }

    public static boolean isSenderActive(Enum<?> state) {
        return isSenderState(state);
    }

    public static boolean isReceiverActive(Enum<?> state) {
        return isReceiverState(state);
    }

    /**
     * The system analytics setting "asus_analytics"; only 1 counts as on.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "asus_analytics", 0) == 1;
    }

    /**
     * IPv4 address as WifiInfo gives it (first octet in the lowest byte). When Wi-Fi has none
     * (this device is the hotspot), the address of wlan0; 0 when there is none.
     */
    public static int getWifiIpAddress(Context context) {
        int ip = 0;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                ip = info.getIpAddress();
            }
        }
        if (ip == 0) {
            byte[] bytes = getWlanAddress();
            if (bytes != null) {
                ip = (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8
                        | (bytes[0] & 0xff);
            }
        }
        return ip;
    }

    private static byte[] getWlanAddress() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            if (ni != null) {
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    byte[] bytes = addresses.nextElement().getAddress();
                    if (bytes.length == 4) {
                        return bytes;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ShareUtils2", "no wlan0 address: " + e);
        }
        return null;
    }

    /**
     * Prefix length of the interface holding the Wi-Fi address; 24 when it cannot be found.
     */
    public static short getWifiPrefixLength(Context context) {
        int ip = getWifiIpAddress(context);
        if (ip != 0) {
            try {
                InetAddress address = InetAddress.getByAddress(new byte[] {(byte) ip,
                        (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
                NetworkInterface ni = NetworkInterface.getByInetAddress(address);
                if (ni != null) {
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        if (address.equals(ia.getAddress())) {
                            return ia.getNetworkPrefixLength();
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("ShareUtils2", "getWifiPrefixLength: " + e);
            }
        }
        return 24;
    }

    /**
     * Dotted netmask of a prefix length: 24 gives "255.255.255.0". Null outside 0 to 32.
     */
    public static String netmaskFromPrefix(short prefixLength) {
        if (prefixLength < 0 || prefixLength > 32) {
            return null;
        }
        long mask = prefixLength == 0 ? 0 : (0xffffffffL << (32 - prefixLength)) & 0xffffffffL;
        return String.format(Locale.US, "%d.%d.%d.%d", (mask >> 24) & 0xff, (mask >> 16) & 0xff,
                (mask >> 8) & 0xff, mask & 0xff);
    }

    /**
     * An id made once per installation and kept in the app's preferences.
     */
    public static String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
        String id = prefs.getString("unique.id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("unique.id", id).commit();
        }
        return id;
    }

    /**
     * "1.5 MB" style size.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " " + SIZE_UNITS[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * "done / total", e.g. "1.0 MB / 4.0 MB".
     */
    public static String formatStorageUsage(double total, double done) {
        return formatFileSize((long) done) + " / " + formatFileSize((long) total);
    }

    /**
     * Analytics label of a file size, e.g. "1MB - 10MB".
     */
    public static String getSizeRange(long size) {
        final long mb = 1024L * 1024L;
        if (size < mb) {
            return "< 1MB";
        } else if (size < 10 * mb) {
            return "1MB - 10MB";
        } else if (size < 100 * mb) {
            return "10MB - 100MB";
        } else if (size < 1024 * mb) {
            return "100MB - 1GB";
        }
        return "> 1GB";
    }

    /**
     * Analytics label of a duration in seconds, e.g. "10s - 30s".
     */
    public static String formatDuration(long seconds) {
        if (seconds < 10) {
            return "< 10s";
        } else if (seconds < 30) {
            return "10s - 30s";
        } else if (seconds < 60) {
            return "30s - 1min";
        } else if (seconds < 300) {
            return "1min - 5min";
        } else if (seconds < 1800) {
            return "5min - 30min";
        }
        return "> 30min";
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Writes the text to name.ext in the cache folder and returns its file URI; null on failure.
     */
    public static Uri saveContentToFile(Context context, String content, String name, String ext) {
        String safeName = (name == null || name.length() == 0 ? "content" : name)
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(context.getCacheDir(), safeName + "." + ext);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(content == null ? "" : content);
            writer.flush();
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e("ShareUtils2", "saveContentToFile failed: " + e);
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A plain path or file URI gets a media scan; documents in a SAF tree are left to their
     * provider.
     */
    public static void scanFile(Context context, String uriString) {
        if (uriString == null) {
            return;
        }
        Uri uri = Uri.parse(uriString);
        String path = uri.getScheme() == null ? uriString
                : ("file".equals(uri.getScheme()) ? uri.getPath() : null);
        if (path != null) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {path}, null, null);
        }
    }

    /**
     * Opens a sent or received item with the app that views its type. uriString is a URI (a
     * SAF document when preferUri is set) or a plain path.
     */
    public static void openItem(Context context, ConstantValue.ContentType type, String uriString,
            String mimeType, boolean preferUri) {
        if (uriString == null) {
            return;
        }
        Uri uri = Uri.parse(uriString);
        if (!preferUri && uri.getScheme() == null) {
            uri = Uri.fromFile(new File(uriString));
        }
        String mime = mimeType;
        if (type == ConstantValue.ContentType.TYPE_FOLDER) {
            mime = "content".equals(uri.getScheme()) ? "vnd.android.document/directory" : "resource/folder";
        } else if (mime == null || mime.length() == 0) {
            mime = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("ShareUtils2", "no app opens " + uri + " (" + mime + ")");
        } catch (RuntimeException e) {
            Log.e("ShareUtils2", "cannot open " + uri + ": " + e);
        }
    }
}
