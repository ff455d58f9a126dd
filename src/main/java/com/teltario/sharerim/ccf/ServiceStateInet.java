package com.teltario.sharerim.ccf;

import android.os.Handler;

import com.intel.stc.interfaces.IStcLibComplete;
import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.RegistrationCallback;
import com.intel.stc.slib.StcLibFactory;

import java.util.LinkedList;
import java.util.Queue;

/**
 * BaseCcfService's link to the platform. Starting and shutting down the lib run on the service's
 * handler; the prepared lib goes to the service and then to the registered callback.
 */
final class ServiceStateInet
  implements IStcLibComplete
{
  enum state
  {
    UNBOX,
    SHUTDOWN
  }

  state currentState = state.UNBOX;
  /**
   * The tasks queued so far, in order.
   */
  final Queue<state> taskQueue = new LinkedList<state>();
  StcLib lib;
  final BaseCcfService listener;
  boolean mStarted = false;
  StcLibFactory.ScheduleCode scheduleCode;
  private final Handler handler;
  private RegistrationCallback callback;
  private Handler callbackHandler;

  private ServiceStateInet(BaseCcfService service, Handler handler)
  {
    this.listener = service;
    this.handler = handler;
  }

  static ServiceStateInet create(BaseCcfService service, Handler handler)
  {
    return new ServiceStateInet(service, handler);
  }

  final void queueUnbox()
  {
    synchronized (this)
    {
      this.taskQueue.add(state.UNBOX);
    }
    this.handler.post(new LibStartRunnable(this, (byte)0));
  }

  final void queueShutdown()
  {
    this.handler.post(new LibShutdownRunnable(this, (byte)0));
  }

  /**
   * A callback set after the lib is prepared is called at once (on its handler).
   */
  final void setCallbacks(RegistrationCallback callback, Handler handler)
  {
    StcLib preparedLib;
    synchronized (this)
    {
      this.callback = callback;
      this.callbackHandler = handler;
      preparedLib = this.lib;
    }
    if (preparedLib != null)
      handler.post(new LibPreparedRunnable(this, preparedLib, callback));
  }

  final synchronized StcLib getStcLib()
  {
    return this.lib;
  }

  /**
   * The service prepares a lib it gets; the callback hears of it either way.
   */
  @Override
  public final void onStcLibComplete(StcLib lib)
  {
    RegistrationCallback currentCallback;
    Handler currentHandler;
    synchronized (this)
    {
      this.lib = lib;
      currentCallback = this.callback;
      currentHandler = this.callbackHandler;
    }
    if (lib != null)
      this.listener.onLibPrepared(lib);
    if (currentCallback != null)
      currentHandler.post(new LibPreparedRunnable(this, lib, currentCallback));
  }
}
