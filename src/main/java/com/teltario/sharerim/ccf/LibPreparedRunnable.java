package com.teltario.sharerim.ccf;

import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.RegistrationCallback;

final class LibPreparedRunnable
  implements Runnable
{
  final StcLib lib;
  final RegistrationCallback callback;
  final ServiceStateInet service;

  LibPreparedRunnable(ServiceStateInet service, StcLib lib, RegistrationCallback callback)
  {
    this.service = service;
    this.lib = lib;
    this.callback = callback;
  }

  /**
   * Passes the lib to the callback when present; with a null lib, onFailure() is called instead.
   */
  public final void run()
  {
    if (this.lib != null)
    {
      this.callback.onLibReady(this.lib);
      return;
    }
    this.callback.onFailure();
  }
}
