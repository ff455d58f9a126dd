/*
 * Builds the launcher screen and routes its taps. onCreate lays out the views and wires one
 * OneShotClickListener to the Send, Receive, More and device-name views, and handleClick
 * dispatches on the tapped view's id. When the system property persist.sys.cta.security starts
 * with 1, onStart holds the rest of start-up behind a network consent dialog, and onCtaAccepted
 * then runs the start-up steps. clickHandler.reset() is called once an action is done or its
 * dialog has closed, from onResume and from several dialog callbacks. A permission-denied dialog
 * built in onStateChanged is hidden on pause and shown again on resume.
 */
package com.teltario.sharerim;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.Utils.ChangeLog;
import com.teltario.sharerim.Utils.ChangelogDialogFragment;
import com.teltario.sharerim.Utils.ChangelogListener;
import com.teltario.sharerim.Utils.DialogListener;
import com.teltario.sharerim.Utils.InvitePromoteDialogFragment;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.OnInvitePromoteDialogFragmentListener;
import com.teltario.sharerim.Utils.RateUsDialogFragment;
import com.teltario.sharerim.Utils.RateUsDialogListener;
import com.teltario.sharerim.Utils.ReflectionUtils;
import com.teltario.sharerim.Utils.RenameCallback;
import com.teltario.sharerim.Utils.RenameDialogFragment;
import com.teltario.sharerim.Utils.ShareUtils;
import com.teltario.sharerim.Utils.WifiApUtils;
import com.teltario.sharerim.Views.OneShotClickListener;
import com.teltario.sharerim.Views.PopupAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Launcher screen: device name, Send, Receive and the overflow menu. It stays the task root when
 * it starts the send and receive screens.
 */
public class Main extends AppCompatActivity implements StatusCallback, DialogListener, RenameCallback,
        RateUsDialogListener, OnInvitePromoteDialogFragmentListener, ChangelogListener {

    /**
     * This is the application object, cast in onCreate. It holds the analytics manager, the user
     * name and the helpers that start the other screens.
     */
    GlobalVariable app;
    /**
     * onStart sets this when consent is not required or a remembered answer allows the network.
     * While it is true, onStart skips the consent check entirely.
     */
    boolean ctaNetworkAllowed = false;
    /**
     * Read once in onCreate from cta.remember.settings. When it is set, onStart uses the stored
     * answer cta.use.network instead of showing the dialog.
     */
    boolean ctaRemembered = false;
    HashMap<String, String> analyticsParams;
    /**
     * Kept so onPause can dismiss an open overflow menu. Each showMoreMenu call builds a new popup
     * and replaces it.
     */
    PopupWindow moreMenuPopup;
    OneShotClickListener clickHandler;
    private AlertDialog permissionDialog;
    /**
     * Set when onPause hides a showing permission dialog, so onResume shows the same dialog
     * instance again.
     */
    private boolean permissionDialogPaused;
    /**
     * Held so onStart does not build a second consent dialog while one is already showing.
     */
    private AlertDialog ctaDialog;
    private TextView deviceNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (GlobalVariable) getApplicationContext();
        setContentView(R.layout.activity_main);

        FileLogger.init(app.getLatestLogDir(), "Log");
        FileLogger.disable();
        FileLogger.writeLog("Main", "onCreate");

        if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Resources res = getResources();
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        // The coloured strip takes the status bar's place. It gets the status_bar_height dimension
        // only when the platform defines windowTranslucentStatus and that dimension exists;
        // otherwise its height is 0.
        int statusBarHeight = 0;
        if (res.getIdentifier("windowTranslucentStatus", "attr", "android") != 0) {
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            }
        }
        textViewColorful.setHeight(statusBarHeight);

        // Analytics are enabled only on a fresh start, not when the screen is recreated. onPause
        // disables them only when the screen is finishing.
        if (savedInstanceState == null) {
            app.setAnalyticsEnabled(true, this);
        }
        ctaRemembered = getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE)
                .getBoolean("cta.remember.settings", false);

        // One listener serves all four views. handleClick tells them apart by view id, so a new
        // button needs its own case there.
        clickHandler = new MainViewClickListener(this);
        findViewById(R.id.main_send).setOnClickListener(clickHandler);
        findViewById(R.id.main_receive).setOnClickListener(clickHandler);
        findViewById(R.id.main_more).setOnClickListener(clickHandler);
        deviceNameView = (TextView) findViewById(R.id.main_device_name);
        deviceNameView.setOnClickListener(clickHandler);
        showDeviceName();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Consent is asked once per screen; a remembered choice is taken from the preferences.
        if (ctaNetworkAllowed || (ctaDialog != null && ctaDialog.isShowing())) {
            return;
        }
        // Consent is needed only when this property starts with 1. Any other value allows network
        // use at once and goes straight to onCtaAccepted.
        if (ReflectionUtils.getSystemProperty("persist.sys.cta.security").toLowerCase().startsWith("1")) {
            // A remembered choice skips the dialog. A stored deny closes the screen before any
            // start-up step runs, and a stored allow continues start-up.
            if (ctaRemembered) {
                SharedPreferences prefs = getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
                ctaNetworkAllowed = prefs.getBoolean("cta.use.network", false);
                if (!ctaNetworkAllowed) {
                    finish();
                    return;
                }
                onCtaAccepted();
            } else {
                // The dialog cannot be cancelled, so one of its two buttons must be pressed. Its
                // checkbox has its own listener.
                View checkBoxView = View.inflate(this, R.layout.cta_dialog, null);
                CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.cta_checkbox);
                checkBox.setOnCheckedChangeListener(new CheckChangeListener(this));
                ctaDialog = new AlertDialog.Builder(this)
                        .setView(checkBoxView)
                        .setTitle(R.string.app_name)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cta_btn_allow, new AcceptCtaDialogListener(this))
                        .setNegativeButton(R.string.cta_btn_deny, new ConfirmCtaDialogListener(this))
                        .show();
            }
        } else {
            ctaNetworkAllowed = true;
            onCtaAccepted();
        }
    }

    /**
     * Start-up after network consent: analytics state, first-run tutorial, what's new, permissions.
     */
    void onCtaAccepted() {
        SharedPreferences prefs = getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
        // As the other entries do: the system setting, then a stored opt-in that can only turn it on.
        app.analyticsManager.isAnalyticsEnabled = Settings.System.getInt(getContentResolver(), "asus_analytics", 0) == 1
                || prefs.getBoolean("inspireus", false);
        app.analyticsManager.updateFlurryLogging();
        // A backup app's hand-off (ASUSBackupHandler) goes on to the send screen, once per id.
        Intent handOff = getIntent();
        String handOffId = handOff.getStringExtra("uIntentid");
        // Storing the id makes the hand-off run once. A later launch or onStart with the same
        // intent finds the id already saved and does not open the send screen again.
        if ("com.teltario.intent.backuprestore".equals(handOff.getAction()) && handOffId != null
                && !handOffId.equals(prefs.getString("uIntentid", null))) {
            prefs.edit().putString("uIntentid", handOffId).apply();
            // The copy keeps the hand-off intent's action, data and extras; only the target class
            // changes.
            Intent send = new Intent(handOff);
            send.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
            startActivity(send);
        }
        SharedPreferences tutorialPrefs = getSharedPreferences("com.teltario.sharerim.tutorial", 0);
        // The tutorial opens on every start-up until its Done button writes SHARERIM_SHOW_TUTORIAL
        // as true in this preferences file.
        if (!tutorialPrefs.getBoolean("SHARERIM_SHOW_TUTORIAL", false)) {
            Intent tutorialIntent = new Intent();
            tutorialIntent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimTutorialActivity");
            startActivity(tutorialIntent);
        }
        ChangeLog changeLog = new ChangeLog(this);
        // isFirstRun compares the stored seen version with the running version code. onAccept and
        // onReject both mark the version as seen, so the dialog appears once per version.
        if (changeLog.isFirstRun()) {
            ChangelogDialogFragment.newInstance(getString(R.string.whats_new_content),
                    getString(R.string.whats_new_label)).show(getFragmentManager(), "changelog");
        }
        // Permissions are requested last, after the tutorial and what's-new steps. Results come
        // back through onRequestPermissionsResult.
        app.requestPermissionsIfNeeded(this, new ArrayList<String>(Arrays.asList(ConstantValue.PERMISSIONS)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the buttons after returning from a screen that a click started.
        clickHandler.reset();
        // The header re-reads the user name each time the screen returns to the front.
        showDeviceName();
        // Restores a permission dialog that onPause hid. The flag is cleared first so the dialog
        // is shown only once.
        if (permissionDialogPaused && permissionDialog != null) {
            permissionDialogPaused = false;
            permissionDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The popup is dismissed so that it does not stay open over a paused screen.
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
        // The dialog is hidden and flagged, not dropped, so onResume can show the same instance
        // again.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialogPaused = true;
        }
        // Analytics are switched off only when the screen is finishing, not on an ordinary pause.
        if (isFinishing()) {
            app.setAnalyticsEnabled(false, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GlobalVariable.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    private void showDeviceName() {
        // The name shown here is also stored in app.deviceModel, so other code that reads
        // deviceModel sees the same name.
        app.deviceModel = app.getUsername();
        deviceNameView.setText(app.deviceModel);
    }

    void handleClick(View view) {
        HashMap<String, String> params = new HashMap<>();
        // The event parameter is the resource entry name of the tapped view, for example
        // main_send.
        params.put("id", getResources().getResourceEntryName(view.getId()));
        app.logFlurryEventWithParams(String.format("Main - %s", "Click btn"), params);
        switch (view.getId()) {
            case R.id.main_send:
                app.startActivityWithWriteSettingsCheck(this, "com.teltario.sharerim.ApkPicker.ApkPickerActivity");
                // The write-settings dialog gives no callback, so the buttons are re-armed here.
                clickHandler.reset();
                break;
            case R.id.main_receive:
                // Receive opens only if the save location is writable. The buttons are reset
                // either way, because a refused check starts nothing.
                if (app.checkSaveLocationWritable(this, getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE))) {
                    app.startActivityWithWriteSettingsCheck(this, "com.teltario.sharerim.Receive.ReceiveActivity");
                }
                clickHandler.reset();
                break;
            case R.id.main_more:
                // More and device name do not reset the listener here; the reset comes later, from
                // the popup's or the dialog's own callbacks.
                showMoreMenu(view);
                break;
            case R.id.main_device_name:
                RenameDialogFragment.newInstance(app.getUsername()).show(getFragmentManager(), "rename");
                break;
            default:
                clickHandler.reset();
                break;
        }
    }

    private void showMoreMenu(View anchor) {
        // The list holds title string ids. The item click listener gets the same list, so the id
        // at the tapped position becomes the itemCode passed to onMoreMenuItemSelected.
        ArrayList<Integer> items = new ArrayList<>(Arrays.asList(R.string.menu_history, R.string.menu_settings,
                R.string.about, R.string.rate_us, R.string.inviteContentTitle));
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(items.get(i));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new PopupAdapter(this, R.layout.listitem_popup, titles));
        listView.setOnItemClickListener(new PopupItemClickListener(this, items));
        // The popup is half the screen width and as tall as its content. It is focusable and
        // touchable outside, so a tap outside it closes it.
        moreMenuPopup = new PopupWindow(listView, getResources().getDisplayMetrics().widthPixels / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        moreMenuPopup.setOutsideTouchable(true);
        moreMenuPopup.setOnDismissListener(new PopupDismissListener(this));
        moreMenuPopup.showAsDropDown(anchor);
    }

    /**
     * itemCode is the title string id of the chosen overflow row.
     */
    void onMoreMenuItemSelected(int itemCode) {
        Intent intent = new Intent();
        // An id that is not in the menu falls to default and does nothing.
        switch (itemCode) {
            case R.string.menu_history:
                intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimHistoryActivity");
                startActivity(intent);
                break;
            case R.string.menu_settings:
                intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimSettingsActivity");
                startActivity(intent);
                break;
            case R.string.about:
                intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.ShareRimAboutActivity");
                startActivity(intent);
                break;
            case R.string.rate_us:
                RateUsDialogFragment.newInstance().show(getFragmentManager(), "rateus");
                break;
            case R.string.inviteContentTitle:
                InvitePromoteDialogFragment.newInstance().show(getFragmentManager(), "invite");
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFinished() {
        showDeviceName();
        clickHandler.reset();
    }

    @Override
    public final void onStateChanged(boolean neverAsk) {
        Spanned stTitle = Html.fromHtml(getString(R.string.permission_denied_title));
        Spanned stContent = Html.fromHtml(getString(R.string.permission_denied_content));
        // When neverAsk is set, the second button is labelled go to settings; otherwise it is
        // labelled allow permission. Leave is the positive button in both cases, and neither
        // dialog can be cancelled, so the user must press a button.
        if (neverAsk) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(stTitle)
                    .setMessage(stContent)
                    .setPositiveButton(R.string.leave, new FinishClickListener(this))
                    .setNegativeButton(R.string.go_to_settings, new DialogActionClickListener(this))
                    .setCancelable(false)
                    .create();
        } else {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(stTitle)
                    .setMessage(stContent)
                    .setPositiveButton(R.string.leave, new ExitClickListener(this))
                    .setNegativeButton(R.string.allow_permission, new ShareTargetsClickListener(this))
                    .setCancelable(false)
                    .create();
        }
        // The dialog is kept in permissionDialog so that onPause and onResume can hide and restore
        // it.
        permissionDialog.show();
    }

    /**
     * The hotspot warning (request 200): yes turns the hotspot off and opens the picker.
     */
    @Override
    public final void onPositive(int requestId) {
        if (requestId == 200) {
            // Only request 200 acts here: the hotspot is turned off before the picker starts.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiApUtils.enableWifiAp(wifiManager, null, false);
            app.startTargetActivity(this, "com.teltario.sharerim.ApkPicker.ApkPickerActivity");
        }
    }

    @Override
    public final void onNegative(int requestId) {
    }

    @Override
    public final void onDismissed() {
        clickHandler.reset();
    }

    @Override
    public final void onRenameConfirmed(String newName) {
        // The new name is stored under username, and then the header is refreshed.
        getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE).edit().putString("username", newName).apply();
        showDeviceName();
    }

    @Override
    public final void onDialogDismissed() {
        clickHandler.reset();
    }

    @Override
    public final void onRateNowClicked() {
        // The store page opens only if some app resolves the market URI. When none does, the tap
        // does nothing instead of failing in startActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        }
    }

    @Override
    public final void onRateDismissed() {
        clickHandler.reset();
    }

    @Override
    public final void onInvitePromoteConfirmed() {
        ShareUtils.openLink(this, GlobalVariable.emptyString());
    }

    @Override
    public final void onAccept() {
        // Accept and reject both record the running version as seen, so the what's-new dialog
        // stays away until the version code changes.
        new ChangeLog(this).markAsSeen();
    }

    @Override
    public final void onReject() {
        new ChangeLog(this).markAsSeen();
    }

    @Override
    public final void onLinkClicked() {
        ShareUtils.openLink(this, GlobalVariable.emptyString());
    }

    @Override
    public final void onClose() {
        // This uses the same guard as rate-now: the view intent starts only when some activity
        // resolves it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("http://app.example"));
        if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        }
    }
}
