/*
 * Starts the lib for the service's app unless the state is SHUTDOWN. mStarted guards against
 * starting twice, and the factory's schedule code is stored on the service.
 */
package com.teltario.sharerim.ccf;

import com.intel.stc.slib.StcLibFactory;

final class LibStartRunnable
  implements Runnable
{
  final ServiceStateInet service;

  private LibStartRunnable(ServiceStateInet service)
  {
    this.service = service;
  }

  LibStartRunnable(ServiceStateInet service, byte unused)
  {
    this(service);
  }

  public final void run()
  {
    int i = 0;
    synchronized (this.service)
    {
      if (this.service.currentState != ServiceStateInet.state.SHUTDOWN)
      {
        // Already started: keep the running lib, or restart once if it is gone
        while (this.service.mStarted)
        {
          // Trace: when mStarted is true and the lib exists, the run returns. When the lib is
          // missing, mStarted is cleared, the loop ends, and start runs once.
          if ((i != 0) || (StcLibFactory.getLib(this.service.listener.getAppId().appUuid) != null))
            return;
          this.service.mStarted = false;
          i = 1;
        }
        this.service.mStarted = true;
        this.service.scheduleCode = StcLibFactory.start(this.service.listener.getAppId(), this.service.listener.getConnectionListener(), this.service, this.service.listener);
        return;
      }
      return;
    }
  }
}
