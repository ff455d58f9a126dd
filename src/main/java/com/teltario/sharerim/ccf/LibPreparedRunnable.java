package com.teltario.sharerim.ccf;

import com.intel.stc.lib.StcLib;

final class LibPreparedRunnable
  implements Runnable
{
  final StcLib lib;
  final com.intel.stc.slib.a_2 callback;
  final ServiceStateInet service;

  LibPreparedRunnable(ServiceStateInet paramServiceStateInet, StcLib paramStcLib, com.intel.stc.slib.a_2 paramCallback)
  {
    this.service = paramServiceStateInet;
    this.lib = paramStcLib;
    this.callback = paramCallback;
  }

  /**
   * Passes the lib to the callback when present; with a null lib, ge() is called instead.
   */
  public final void run()
  {
    if (this.lib != null)
    {
      this.callback.a(this.lib);
      return;
    }
    this.callback.ge();
  }
}
