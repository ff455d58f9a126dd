/*
 * Captures a discovered device with its signal strength and, when run, reports both with the saved
 * Context to BluetoothHelper.onDeviceDiscovered on the executing thread.
 */
package com.intel.mw.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

final class DeviceDiscoveredTask
    implements Runnable
{
    final Context context;
    final BluetoothDevice device;
    /**
     * Signal strength as a short, passed through unchanged.
     */
    final short rssi;
    
    DeviceDiscoveredTask(Context paramContext, BluetoothDevice paramBluetoothDevice, short paramShort)
    {
        this.context = paramContext;
        this.device = paramBluetoothDevice;
        this.rssi = paramShort;
    }
    
    @Override
    public final void run()
    {
        BluetoothHelper.onDeviceDiscovered(this.context, this.device, this.rssi);
    }
}
