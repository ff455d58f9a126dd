/*
 * Runs the receiving screen: it starts the transfer service, starts the receiver once the library
 * is ready, and shows a waiting, receiving or finished layout. Service state and EventBus session
 * events go into UIStateModel.setState. The model's observer callback, update, then posts an
 * UpdateUiRunnable that calls updateUi on the UI thread. The observer and the EventBus
 * subscription exist only between onResume and onPause, so state set while paused is not drawn
 * then. Leaving through the exit dialog or an internal error disconnects, restores Wi-Fi and stops
 * the service.
 */
package com.teltario.sharerim.Receive;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.DataStructure.CancelEvt;
import com.teltario.sharerim.DataStructure.ReceivingSessionEvt;
import com.teltario.sharerim.DataStructure.WifiAPStateChangedEvt;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Records.RecordFragmentListener;
import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.ccf.AbstractServiceUsingActivity;
import com.teltario.sharerim.ccf.CCFManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * State codes shared with UIStateModel: 20 waiting, 21 receiving, 22 finished. Any code other than
 * 21 and 22 draws the waiting layout.
 */
public class ReceiveActivity extends AbstractServiceUsingActivity implements
        OnClickListener, RecordFragmentListener, Observer {

  private LinearLayout recordListLayout;
  private RelativeLayout waitingLayout;
  /**
   * Loaded from the ShareRIMPrefsFile preferences in onCreate and written back in onPause; nothing
   * shown changes it in between.
   */
  private boolean showDisableMobileAlert = false;
  private TextView receiverText;
  private Button cancelAllButton;
  private String receiveInfo;
  StoragePaths contextHelper;
  private UIStateModel uiModel;
  private boolean alertDismissed = false;
  /**
   * Guards onLibraryReady so that startReceiving or prepareReceiverWifi runs once. It survives
   * recreation through the saved state and is recomputed in onResume while the global flag is set.
   */
  private boolean wifiApConfigured = false;
  /**
   * Copy of globalVariable.isLoggingEnabled taken in onResume and passed to prepareReceiverWifi.
   */
  private boolean wasInBackground = false;
  GlobalVariable globalVariable;
  /**
   * Shared scratch map for analytics parameters; the dialog listeners and click handlers replace
   * it before each logged event.
   */
  HashMap<String, String> eventParams;

  /**
   * Touches views directly, so it must run on the UI thread; update ensures this by posting an
   * UpdateUiRunnable. The layout fields it uses are set in onCreate before any call.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  void updateUi(UIStateModel receivedModel) {
    switch (receivedModel.state) {
      case 21: // receiving
        waitingLayout.setVisibility(View.GONE);
        // The peer text goes into the action bar title through the reveive_description format
        // string.
        receiveInfo = receivedModel.receiveInfo;

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
          ab.show();
          ab.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
          ab.setTitle(String.format(getString(R.string.reveive_description), receiveInfo));
          ab.setBackgroundDrawable(new ColorDrawable(0));
          ab.setIcon(android.R.color.transparent);
          ab.setDisplayHomeAsUpEnabled(true);
        }

        final TextView in_view2 = (TextView) findViewById(R.id.textViewColorful);
        // The colored strip spans the status bar plus the action bar; getActionBarHeight adds 0
        // unless the bar reports isShowing.
        in_view2.setHeight(getStatusBarHeight() + getActionBarHeight());
        in_view2.setBackgroundColor(getResources().getColor(R.color.record_title_bg));
        ImageView imgReceiveBg = (ImageView) findViewById(R.id.img_color_bg);
        if (imgReceiveBg != null) {
          imgReceiveBg.setVisibility(View.GONE);
        }
        RelativeLayout viewReceive = (RelativeLayout) findViewById(R.id.view_receive);
        if (viewReceive != null) {
          viewReceive.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        // Re-enabled on every entry to state 21, which undoes the disable done in onClick.
        cancelAllButton.setVisibility(View.VISIBLE);
        cancelAllButton.setEnabled(true);

        recordListLayout.setBackgroundColor(Color.WHITE);
        recordListLayout.setVisibility(View.VISIBLE);

        // setBackground exists only from API 16; older releases need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
          findViewById(R.id.view_receive).setBackgroundDrawable(null);
        } else {
          findViewById(R.id.view_receive).setBackground(null);
        }
        TextView bottomMask = (TextView) findViewById(R.id.bottom_mask);
        if (bottomMask != null) {
          bottomMask.setVisibility(View.VISIBLE);
        }
        break;

      case 22: // receiving finished
        waitingLayout.setVisibility(View.GONE);
        receiveInfo = receivedModel.receiveInfo;
        final ActionBar ab00 = getSupportActionBar();

        if (ab00 != null) {
          ab00.show();
          ab00.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
          ab00.setTitle(String.format(getString(R.string.reveive_description), receiveInfo));
          ab00.setIcon(android.R.color.transparent);
          ab00.setDisplayHomeAsUpEnabled(true);
        }

        final TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful.setHeight(getStatusBarHeight() + getActionBarHeight());
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.record_title_bg));
        ImageView imgReceiveBg00 = (ImageView) findViewById(R.id.img_color_bg);
        if (imgReceiveBg00 != null) {
          imgReceiveBg00.setVisibility(View.GONE);
        }
        RelativeLayout viewReceive00 = (RelativeLayout) findViewById(R.id.view_receive);
        if (viewReceive00 != null) {
          viewReceive00.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        cancelAllButton.setVisibility(View.VISIBLE);
        // Same layout as state 21, except that the cancel-all button is shown but disabled.
        cancelAllButton.setEnabled(false);
        recordListLayout.setBackgroundColor(Color.WHITE);
        recordListLayout.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT < 16) {
          findViewById(R.id.view_receive).setBackgroundDrawable(null);
        } else {
          findViewById(R.id.view_receive).setBackground(null);
        }
        TextView bottomMask00 = (TextView) findViewById(R.id.bottom_mask);
        if (bottomMask00 != null) {
          bottomMask00.setVisibility(View.VISIBLE);
        }
        receiveInfo = receivedModel.receiveInfo;
        break;

      default:

        // In altMode the hint depends on the current Wi-Fi connection, and in defaultMode a fixed
        // open-receiver hint is shown. Other modes leave the text as it is.
        if (GlobalVariable.altMode == ((GlobalVariable) getApplicationContext()).getMode()) {
          final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
          final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          if (wifiInfo != null) {
            try {
              // Only an SSID that ShareUtils2.isSlId rejects produces a warning. Any Throwable
              // from this block is swallowed, which leaves the previous text.
              if (!ShareUtils2.isSlId(wifiInfo.getSSID())) {
                final String ssid = wifiInfo.getSSID();
                final TextView tv = (TextView) findViewById(R.id.text_warn_connection);
                if (tv != null) {
                  String warnStr = "";
                  // GlobalVariable.sharedFlag prepends the force-to-LAN-mode warning to whichever
                  // connection message follows.
                  if (GlobalVariable.sharedFlag) {
                    warnStr = warnStr + this.getResources()
                            .getString(R.string.warning_msg_force_to_lanmode);
                  }
                  // An SSID equal to the literal "0x", or a network id of -1 (no configured
                  // network connected), selects the not-connected message. Otherwise the message
                  // names the SSID.
                  if ((ssid.compareTo("0x") != 0) && (wifiInfo.getNetworkId() != -1)) {
                    warnStr = warnStr + this.getResources()
                            .getString(R.string.warning_msg_ensure_already_connected_to_ap, ssid);
                    tv.setGravity(Gravity.CENTER);

                  } else {
                    warnStr = warnStr + this.getResources()
                            .getString(R.string.warning_msg_not_connected);
                    tv.setGravity(Gravity.CENTER);
                  }

                  tv.setText(warnStr);
                }
              }
            } catch (final Throwable throwable) {
              /* ignore */
            }
          }
        } else if (GlobalVariable.defaultMode
                == ((GlobalVariable) getApplicationContext()).getMode()) {
          final TextView tv = (TextView) findViewById(R.id.text_warn_connection);
          if (tv != null) {
            final String warnStr = this.getResources().getString(R.string.open_receiver_hint);
            tv.setText(warnStr);
            tv.setGravity(Gravity.CENTER);
          }
        }

        // The waiting state hides the action bar and makes the strip transparent, matching what
        // onCreate sets up.
        final ActionBar ab01 = getSupportActionBar();
        if (ab01 != null) {
          ab01.hide();
        }

        final TextView textViewColorful01 = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful01.setHeight(getStatusBarHeight() + getActionBarHeight());
        textViewColorful01.setBackgroundColor(0x00000000);

        final TextView textViewReceiveInfo = (TextView) findViewById(R.id.textview_receiveinfo);
        textViewReceiveInfo.setVisibility(View.GONE);
        waitingLayout.setVisibility(View.VISIBLE);
        recordListLayout.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);
        TextView bottomMask01 = (TextView) findViewById(R.id.bottom_mask);
        if (bottomMask01 != null) {
          bottomMask01.setVisibility(View.GONE);
        }

        break;
    }
  }

  /**
   * Returns 0 when there is no action bar, when it is not showing, or when the theme cannot
   * resolve actionBarSize. Otherwise it converts the theme dimension to pixels.
   */
  private int getActionBarHeight() {
    int actHeight = 0;
    final ActionBar ab = getSupportActionBar();
    if ((ab != null) && ab.isShowing()) {
      final TypedValue tv = new TypedValue();
      if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
        actHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                .getDisplayMetrics());
      }
    }
    return actHeight;
  }

  /**
   * While globalVariable.isLoggingEnabled is set, this only logs and configures nothing.
   * Otherwise, once the manager is bound, it starts the receiver a single time and copies the
   * service state into uiModel, which redraws through the observer.
   */
  @Override
  protected final void onLibraryReady() {
    Log.w("ReceiveActivity", "WifiConfiguration:onStcLibPrepared");
    if (globalVariable.isLoggingEnabled) {
      Log.d("DDS", "ReceiveActivity, libprepared after user tried to go to background");
    } else if (ccfManager != null) {
      if (!wifiApConfigured) {
        wifiApConfigured = true;

        // altMode starts receiving directly; other modes prepare the receiver Wi-Fi, passing the
        // flag that onResume captured.
        if (GlobalVariable.altMode == ((GlobalVariable) getApplicationContext()).getMode()) {
          ccfManager.startReceiving(globalVariable.deviceModel);

        } else {
          ccfManager.prepareReceiverWifi(globalVariable.deviceModel, wasInBackground);
        }
      }

      // Service RECEIVING maps to 21 and FINISH maps to 22, each with the peer name; any other
      // service state maps to 20.
      if (CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING == ccfManager.getServiceState()) {
        uiModel.receiveInfo = ccfManager.getPeerName();
        uiModel.setState(21);
      } else if (CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_FINISH
              == ccfManager.getServiceState()) {
        uiModel.receiveInfo = ccfManager.getPeerName();
        uiModel.setState(22);
      } else {
        uiModel.setState(20);
      }
    }
  }

  @Override
  public final ArrayList<ShareItem> getShareItems() {
    // Returns null while the service manager is not bound.
    return ccfManager != null ? ccfManager.getReceivedItems() : null;
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.button_cancelall:
        // Disabled before cancelAll so that repeated taps send a single cancel; updateUi enables
        // it again when state 21 is drawn.
        cancelAllButton.setEnabled(false);

        eventParams = new HashMap<>();
        eventParams.put("id", "btn_cancelall");
        globalVariable.logFlurryEventWithParams(
                String.format("ReceiveActivity - %s", "Click btn"), eventParams);

        if (ccfManager != null) {
          ccfManager.cancelAll();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Reads the platform status_bar_height only if the platform defines the windowTranslucentStatus
   * attribute. If either resource is missing, the result is 0.
   */
  private int getStatusBarHeight() {
    int result = 0;
    final boolean translucentStatusBar =
            getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0;
    if (translucentStatusBar) {
      final int resourceId =
              getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        result = getResources().getDimensionPixelSize(resourceId);
      }
    }
    return result;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_receive);

    globalVariable = ((GlobalVariable) getApplicationContext());
    contextHelper = new StoragePaths(getApplicationContext());

    FileLogger.init(globalVariable.getLatestLogDir(), "Log");
    FileLogger.disable();
    FileLogger.writeLog("ReceiveActivity", "onCreate");

    // Screen mode 1002 from LayoutUtils locks the screen to portrait; any other value lets the
    // system choose.
    if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    final SharedPreferences prefs = getSharedPreferences("ShareRIMPrefsFile", MODE_PRIVATE);
    showDisableMobileAlert =
            prefs.getBoolean("ShowDisableMobileNetworkAlert", false);

    final ActionBar ab = getSupportActionBar();
    if (ab != null) {

      ab.hide();
    }

    final TextView in_view = (TextView) findViewById(R.id.textViewColorful);
    in_view.setHeight(getStatusBarHeight() + getActionBarHeight());
    in_view.setBackgroundColor(0x00000000);

    final TextView textViewReceiveInfo = (TextView) findViewById(R.id.textview_receiveinfo);
    textViewReceiveInfo.setVisibility(View.GONE);

    waitingLayout = (RelativeLayout) findViewById(R.id.view_waiting);
    recordListLayout = (LinearLayout) findViewById(R.id.listview_recordlist);

    receiverText = (TextView) findViewById(R.id.text_receiver);
    // Names longer than 18 bytes in the default charset are cut to their first 6 characters. For
    // example, a 20-byte name shows 6 characters, while an 18-byte name shows in full.
    if (globalVariable.deviceModel.getBytes().length > 18) {
      receiverText.setText("" + globalVariable.deviceModel.substring(0, 6));
    } else {
      receiverText.setText("" + globalVariable.deviceModel);
    }

    cancelAllButton = (Button) findViewById(R.id.button_cancelall);
    cancelAllButton.setOnClickListener(this);
    uiModel = new UIStateModel();
    // On recreation the saved model replaces the fresh one and is drawn at once with updateUi,
    // because the observer is only added in onResume. wifiApConfigured is restored so
    // onLibraryReady does not start the receiver again.
    if (savedInstanceState != null) {
      alertDismissed =
              savedInstanceState.getBoolean("save.data.Alert.Dismiss", false);
      receiveInfo = savedInstanceState
              .getString("save.data.receive.info", "receive file");
      uiModel = savedInstanceState.getParcelable("save.data.uimodel");
      updateUi(uiModel);
      wifiApConfigured = savedInstanceState.getBoolean("save.data.wifiap.config", false);
    } else {

      // Analytics are enabled only on a fresh start; the internal-error handler and a finishing
      // onPause turn them off.
      globalVariable.setAnalyticsEnabled(true, this);
    }

    globalVariable.logFlurryEvent(
            String.format("ReceiveActivity - %s", "View receive page"));
    wantsBind = true;
  }

  @Override
  protected void onDestroy() {
    FileLogger.writeLog("ReceiveActivity", "onDestroy");
    super.onDestroy();
  }

  /**
   * Forwards the cancel request's reason to the service; the event is ignored while unbound.
   */
  public void onEvent(final CancelEvt evt) {
    if (ccfManager != null) {
      ccfManager.cancelSending(evt.reason);
    }
  }

  public void onEvent(final ReceivingSessionEvt sEvt) {
    if (ReceivingSessionEvt.ReceivingSessionState.SESSION_START.equals(sEvt.state)) {
      Log.d("ReceivingSessionEvt", "SESSION_START");
      // The session id becomes the peer text shown in the action bar title.
      uiModel.receiveInfo = sEvt.sessionId;
      uiModel.setState(21);
    } else if (ReceivingSessionEvt.ReceivingSessionState.SESSION_END.equals(sEvt.state)) {
      Log.d("ReceivingSessionEvt", "SESSION_END");
      uiModel.setState(22);
    } else if (ReceivingSessionEvt.ReceivingSessionState.SESSION_INTERNAL_ERROR.equals(sEvt.state)) {
      // An internal error disables analytics, drops the connection, restores Wi-Fi, stops the
      // service and closes the screen.
      globalVariable.setAnalyticsEnabled(false, this);

      if (ccfManager != null) {
        ccfManager.disconnect();
        ccfManager.releaseAndRestoreWifi(true);
        stopCCFService();
      }

      finish();
    }

  }



  /**
   * For state value 11, while not finishing and bound, the receiver is started or its Wi-Fi is
   * prepared again. Unlike onLibraryReady, this path ignores wifiApConfigured and always passes
   * true.
   */
  public void onEvent(WifiAPStateChangedEvt event){
    if(event.state == 11){
      if(!isFinishing() && ccfManager!=null){
        if (GlobalVariable.altMode == ((GlobalVariable) getApplicationContext()).getMode()) {
          ccfManager.startReceiving(globalVariable.deviceModel);
        } else {
          ccfManager.prepareReceiverWifi(globalVariable.deviceModel, true);
        }
      }
    }
  }

  @Override
  public final void onResult2(final boolean human) {

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back never finishes the activity directly; it is consumed and only opens the exit dialog.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      showExitDialog();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  private void showExitDialog() {
    // Skipped once the activity is finishing.
    if (!ReceiveActivity.this.isFinishing()) {
      final AlertDialog.Builder builder;

      builder = new AlertDialog.Builder(ReceiveActivity.this,
              R.style.ShareLinkAlertDialogTheme);
      builder.setCancelable(true)
              .setTitle(R.string.app_name)
              .setMessage(R.string.sharerim_dialog_stop_receive)
              .setPositiveButton(android.R.string.yes, new ExitDialogPositiveListener(
                      ReceiveActivity.this))
              .setNegativeButton(android.R.string.no, new ExitDialogNegativeListener(
                      ReceiveActivity.this));

      final AlertDialog dialog = builder.create();
      dialog.show();

      if (dialog != null) {
        // get dialog title divider (AOSP level)
        final View divider = dialog.findViewById(
                getResources().getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
          divider.setBackgroundColor(getResources().getColor(R.color.app_bg));
        }

        //set title color
        final int textViewId = getResources()
                .getIdentifier("android:id/alertTitle", null, null);
        if (textViewId != 0) {
          final TextView tv = (TextView) dialog.findViewById(textViewId);
          tv.setTextColor(Color.BLACK);
        }

      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:

        eventParams = new HashMap<>();
        eventParams.put("id", "home");
        globalVariable.logFlurryEventWithParams(
                String.format("ReceiveActivity - %s", "Click btn"),
                eventParams);

        // Home first pops a fragment from the back stack; only when the stack is empty does it ask
        // to exit.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
          getFragmentManager().popBackStack();
        } else {
          showExitDialog();
        }
        return true;

      default:
        return false;
    }
  }

  @Override
  public void onPause() {
    FileLogger.writeLog("ReceiveActivity", "onPause");

    final SharedPreferences settings =
            getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
    final Editor editor = settings.edit();
    editor.putBoolean("ShowDisableMobileNetworkAlert", showDisableMobileAlert);
    // commit writes synchronously, so the value is stored before onPause returns.
    editor.commit();

    // A finishing activity turns analytics off, disconnects, restores Wi-Fi with true and stops
    // the service.
    if (isFinishing()) {
      globalVariable.setAnalyticsEnabled(false, this);
      if (ccfManager != null) {
        ccfManager.disconnect();
        ccfManager.releaseAndRestoreWifi(true);
        stopCCFService();
      }
    }

    // While the global flag is set and no receive is running, the connection is dropped and Wi-Fi
    // is restored with false, but the service keeps running. An active receive is left alone.
    if (globalVariable.isLoggingEnabled && ccfManager != null
            && CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING != ccfManager.getServiceState()) {
      ccfManager.disconnect();
      ccfManager.releaseAndRestoreWifi(false);
    }

    // Pairs with the registrations in onResume; events and model changes that arrive while paused
    // are not delivered to this activity.
    EventBus.getDefault().unregister(this);
    uiModel.deleteObserver(this);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestcode, String[] permissions,
                                         int[] grantResults) {
    GlobalVariable.handlePermissionResult(requestcode, permissions, grantResults, this);
  }

  @Override
  protected void onResume() {
    FileLogger.writeLog("ReceiveActivity", "onResume");

    // While the flag is set, wifiApConfigured stays true only if the service is already receiving.
    // This lets a later onLibraryReady with the flag clear set up the receiver again. When the
    // flag is clear, the previous value stays.
    wasInBackground = globalVariable.isLoggingEnabled;
    if (wasInBackground) {
      if (ccfManager != null
              && ccfManager.getServiceState() == CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING) {
        wifiApConfigured = true;
      } else {
        wifiApConfigured = false;
      }
    }
    super.onResume();
    // Observers are added after super.onResume; a setState fired before this point is not drawn
    // until the next notification.
    uiModel.addObserver(this);
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // Keys match those read back in onCreate. For the model, only the fields UIStateModel parcels
    // survive: state, receiveInfo and extraInfo.
    super.onSaveInstanceState(outState);
    outState.putBoolean("save.data.recreate", true);
    outState.putBoolean("save.data.Alert.Dismiss", alertDismissed);
    outState.putString("save.data.receive.info", receiveInfo);
    outState.putParcelable("save.data.uimodel", uiModel);
    outState.putBoolean("save.data.wifiap.config", wifiApConfigured);
  }

  @Override
  protected void onStart() {
    FileLogger.writeLog("ReceiveActivity", "onStart");
    super.onStart();
    // The service is started on every onStart; teardown happens only in a finishing onPause or on
    // an internal error.
    startCCFService();
  }

  @Override
  protected void onStop() {
    FileLogger.writeLog("ReceiveActivity", "onStop");
    super.onStop();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    if (arg instanceof UIStateModel) {
      final UIStateModel model = (UIStateModel) arg;
      runOnUiThread(new UpdateUiRunnable(ReceiveActivity.this, model));
    }
  }
}
