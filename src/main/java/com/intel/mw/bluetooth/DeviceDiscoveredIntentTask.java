/*
 * Holds a Context and an Intent and, when run, hands them to the static
 * DeviceDiscovered.ProcessDeviceDiscoveredIntent, so the intent is processed on whatever thread
 * executes the task.
 */
package com.intel.mw.bluetooth;

import android.content.Context;
import android.content.Intent;

final class DeviceDiscoveredIntentTask
    implements Runnable
{
    final Context context;
    final Intent intent;
    final DeviceDiscovered discovered;
    
    DeviceDiscoveredIntentTask(DeviceDiscovered paramDeviceDiscovered, Context paramContext, Intent paramIntent)
    {
        this.discovered = paramDeviceDiscovered;
        this.context = paramContext;
        this.intent = paramIntent;
    }
    
    @Override
    public final void run()
    {
        DeviceDiscovered.ProcessDeviceDiscoveredIntent(this.context, this.intent);
    }
}
