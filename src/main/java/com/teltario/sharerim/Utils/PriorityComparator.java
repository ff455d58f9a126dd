/*
 * Orders raw-typed WifiConfiguration objects by ascending priority, by subtracting the second
 * priority from the first. connectToNetwork uses it when it renumbers saved networks.
 */
package com.teltario.sharerim.Utils;

import android.net.wifi.WifiConfiguration;

import java.util.Comparator;

final class PriorityComparator implements Comparator {
    public final int compare(Object obj, Object obj2)
    {
        return ((WifiConfiguration)obj).priority - ((WifiConfiguration)obj2).priority;
    }
}
