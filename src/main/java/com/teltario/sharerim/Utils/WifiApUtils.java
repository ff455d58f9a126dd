/*
 * Saves, changes and restores the device's Wi-Fi and hotspot state, mostly through hidden
 * WifiManager methods reached by reflection. saveWifiConfiguration fills a HotspotConfig with both
 * radio states, a parcel copy of a hotspot configuration and the quoted SSID of the connected
 * network. restoreWifiConfiguration later reads that object to put the hotspot and Wi-Fi back and
 * to reconnect through connectToNetwork. When WifiConfiguration declares an mWifiApProfile field,
 * setWifiApConfig and enableWifiAp first copy SSID, key and security settings into that profile
 * via patchWifiApProfile, and getSsid reads the SSID from it. Reflection failures are caught and
 * printed.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.DataStructure.HotspotConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class WifiApUtils {

	public static WifiConfiguration getWifiApConfig(WifiManager wifiManager)
	{
		// Stays null when the hidden getWifiApConfiguration method is missing or any of the four
		// caught reflection errors occurs.
		WifiConfiguration config = null;
		try {
			Method getWifiApConfiguration = null;
			getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return config;
	}

	public static HotspotConfig saveWifiConfiguration(HotspotConfig config,
	                                          WifiManager wifiManager,
	                                          WifiConfiguration wifiApConfiguration) {
	    Log.w("WifiConfigurationUtils", "WifiConfiguration: start saveWifiConfiguration");
	    FileLogger.writeLog("WifiConfigurationUtils", "WifiConfiguration: start saveWifiConfiguration");
	    if(config == null)
	    {
	    	// A null input gets a fresh HotspotConfig, so the caller always receives a filled
	    	// object.
	    	config = new HotspotConfig();
	    	Log.w("WifiConfigurationUtils", "WifiConfiguration mSavedConfigurationStatus null in saveWifiConfiguration");
	    }

	    // hotspotEnabled records whether the Wi-Fi radio is on, and wifiEnabled below records
	    // whether the hotspot is on. restoreWifiConfiguration reads both fields with these same
	    // meanings.
	    config.hotspotEnabled = wifiManager.isWifiEnabled();
	    try {
	        Method isWifiApEnabledMethod = null;
	        isWifiApEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
	        config.wifiEnabled = (Boolean) isWifiApEnabledMethod.invoke(wifiManager);

	        Method getWifiApConfiguration = null;
	        getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
	        // deep copy of wifiApConfiguration
	        Parcel p = Parcel.obtain();
	        // setDataPosition(0) rewinds the parcel so readValue starts at the written value, and
	        // recycle returns the parcel to the pool. If wifiApConfiguration is null, the value
	        // read back is null, the SSID log line throws, and the catch leaves wifiConfig null.
	        p.writeValue(wifiApConfiguration);
	        p.setDataPosition(0);
	        config.wifiConfig = (WifiConfiguration) p.readValue(WifiConfiguration.class.getClassLoader());
	        p.recycle();
	        Log.w("WifiConfigurationUtils", "WifiConfiguration: actually saved ssid: " + config.wifiConfig.SSID);
	    } catch (Exception e) {
	        // Any failure in the block, including a missing hidden method, leaves wifiConfig null.
	        // wifiEnabled keeps any value set before the failure.
	        config.wifiConfig = null;
	        e.printStackTrace();
	    }
	    // If wifi is connected to a network, save its quoted SSID
	    if( wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null ){
	    	// getNetworkId is -1 when the device is not on a saved network. In that case, or when
	    	// Wi-Fi is off, password keeps whatever the passed HotspotConfig already held.
	    	int networkid = wifiManager.getConnectionInfo().getNetworkId();
	    	String curSsid = wifiManager.getConnectionInfo().getSSID();
	        if( -1 != networkid && curSsid != null){
	        	// Quotes are added only when the SSID has neither a leading nor a trailing quote,
	        	// so MyNet becomes "MyNet". The result goes into the password field, which restore
	        	// later passes to connectToNetwork as the SSID.
	        	if (!curSsid.startsWith("\"") && !curSsid.endsWith("\"")) {
	                curSsid = "\"" + curSsid + "\"";
	              }
	        	config.password = curSsid;
	        }
	    }
	    return config;
	}

	public static void restoreWifiConfiguration(Context context, HotspotConfig config, boolean savedHotspotConfigured) {
	    Log.w("WifiConfigurationUtils", "WifiConfiguration: start restoreWifiConfiguration");
	    FileLogger.writeLog("WifiConfigurationUtils", "WifiConfiguration: start restoreWifiConfiguration");
	    // A null config means nothing was saved, so no radio state is changed.
	    if (config == null) {
	        return;
	    }
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    // This branch runs when the hotspot was on at save time. Wi-Fi is turned off first, the
	    // saved configuration is filled from the current hotspot configuration if it is null, then
	    // the hotspot is turned off and back on with it.
	    if (config.wifiEnabled) {
	        // Shut off wifi first
	        if (wifiManager.isWifiEnabled()) {
	            wifiManager.setWifiEnabled(false);
	        }
	        try {
	            if (config.wifiConfig == null) {
	            	Log.w("WifiConfigurationUtils", "WifiConfiguration mSavedConfigurationStatus.mSavedConfiguration null in restoreWifiConfiguration");
	            	Method getConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
	            	config.wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);
                }
	            // Turn off Wifi AP, then turn it on again with the saved configuration
	            enableWifiAp(wifiManager, null, false);
	            Method wifiApMethod = null;
	            wifiApMethod = wifiManager.getClass().getMethod(
	                    "setWifiApEnabled",
	                    WifiConfiguration.class, boolean.class);
	            // setWifiApEnabled is called directly here, so the saved configuration is not
	            // passed through patchWifiApProfile on this path, unlike in enableWifiAp.
	            wifiApMethod.invoke(wifiManager,
	            		config.wifiConfig,
	                    true);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    } else if (savedHotspotConfigured) {
	    	// Reset Hotspot configuration (except for state) to old values
	        try {
	        	// Turn off wifi AP first
	            enableWifiAp(wifiManager, null, false);
	            // This branch runs when the hotspot was off at save time but
	            // savedHotspotConfigured is set. The hotspot is switched off and only the stored
	            // configuration is written back. If wifiConfig is null, the log line after the
	            // write throws, and the catch absorbs it.
	            setWifiApConfig(wifiManager, config.wifiConfig);
	            Log.w("WifiConfigurationUtils", "WifiConfiguration: actually restore ssid: " + config.wifiConfig.SSID);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    // Wi-Fi is then put back to its saved on/off state. In the first branch Wi-Fi was switched
	    // off, so it comes back on here if it was on at save time.
	    if ( wifiManager.isWifiEnabled() != config.hotspotEnabled ) {
	        wifiManager.setWifiEnabled(config.hotspotEnabled);
	    }
	    if (config.hotspotEnabled) {
	        // password must not be null here. An empty password skips the reconnect; otherwise it
	        // is the quoted SSID recorded at save time.
	        if (!config.password.isEmpty()) {
	            connectToNetwork(wifiManager, config.password);
	        }
	    }
	}

	public static void saveSoftwareApPreference(Context context, boolean useSoftwareAP, String str)
	{
		try
		{
			Log.w("WifiConfigurationUtils", "Switch ConnectionTag: CONNECT_SWAP_FROM_SHARERIM = " + useSoftwareAP + ", Tag = " + str);
			SharedPreferences share = context.getSharedPreferences("com.teltario.sharerim", Context.MODE_MULTI_PROCESS);
		    SharedPreferences.Editor editor = share.edit();
		    editor.putBoolean("com.teltario.sharerim.connect.softwareAP", useSoftwareAP);
		    editor.apply();
		}
		catch(NullPointerException ne)
		{
			ne.printStackTrace();
		}
	}

	private static void patchWifiApProfile(WifiConfiguration config)
	{
		try
		{
			// Some devices keep the hotspot settings in a separate mWifiApProfile object.
			Field wifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			wifiApProfileField.setAccessible(true);
			// A null config makes Field.get throw a NullPointerException, which ends the patch in
			// the catch. enableWifiAp passes null when restore turns the hotspot off.
			Object mWifiApProfile = wifiApProfileField.get(config);
			wifiApProfileField.setAccessible(false);
			if(mWifiApProfile != null)
			{
				Field fields [] = mWifiApProfile.getClass().getDeclaredFields();
				for (int i = 0; i <fields.length ; i ++)
				{
					Log.e("WifiConfigurationUtils", i + " found api: " + fields[i].getName() + " type:" + fields[i].toString());
				}

				// A missing field throws and stops the method. Any fields written before it stay
				// written.
				Field sleepPolicyField = mWifiApProfile.getClass().getDeclaredField("sleepPolicy");
				sleepPolicyField.setAccessible(true);
				sleepPolicyField.set(mWifiApProfile, 2);
				sleepPolicyField.setAccessible(false);
				if (fields.length > 24)
				{
					fields[24].setAccessible(true);
					Log.e("WifiConfigurationUtils", "found api: " + fields[24].getName() + " value:" + fields[24].get(mWifiApProfile));
					fields[24].setAccessible(false);
				}
				//  Update AP information
				Field ssidField = mWifiApProfile.getClass().getDeclaredField("SSID");
				ssidField.setAccessible(true);
				ssidField.set(mWifiApProfile, config.SSID);
				ssidField.setAccessible(false);
				Field keyField = mWifiApProfile.getClass().getDeclaredField("key");
				keyField.setAccessible(true);
				keyField.set(mWifiApProfile, config.preSharedKey);
				keyField.setAccessible(false);
				Field dhcpField = mWifiApProfile.getClass().getDeclaredField("dhcpEnable");
				dhcpField.setAccessible(true);
				dhcpField.setInt(mWifiApProfile, 1); // Enable
				dhcpField.setAccessible(false);
				// Use the profile's WPA2 value as its secure type.
				Field secProt = mWifiApProfile.getClass().getDeclaredField("WPA2");
				secProt.setAccessible(true);
				Object securityProtocol = secProt.get(mWifiApProfile);
				secProt.setAccessible(false);
				Field secureTypeField = mWifiApProfile.getClass().getDeclaredField("secureType");
				secureTypeField.setAccessible(true);
				secureTypeField.set(mWifiApProfile, securityProtocol);
				secureTypeField.setAccessible(false);

			}
		}
		catch (Exception e)
		{
			// The profile is missing or differs on this device; nothing more is patched.
			e.printStackTrace();
		}
	}
	private static boolean setWifiApConfig(WifiManager wifiManager, WifiConfiguration wc)
	{
		// Returns the Boolean from setWifiApConfiguration, or false when the method is missing or
		// the call fails.
		boolean enable = false;
		Method method = null;
		Boolean support_muliti_channel = true;
		try
		{
			// getDeclaredField throws NoSuchFieldException instead of returning null, so the catch
			// is what turns profile patching off.
			if(WifiConfiguration.class.getDeclaredField("mWifiApProfile") ==null)
			{
				support_muliti_channel = false;
			}
		}
		catch (NoSuchFieldException ne)
		{
			support_muliti_channel = false;
		}
		if(support_muliti_channel)
		{
			patchWifiApProfile(wc);
		}
		try {
			method= wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			enable  = (Boolean) method.invoke(wifiManager, wc);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return enable;
	}

	public static boolean enableWifiAp(WifiManager wifiManager, WifiConfiguration wc, boolean enabled)
	{
		// Runs the same profile check and patch as setWifiApConfig, then calls setWifiApEnabled
		// with wc and enabled. Returns that call's Boolean, or false on any of the caught
		// reflection errors.
		boolean enable = false;
		Method method = null;
		Boolean support_muliti_channel = true;

		try
		{
			if(WifiConfiguration.class.getDeclaredField("mWifiApProfile") ==null)
			{
				support_muliti_channel = false;
			}
		}
		catch (NoSuchFieldException ne)
		{
			support_muliti_channel = false;
		}
		if(support_muliti_channel)
		{
			patchWifiApProfile(wc);
		}
		try {
			method= wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			enable  = (Boolean) method.invoke(wifiManager, wc, enabled);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return enable;
	}

	public static boolean connectToNetwork(WifiManager wifiManager, String strSSID) {
	    // Returns false when there are no saved networks or none matches.
	    boolean result = false;
	    List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();

	    if (existingConfigs != null && existingConfigs.size() > 0) {
	        // Use the first saved network whose SSID matches
	        for (WifiConfiguration existingConfig : existingConfigs) {
	            // strSSID is quoted before comparing, so both MyNet and "MyNet" match a saved
	            // entry whose SSID is "MyNet". Only the first match is used.
	            if (existingConfig.SSID != null  && existingConfig.SSID.equals(quoteSsid(strSSID))) {
	                // The new priority is one above the highest saved priority: saved priorities
	                // 3, 7 and 5 give 8.
	                int maxPriority = 0;
	                List<WifiConfiguration> configNetworks = wifiManager.getConfiguredNetworks();
	                for (WifiConfiguration config : configNetworks) {
	                    maxPriority = config.priority > maxPriority ? config.priority : maxPriority;
	                }

	                int priority = maxPriority + 1;

	                // At 999999 or more, every saved network is renumbered 0 to n-1 in ascending
	                // priority order. The target then gets n, putting it above all of them: with
	                // three saved networks, they become 0, 1 and 2, and the target is set to 3.
	                if (priority >= 999999) {
	                    // We have reached the maximum possible priority value,
	                    // so we need to reorder all the current remembered SSIDs

	                    List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
	                    Collections.sort(networks, new PriorityComparator());
	                    int newPriority = networks.size();

	                    for (int y = 0; y < newPriority; y++) {
	                        WifiConfiguration network = networks.get(y);
	                        network.priority = y;
	                        wifiManager.updateNetwork(network);
	                    }
	                    wifiManager.saveConfiguration();
	                    priority = newPriority;
	                }

	                // update this configuration's priority
	                existingConfig.priority = priority;
	                wifiManager.updateNetwork(existingConfig);

	                // Note that true is passed as the second argument which will
	                // ensure that all other configurations are disabled. Which is
	                // what we want as only one can be enabled at a time.
	                wifiManager.saveConfiguration();
	                // Returns enableNetwork's result for the matched network, then stops
	                // searching.
	                result = wifiManager.enableNetwork(existingConfig.networkId, true);
	                break;
	            }
	        }
	    }

	    return result;
	}

	public static String quoteSsid(String ssid) {
        // Null or empty input gives an empty string. A string of at least two characters that
        // starts and ends with a quote is returned unchanged. Anything else is wrapped in quotes,
        // so a lone quote character becomes three quotes.
        if (TextUtils.isEmpty(ssid)) {
            return "";
        } else {
            int lastIndex = ssid.length() - 1;
            if (lastIndex > 0 && ssid.charAt(0) == '"' && ssid.charAt(lastIndex) == '"') {
                return ssid;
            } else {
                return "\"" + ssid + "\"";
            }
        }
    }

	public static String getSsid(WifiConfiguration config)
	{
		// When the profile field exists, the profile's SSID is preferred, then config.SSID. If the
		// profile object itself is null, the method returns null without reading config.SSID.
		boolean support_muliti_channel = true;
		try
		{
			if(WifiConfiguration.class.getDeclaredField("mWifiApProfile") ==null)
			{
				support_muliti_channel = false;
			}
		}
		catch (NoSuchFieldException ne)
		{
			support_muliti_channel = false;
		}

		if(support_muliti_channel)
		{
			String ssid = null;
			try
			{
				Field wifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
				wifiApProfileField.setAccessible(true);
				Object mWifiApProfile = wifiApProfileField.get(config);
				wifiApProfileField.setAccessible(false);
				if(mWifiApProfile !=null)
				{
					Field ssidField = mWifiApProfile.getClass().getDeclaredField("SSID");
					ssidField.setAccessible(true);
					Object SSID  = ssidField.get(mWifiApProfile);
					if(SSID !=null)
					{
						ssid = new String( (String)SSID );
					}
					else if(config.SSID !=null)
					{
						ssid = new String(config.SSID);
					}
					ssidField.setAccessible(false);
					return ssid;
				}
			}
			catch(Exception ne)
			{
				ne.printStackTrace();
				// Any failure leaves ssid as it stood before the failure, which is null unless an
				// SSID was already read.
				return ssid;
			}
		}
		else
		{
			// Without the profile field, config.SSID is returned as a new String, or null when it
			// is unset.
			if(config.SSID !=null)
			{
				return new String(config.SSID);
			}
		}
		return null;
	}

	public static boolean isApEnabled(WifiManager wifiManager)
	{
		// getDeclaredMethod finds only methods declared on the runtime WifiManager class itself,
		// and setAccessible allows non-public ones. Any of the caught failures returns false.
		Boolean ret = false;
		Method method;
		try {
			method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			Object enabled = (Object) method.invoke(wifiManager);
			ret = ((Boolean) enabled).booleanValue();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
