/*
 * Exposes Wi-Fi Direct operations as static methods that delegate to one shared control manager.
 * initializePlatform must succeed first: it checks the SDK level, the model whitelist and the P2P
 * system service, then creates the singleton, whose constructor builds the manager, and starts it
 * listening. While the manager is absent, the other operations only log and return false or null.
 * deinitializePlatform stops listening and clears the manager and the singleton, so a later
 * initialize builds fresh ones. The native libraries are loaded when the class initializes.
 */
package com.intel.mw.wfd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import com.intel.stc.utility.StcLog;

import java.io.File;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the class to export the available Wifi Direct functions as static
 * calls.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class WifiP2PPlatformHelper {

    /**
     * Also used as the log tag by the listener classes in this package.
     */
    public static final  String           TAG                      = "WFD-C3";

    /**
     * Singleton instance.
     */
    private static WifiP2PPlatformHelper mSingleInstance          = null;

    /**
     * Main control manager who controls the connection setup. This works as the
     * main controller object for all the methods.
     */
    private static WifiP2PCtrlManager   mP2PCtrlMgr;

    /**
     * Static, and overwritten by each constructed instance.
     */
    private static Context                mContext                 = null;

    /**
     * initializePlatform accepts any SDK level of 14 or above.
     */
    private static final int              SDK_LEVEL_ICS_MIN        = 14;
    private static final int              SDK_LEVEL_ICS_MAX        = 15;

    /**
     * Classpath resource searched for a start tag whose first attribute is Model and equals
     * Build.MODEL.
     */
    private static final String WFD_MODEL_WHITELIST     = "/wfdwhitelist.xml";
    /**
     * If anything exists at this path, every model passes the whitelist check and the XML is not
     * read.
     */
    private static final String WFD_WHITELIST_WILDCARD =  "sdcard/Intel/nowfdwhitelist";
    /**
     * Only attribute index 0 of each tag is examined, so Model must be the first attribute.
     */
    private static final int WFD_WHITELIST_ATTR_MODEL = 0;

    /**
     * Native functions.
     */
    public static native int LoadPlatform();
    public static native int UnloadPlatform();
    public static native int sendPlatformChanged();

    static {
        System.loadLibrary("ccfwebrtc");
        System.loadLibrary("STC");

    }

    /**
     * Returns the whitelist result, which is false for a null context.
     */
    public static boolean allowWFD(Context mContext) {
        boolean allowWFD = false;
        allowWFD = isValidModelForWFD(mContext);

        return allowWFD;
    }

    /**
     * Get the instance of this singleton class.
     */
    public static WifiP2PPlatformHelper getInstance(Context mContext) {
        // The context is used only when the instance is first created. Later calls return the
        // existing instance and ignore their argument.
        if (mSingleInstance == null) {
            // Double checked locking
            synchronized (WifiP2PPlatformHelper.class) {
                if (mSingleInstance == null) {
                    StcLog
                            .logDebug("STCSDK", TAG,
                                    "getInstance(): First time getInstance was invoked!");
                    mSingleInstance = new WifiP2PPlatformHelper(mContext);
                }

            }
        }
        return mSingleInstance;
    }

    /**
     * Private constructor that stores the context and creates the control
     * manager.
     */
    private WifiP2PPlatformHelper(Context aContext) {
        StcLog.logDebug("STCSDK", TAG,
                                    "WifiP2PPlatformHelper(): Initializing Instance");
        mContext = aContext;
        // Assigning the static manager here is what makes the static operations usable.
        mP2PCtrlMgr = new WifiP2PCtrlManager(mContext, WifiP2PPlatformHelper.this);
    }

    /**
     * Check on the platform for all the requirements and prepare the
     * platform for a connection object.
     */
    public static boolean initializePlatform(Context mContext) {

        boolean ret = false;
        StcLog.logDebug("STCSDK", TAG,
                                "initializePlatform(): Entry "
                                + "Current OS [" + Build.VERSION.SDK_INT + "]");
        // ret starts true only on SDK 14 or above. For example, 16 passes and 13 fails, and later
        // checks can still clear it.
        if (Build.VERSION.SDK_INT >= SDK_LEVEL_ICS_MIN) {
            ret = true;
        }

        if (mContext == null) {
            StcLog.logDebug("STCSDK", TAG, "initializePlatform: failed, context is null");
            ret = false;
        } else {
            // The whitelist check runs even when the SDK check failed; both results must be true
            // to continue.
            boolean isWFDValid = WifiP2PPlatformHelper.allowWFD(mContext);
            if (ret && isWFDValid) {
                try {
                    // Looper.prepare throws if this thread already has a looper. That case is
                    // logged and ignored, so initializing again on the same thread still proceeds.
                    Looper.prepare();
                } catch (Exception e) {
                    StcLog.logVerboseThread("STCSDK", TAG,
                            "looper already exists");
                }
                StcLog.logVerboseThread("STCSDK", TAG,
                        "SDK level may have WFD API Support");
                WifiP2pManager mWifiP2PManager;
                mWifiP2PManager = (WifiP2pManager) mContext
                        .getSystemService(Context.WIFI_P2P_SERVICE);

                // A null service means the platform has no Wi-Fi Direct, so no singleton is
                // created and false is returned.
                if (mWifiP2PManager == null) {
                    StcLog.logVerboseThread("STCSDK", TAG, "Platform Doesnot support WFD");
                    ret = false;
                } else {
                    // Initialize the singleton class.
                    WifiP2PPlatformHelper.getInstance(mContext);
                    // getInstance must run first because it is what assigns mP2PCtrlMgr. On a
                    // repeated initialize, the existing manager is reused and told to start
                    // listening again.
                    mP2PCtrlMgr.startListening();
                }
            } else {
                StcLog.logErrorMessage("STCSDK", TAG,"Platform Doesnot support WFD");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Tear down the system
     */
    public static boolean deinitializePlatform() {
        boolean ret = false;
        StcLog.logDebug("STCSDK", TAG,
                                    "deinitializePlatform(): Entry");

        // Returns false when nothing is initialized. Otherwise clearing both fields lets the next
        // initializePlatform construct a new instance and manager.
        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "deinitializePlatform: mP2PCtrlMgr is null");
        } else {
            mP2PCtrlMgr.stopListening();
            mP2PCtrlMgr = null;
            mSingleInstance = null;
            ret = true;
        }

        return ret;
    }

    /**
     * List out all the available devices.
     * @return
     */
    public static boolean discoverPeers() {

        boolean ret = false;
        StcLog.logDebug("STCSDK", TAG,
                                    "discoverPeers(): Entry");

        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "discoverPeers: mP2PCtrlMgr is null");
        } else {
            // The result is whatever the manager reports; it is false when the platform is not
            // initialized.
            ret = mP2PCtrlMgr.discoverPeers();
        }

        return ret;
    }

    /**
     * Connect the device.
     * @param devMacAddr device MAC address
     * @return
     */
    public static boolean connect(String devMacAddr) {

        boolean ret = false;

        // A null address is rejected before the manager is consulted, returning false.
        if (null == devMacAddr) {
            StcLog.logDebug("STCSDK", TAG, "connect: devMacAddr is null");
            return ret;
        }

        StcLog.logDebug("STCSDK", TAG,
                                    "connect(): Entry : " + devMacAddr);

        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "connect: mP2PCtrlMgr is null");
        } else {
            ret = mP2PCtrlMgr.connect(devMacAddr);
        }

        return ret;
    }

    /**
     * Get the available peers.
     * @return
     */
    public static WifiP2pDeviceList getP2PDeviceList() {

        WifiP2pDeviceList lstDevice = null;

        // Returns null when not initialized, so callers must handle a null list.
        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "getP2PDeviceList: mP2PCtrlMgr is null");
        } else {
            lstDevice = mP2PCtrlMgr.getP2PDeviceList();
        }

        return lstDevice;
    }

    /**
     * Returns my IP address.
     * @return
     */
    public static String getMyP2PIPAddr() {
        String myP2PIpAddr = null;

        StcLog.logDebug("STCSDK", TAG,
                                    "getMyP2PIPAddr(): Entry");

        // Returns null when the platform is not initialized.
        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "getMyP2PIPAddr: mP2PCtrlMgr is null");
        } else {
            myP2PIpAddr = mP2PCtrlMgr.getMyP2PIPAddr();
        }

        return myP2PIpAddr;
    }

    /**
     * Disconnect the connection.
     * @return
     */
    public static boolean disconnect() {
        boolean ret = false;

        StcLog.logDebug("STCSDK", TAG,
                                    "disconnect(): Entry");

        // Returns false without a manager; otherwise returns the manager's own result.
        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "disconnect: mP2PCtrlMgr is null");
        } else {
            ret = mP2PCtrlMgr.disconnect();
        }
        return ret;
    }

    public static boolean createGroup() {
        boolean ret = false;
        // Returns false when not initialized; otherwise returns the manager's result.
        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "getP2PDeviceList: mP2PCtrlMgr is null");
        } else {
            ret = mP2PCtrlMgr.createGroup();
        }
        return ret;
    }

    public static String getMyP2PDeviceAddr() {
        String addr = null;

        StcLog.logDebug("STCSDK", TAG,
                                    "getMyP2PDeviceAddr(): Entry");
        // Returns null when the platform is not initialized.
        if (mP2PCtrlMgr == null) {
            StcLog.logDebug("STCSDK", TAG, "getMyP2PDeviceAddr: mP2PCtrlMgr is null");
        } else {
            addr = mP2PCtrlMgr.getMyP2PDeviceAddr();
        }

        return addr;
    }

    /**
     * Returns true if the override path exists, or if the whitelist resource has a start tag whose
     * first attribute is named Model with a value equal to Build.MODEL. It returns false for a
     * null context, a missing resource or any exception. Example: on a device whose Build.MODEL is
     * X, <device Model="X"> passes, but <device Name="Y" Model="X"> does not, because only
     * attribute 0 is read.
     */
    private static boolean isValidModelForWFD(Context mContext) {

        boolean permit = false;
        if (mContext == null) {
            StcLog.logWarning("STCSDK", TAG, "Application context not set!!!");
        } else {
            File f = new File(WFD_WHITELIST_WILDCARD);
            if (f.exists()) {
                permit = true;
            } else {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    factory.setValidating(false);
                    XmlPullParser parser = factory.newPullParser();
                    // The leading slash resolves from the classpath root. A null stream means no
                    // whitelist, so permit stays false.
                    InputStream is = WifiP2PPlatformHelper.class
                            .getResourceAsStream(WFD_MODEL_WHITELIST);
                    if (is != null) {
                        // A null encoding lets the parser detect it from the document.
                        parser.setInput(is, null);

                        // Steps off START_DOCUMENT so the loop starts at the first real event.
                        parser.next();

                        int eventType = parser.getEventType();
                        int count;
                        String modelName;
                        StcLog.logVerboseThread("STCSDK", TAG,
                                "Parsing wfdwhitelist");
                        // Stops at the first matching model or at the end of the document.
                        while (eventType != XmlPullParser.END_DOCUMENT && !permit) {
                            switch (eventType) {
                            case XmlPullParser.START_TAG:

                                if (!permit) {
                                    count = parser.getAttributeCount();
                                    if (count > 0 && parser.getAttributeName(
                                            WFD_WHITELIST_ATTR_MODEL).contentEquals("Model")) {
                                        modelName = parser
                                                .getAttributeValue(
                                                        WFD_WHITELIST_ATTR_MODEL);
                                        if (modelName.contentEquals(Build.MODEL)) {
                                            StcLog.logDebug("STCSDK", TAG,
                                                    "Model Found in the WFD Whitelist");
                                            permit = true;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                            }

                            eventType = parser.next();
                        }

                        is.close();
                    }

                } catch (Exception e) {
                    // Any parse or I/O error is logged and leaves permit false, which denies Wi-Fi
                    // Direct.
                    StcLog.logException("STCSDK", TAG, "isValidModelForWFD", e);
                }
            }
        }
        return permit;
    }

}
