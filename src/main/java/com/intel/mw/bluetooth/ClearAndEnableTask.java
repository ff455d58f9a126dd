/*
 * Resets the Bluetooth helper's lists, reports Bluetooth as started, then notifies the platform
 * layer with the stored Context.
 */
package com.intel.mw.bluetooth;

import android.content.Context;

import com.intel.mw.PlatformHelper;

final class ClearAndEnableTask
    implements Runnable
{

    final Context context;

    ClearAndEnableTask(Context paramContext)
    {
        this.context = paramContext;        
    }

    @Override
    public final void run()
    {
        // Lists are cleared before onEnabled, so the started state begins from empty lists.
        BluetoothHelper.clearLists();
        BluetoothHelper.onEnabled(BluetoothHelper.MODE_STARTED);
        PlatformHelper.PlatformChanged(this.context);
    }
}
