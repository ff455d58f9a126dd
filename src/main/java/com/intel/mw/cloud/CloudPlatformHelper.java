package com.intel.mw.cloud;

/**
 *         CloudPlatformHelper is a STC SDK integration class. It loads the
 *         native libraries and provides the proxy settings.
 */
public class CloudPlatformHelper {
    private static String tag = "CloudJNI";

    static {
        // Both libraries load once, when this class is first used. "ccfwebrtc" loads before "STC",
        // and a missing library fails class initialization with UnsatisfiedLinkError.
        System.loadLibrary("ccfwebrtc");
        System.loadLibrary("STC");
    }

    /**
     * Get proxy address.
     *
     * @return Proxy address.
     */
    public static String getProxyAddress() {
        String ip = System.getProperty("https.proxyHost");
        if (null == ip) {
            // An unset property gives an empty string, so callers never get null.
            ip = "";
        }
        return ip;
    }

    /**
     * Get proxy port.
     *
     * @return Proxy port.
     */
    public static int getProxyPort() {
        int port = 0;
        String proxyPort = System.getProperty("https.proxyPort");
        if (null != proxyPort) {
            // An unset property gives 0. A non-numeric value throws NumberFormatException.
            port = Integer.parseInt(proxyPort);
        }
        return port;
    }

}
