/*
 * Defers handling of a received broadcast Intent to whatever thread runs this task, passing the
 * saved Context, the Intent and its extras to BluetoothListener.ProcessBTListenerIntent.
 */
package com.intel.mw.bluetooth;

import android.content.Context;
import android.content.Intent;

final class BluetoothListenerIntentTask
    implements Runnable
{
    final BluetoothListener listener;
    final Context context;
    final Intent intent;
    
    BluetoothListenerIntentTask( BluetoothListener paramBluetoothListener, Context paramContext, Intent paramIntent)
    {
      this.listener = paramBluetoothListener;
      this.context = paramContext;
      this.intent = paramIntent;
    }
    
    @Override
    public final void run()
    {
      // getExtras() is read when the task runs, not when it is built.
      BluetoothListener.ProcessBTListenerIntent(this.context, this.intent, this.intent.getExtras());
    }
}
