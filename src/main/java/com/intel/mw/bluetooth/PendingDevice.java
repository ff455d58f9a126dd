/*
 * Per-device record kept in the pending-connect queue: the remote device, whether it is known as
 * STC, its channel, timing, retry and failure counts, and the RSSI used to order it. Fields are
 * unsynchronized; callers in this package read and write them directly or through the accessors.
 */
package com.intel.mw.bluetooth;

import android.bluetooth.BluetoothDevice;

final class PendingDevice
{
  BluetoothDevice device;
  /**
   * Written directly by the connect processor after a successful kickoff.
   */
  boolean isStc = false;
  private long lastConnectTime = 0L;
  private long lastCheckTime = -1L;
  /**
   * Passed to kickoffConnection together with the address; starts at -1.
   */
  int port = -1;
  private int retryCount = 0;
  private boolean disconnecting = false;
  /**
   * Zero when built with the one-argument constructor.
   */
  private short rssi = 0;
  private int failureCount = 0;
  
  public PendingDevice(BluetoothDevice device)
  {
    this.device = device;
  }

  public PendingDevice(BluetoothDevice device, short rssi)
  {
    this.device = device;
    this.rssi = rssi;
  }

  public final void setDisconnecting(boolean disconnecting)
  {
    this.disconnecting = disconnecting;
  }

  public final void setRssi(short rssi)
  {
    this.rssi = rssi;
  }

  public final void setRetryCount(int retryCount)
  {
    this.retryCount = retryCount;
  }

  public final void setFailureCount(int failureCount)
  {
    // Clamped so the count never exceeds 5; setFailureCount(7) stores 5.
    if (failureCount >= 5)
      this.failureCount = 5;
    else
      this.failureCount = failureCount;
  }

  public final boolean isStc()
  {
    return this.isStc;
  }

  public final long getLastConnectTime()
  {
    return this.lastConnectTime;
  }

  public final long getLastCheckTime()
  {
    return this.lastCheckTime;
  }

  public final BluetoothDevice getDevice()
  {
    return this.device;
  }

  public final short getRssi()
  {
    return this.rssi;
  }

  public final int getRetryCount()
  {
    return this.retryCount;
  }

  public final int getFailureCount()
  {
    return this.failureCount;
  }

  public final boolean isDisconnecting()
  {
    return this.disconnecting;
  }

  public final String getAddress()
  {
    // Throws NullPointerException if device is null.
    return this.device.getAddress();
  }
  
  public final void setLastConnectTime(long paramLong) {
		lastConnectTime = paramLong;
	}
	public final void setLastCheckTime(long paramLong) {
		lastCheckTime = paramLong;
	}
}
