/*
 * Android service base that creates one ServiceStateInet on first onCreate, tied to its Handler,
 * and queues the lib start ("unbox"). onDestroy queues the matching shutdown. Subclasses supply
 * the app id and connection listener and receive the prepared lib. onBind hands out a
 * ServiceBinder that holds this service.
 */
package com.teltario.sharerim.ccf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.RegistrationCallback;
import com.intel.stc.utility.StcApplicationId;

public abstract class BaseCcfService extends Service
{
  ServiceStateInet serviceState;
  /**
   * Created with the service object, so it posts to the thread that constructs the service.
   */
  protected Handler mHandler = new Handler();
  ServiceBinder binder = new ServiceBinder(this);

  public abstract StcApplicationId getAppId();

  public abstract StcConnectionListener getConnectionListener();

  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }

  public void onCreate()
  {
    super.onCreate();
    // The null check keeps a single state object if onCreate runs again on this instance.
    if (this.serviceState == null)
      this.serviceState = ServiceStateInet.create(this, this.mHandler);
    this.serviceState.queueUnbox();
  }

  public void onDestroy()
  {
    super.onDestroy();
    this.serviceState.queueShutdown();
  }

  protected abstract void onLibPrepared(StcLib lib);

  public void setPreparedCallback(RegistrationCallback callback, Handler handler)
  {
    Log.d("PERFORMANCE", "setLibPreparedCallback 1");
    // serviceState exists only after onCreate, so calling this earlier throws a
    // NullPointerException.
    this.serviceState.setCallbacks(callback, handler);
    Log.d("PERFORMANCE", "setLibPreparedCallback 2");
  }
}
