/*
 * Compares PendingDevice objects by getRssi() for sorting.
 */
package com.intel.mw.bluetooth;

import java.util.Comparator;

// Orders devices by descending RSSI
final class DeviceComparator implements Comparator
{
  private DeviceComparator()
  {
  }

  DeviceComparator(byte b)
  {
    this();
  }

  @Override
  public final int compare(Object device1, Object device2)
  {
    // The casts mean that any other element type throws ClassCastException.
    PendingDevice tmpPendingDevice1 = (PendingDevice)device1;
    PendingDevice tmpPendingDevice2 = (PendingDevice)device2;
    // Example: an RSSI of -40 against -70 returns -1, so the -40 device sorts first; equal values
    // return 0.
    if (tmpPendingDevice1.getRssi() < tmpPendingDevice2.getRssi())
      return 1;
    if (tmpPendingDevice1.getRssi() > tmpPendingDevice2.getRssi())
      return -1;
    return 0;    
  }

}
