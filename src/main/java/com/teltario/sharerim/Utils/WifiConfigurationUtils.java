/*
 * Snapshots the device's Wi-Fi and hotspot state into a shared GlobalVariable and later puts it
 * back. saveWifiConfiguration must run first. It records whether Wi-Fi is on, whether the access
 * point is on, and the access point configuration, reaching WifiManager's hotspot methods by
 * reflection. Both restore methods read those fields. If the hotspot was on, they turn Wi-Fi off
 * and re-enable the hotspot with the saved or freshly read configuration; otherwise they set Wi-Fi
 * back to its saved state. restoreWifiConfigurationSleep first waits for Wi-Fi to report enabled.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.teltario.sharerim.GlobalVariable;

import java.lang.reflect.Method;

public class WifiConfigurationUtils {
    private static final String TAG = WifiConfigurationUtils.class.getSimpleName();

    public static void saveWifiConfiguration(Context context, GlobalVariable mGlobalVariable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);

        // save original Wifi state
        mGlobalVariable.bWifiEnable = wifiManager.isWifiEnabled();

        // This default is overwritten by the reflected configuration, or by null in the catch, so
        // it never reaches the shared state.
        WifiConfiguration mOriginWifiApConfiguration = new WifiConfiguration();
        try {
            @SuppressWarnings("unchecked")
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            mGlobalVariable.bWifiAPEnable = ((Boolean) method.invoke(wifiManager)).booleanValue();
            method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            mOriginWifiApConfiguration = (WifiConfiguration) method.invoke(wifiManager);
            mGlobalVariable.mOriginWifiApConfiguration = mOriginWifiApConfiguration;

        } catch (Exception e) {
            // A null configuration makes the restore methods re-read the current access point
            // configuration before re-enabling the hotspot.
            mGlobalVariable.mOriginWifiApConfiguration = null;
            e.printStackTrace();
        }
    }

    public static void restoreWifiConfiguration(Context context, GlobalVariable mGlobalVariable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        if (mGlobalVariable.bWifiAPEnable) {
            try {
                // Wi-Fi is switched off first, then the hotspot is re-enabled with the stored
                // configuration.
                wifiManager.setWifiEnabled(false);
                if (mGlobalVariable.mOriginWifiApConfiguration == null) {
                    mGlobalVariable.mOriginWifiApConfiguration =
                            (WifiConfiguration) wifiManager.getClass()
                                    .getMethod("getWifiApConfiguration").invoke(wifiManager);
                }
                Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                        WifiConfiguration.class, boolean.class);
                method.invoke(wifiManager, mGlobalVariable.mOriginWifiApConfiguration, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The hotspot was off when saved, so only the saved Wi-Fi on/off state is reapplied.
            wifiManager.setWifiEnabled(mGlobalVariable.bWifiEnable);
        }
    }

    public static void restoreWifiConfigurationSleep(Context context, GlobalVariable mGlobalVariable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);

        // The counter starts at 12 and the loop breaks once it drops below zero, so it allows 13
        // one-second sleeps (12 down to 0) after the initial one, about 14 seconds in all.
        final int MAX_SLEEP_TIME = 12;
        int nSleepTime = MAX_SLEEP_TIME;
        boolean bWifiStateError = false;

        // sleep 1 sec before checking the Wifi state
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // wait wifi open complete
        while (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
            // sleep 1 second every check.
            if (nSleepTime < 0) {
                // On timeout the method restores nothing.
                bWifiStateError = true;
                break;
            }

            try {
                Thread.sleep(1000);
                // An interrupted sleep skips this decrement, so that pass does not count toward
                // the limit.
                nSleepTime--;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Same restore logic as restoreWifiConfiguration, run only once Wi-Fi reported enabled.
        if (!bWifiStateError) {
            if (mGlobalVariable.bWifiAPEnable) {
                try {
                    wifiManager.setWifiEnabled(false);
                    if (mGlobalVariable.mOriginWifiApConfiguration == null) {
                        mGlobalVariable.mOriginWifiApConfiguration =
                                (WifiConfiguration) wifiManager.getClass()
                                        .getMethod("getWifiApConfiguration").invoke(wifiManager);
                    }
                    Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                            WifiConfiguration.class, boolean.class);
                    method.invoke(wifiManager, mGlobalVariable.mOriginWifiApConfiguration, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                wifiManager.setWifiEnabled(mGlobalVariable.bWifiEnable);
            }
        }
    }
}
