package com.teltario.sharerim.ccf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.intel.stc.lib.StcLib;
import com.intel.stc.slib.RegistrationCallback;

/**
 * Base of the send and receive screens: starts and binds CCFManager, and calls onLibraryReady
 * once the service's lib is prepared. Connection results come through onResult2.
 */
public abstract class AbstractServiceUsingActivity extends AppCompatActivity
  implements BoolCallback, RegistrationCallback
{
  public CCFManager ccfManager;
  public boolean wantsBind = false;
  /**
   * The CTA dialog's "remember" choice, as saved by its buttons.
   */
  public boolean rememberSettings = false;
  protected boolean shareDirectly = false;
  protected boolean libPrepared = false;
  protected AlertDialog errorDialog;
  protected AlertDialog progressDialog;
  private boolean bound = false;
  private final Handler handler = new Handler();

  private final ServiceConnection connection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      ccfManager = (CCFManager) ((ServiceBinder) binder).service;
      ccfManager.setPreparedCallback(AbstractServiceUsingActivity.this, handler);
      ccfManager.addConnectionCallback(AbstractServiceUsingActivity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      ccfManager = null;
      libPrepared = false;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    shareDirectly = getIntent().getBooleanExtra("shareDirectly", false);
    rememberSettings = getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE).getBoolean("cta.remember.settings", false);
  }

  /**
   * A screen closed without stopCCFService (a rotation) still lets go of its binding.
   */
  @Override
  protected void onDestroy()
  {
    if (ccfManager != null)
      ccfManager.removeConnectionCallback(this);
    if (bound)
    {
      unbindService(connection);
      bound = false;
    }
    super.onDestroy();
  }

  protected abstract void onLibraryReady();

  /**
   * Starts the service, so it outlives the binding, and binds it.
   */
  public void startCCFService()
  {
    startService(new Intent(this, CCFManager.class));
    bindCCFService();
  }

  public void bindCCFService()
  {
    if (!bound)
      bound = bindService(new Intent(this, CCFManager.class), connection, Context.BIND_AUTO_CREATE);
  }

  public void stopCCFService()
  {
    if (ccfManager != null)
      ccfManager.removeConnectionCallback(this);
    if (bound)
    {
      unbindService(connection);
      bound = false;
    }
    ccfManager = null;
    libPrepared = false;
    stopService(new Intent(this, CCFManager.class));
  }

  /**
   * True when a "stopping" dialog is shown and the screen closes later; false when the caller
   * should finish now. Stopping here is immediate, so it is always false.
   */
  public boolean showLoadingDialog()
  {
    return false;
  }

  /**
   * Stops the running transfer.
   */
  public void sendCancelIntentToTransfer(boolean stop)
  {
    if (stop && ccfManager != null)
      ccfManager.stopService();
  }

  @Override
  public void onServiceIntent(Intent intent)
  {
    startActivity(intent);
  }

  @Override
  public void onLibReady(StcLib lib)
  {
    libPrepared = true;
    onLibraryReady();
  }

  @Override
  public void onFailure()
  {
    Log.e("AbstractServiceUsingActivity", "the platform lib could not be prepared");
  }
}
