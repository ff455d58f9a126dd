/*
 * Runnable that moves a ServiceStateInet into SHUTDOWN under the state's lock and queues SHUTDOWN.
 * If a lib was obtained, it asks the in-process service to stop itself when the factory reports an
 * in-process start, then releases the lib for the app uuid.
 */
package com.teltario.sharerim.ccf;

import android.content.ComponentName;
import android.content.Intent;

import com.teltario.sharerim.GlobalVariable;
import com.intel.stc.slib.StcLibFactory;

final class LibShutdownRunnable
  implements Runnable
{
  final ServiceStateInet service;

  private LibShutdownRunnable(ServiceStateInet service)
  {
    this.service = service;
  }

  /**
   * The byte argument only selects this package-visible constructor. Its value is ignored.
   */
  LibShutdownRunnable(ServiceStateInet service, byte unused)
  {
    this(service);
  }

  public final void run()
  {
    synchronized (this.service)
    {
      // Later runs find SHUTDOWN already set and do nothing, so the shutdown happens once.
      if (this.service.currentState != ServiceStateInet.state.SHUTDOWN)
      {
        this.service.currentState = ServiceStateInet.state.SHUTDOWN;
        this.service.taskQueue.add(ServiceStateInet.state.SHUTDOWN);
        if (this.service.lib != null)
        {
          if (StcLibFactory.getScheduleCode() == StcLibFactory.ScheduleCode.inProcStarted)
          {
            int i = GlobalVariable.defaultMode;
            try
            {
              ((GlobalVariable)this.service.listener.getApplicationContext()).getMode();
            }
            catch (Throwable ignored)
            {
            }
            // Ask the in-process service to shut itself down
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this.service.listener.getPackageName(), "com.intel.inproclib.InProcService"));
            intent.putExtra("_IN_PROC_SHUTDOWN", true);
            // Failures to reach the in-process service are swallowed so that the release below
            // still runs.
            try
            {
              this.service.listener.startService(intent);
            }
            catch (Exception ignored)
            {
            }
          }
          // Runs whenever a lib exists, whether or not it was started in-process.
          StcLibFactory.release(this.service.listener.getAppId().appUuid);
        }
      }
      return;
    }
  }
}
