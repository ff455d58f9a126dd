/*
 * Keeps time-stamped Bluetooth addresses and answers whether an address was added within the last
 * three minutes, dropping stale entries lazily when they are queried. Both methods lock on the map
 * for their reads and updates.
 */
package com.intel.mw.bluetooth;

import com.intel.stc.utility.StcLog;

import java.util.HashMap;

// Holds Bluetooth addresses seen in the recent past, each with the time it was added
final class RecentAddressList
{
  private long expiryMillis = 0L;
  private HashMap<String, Long> recentAddresses = new HashMap<String, Long>();
  
  RecentAddressList(long paramLong) {
    // Expiry is fixed at 1000 * 60 * 3 = 180000 ms; the constructor argument does not change it.
    expiryMillis = (1000 * 60 * 3);
  }

  final boolean addAddress(String address)
  {
      boolean success = false;
      if (address != null)
      {
              long localLong = System.currentTimeMillis();
              synchronized (recentAddresses) 
              {
                      // Re-adding an address overwrites its timestamp, restarting its three-minute
                      // window.
                      recentAddresses.put(address, Long.valueOf(localLong));
              }
              StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: addToList added [%s] to the list", new Object[] {address }));
              success = true;
      }
      return success;
  }
  
  final boolean isRecent(String address)
  {
      boolean recent = false;
      long curTime = System.currentTimeMillis();

      // A null address or an empty map answers false without taking the lock.
      if ((address != null) && (!recentAddresses.isEmpty()))
      {
              synchronized (recentAddresses) 
              {
                      if (recentAddresses.containsKey(address))
                      {
                              long timeStamp = recentAddresses.get(address).longValue();
                              // Example: added at time t and checked at t + 200000, the age of
                              // 200000 is not below 180000, so the entry is removed and false is
                              // returned; checked at t + 60000 it is still recent.
                              if (curTime - timeStamp < expiryMillis)
                              {
                                      recent = true;
                              } 
                              else 
                              {
                                      // Expired entries are removed only here, when queried;
                                      // addresses never queried again stay in the map.
                                      recentAddresses.remove(address);
                                      StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: isOnList removing [%s] from the list", new Object[] {address }));
                              }
                      }

              }
      }
      
      return recent;
    
  }

}
