/*
 * Holds app-wide state as the Application object and offers helpers that activities reach by
 * casting getApplicationContext(). onCreate wires up analytics, the crash handler and feedback log
 * collection, and loads the persisted transfer mode that getMode and setMode then read and write.
 * The runtime-permission helpers request under code 3, which is the code handlePermissionResult
 * expects back, and both report to the calling activity through StatusCallback. Other helpers list
 * storage folders, check the save location and show dialogs, dump logcat into a zip, probe hotspot
 * state by reflection, and route startTargetActivity to the receive, pick or send screens.
 */
package com.teltario.sharerim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.MultipleTypeItem;
import com.teltario.sharerim.Utils.AnalyticsSettingObserver;
import com.teltario.sharerim.Utils.ChangeStorageDialogFragment;
import com.teltario.sharerim.Utils.SafStorageHelper;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.teltario.sharerim.Utils.WifiApUtils;
import com.teltario.sharerim.storage.DocumentFileWrapper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GlobalVariable extends Application {

    public static int statusCode = 0;
    /**
     * True on builds whose Build.TYPE is exactly "user"; the value is fixed when the class loads.
     */
    public static final boolean isUserBuild = Build.TYPE.equals("user");
    public String deviceModel = Build.MODEL;
    /*
     * save file location
     */
    public static String DEFAULT_SAVE_LOCATION = "/storage/emulated/0";
    /**
     * Fallback for the "save.location.visiblepath" preference in checkSaveLocationWritable; unlike
     * the save-location fallback, it ends with a slash.
     */
    public static String DEFAULT_VISIBLE_LOCATION = "/storage/emulated/0/";
    /**
     * Null until getLatestLogDir first runs. That call also fills latestLogZipPath and
     * latestLogZipName, so read those only after it.
     */
    public String logDir = null;
    public String latestLogZipPath = null;
    /**
     * The mode getMode falls back to, and the mode startTargetActivity stores before receiving or
     * sending.
     */
    public static int defaultMode = 0;
    /**
     * Set to true by startTargetActivity on the picker and share-handler routes.
     */
    public boolean shareFromOutside = false;
    public String latestLogZipName = null;
    public boolean isLoggingEnabled = false;
    public boolean isWifiSupported = false;
    public boolean isSending = false;
    public boolean isReceiving = false;

    public int pendingCount = 0;

    public int sendCount = 0;
    public int receiveCount = 0;

    public static boolean sharedFlag = false;

    public static GoogleAnalytics analytics;

    public static Tracker tracker;

    public AnalyticsSettingObserver analyticsManager;

    /**
     * Loaded in onCreate from the preferences file and persisted by setMode; getMode clamps it on
     * read without rewriting it.
     */
    private int transferMode;

    public static int altMode = 1;
    /**
     * The highest mode getMode passes through; any larger stored mode reads as defaultMode.
     */
    public static int maxMode = 1;
    /**
     * Paths that removeExcludedFiles drops from listings, matched by exact string equality with
     * File.getPath.
     */
    private String[] excludedPaths = {"/storage/enc_emulated"};

    @Override
    public void onCreate() {
        super.onCreate();
        // The observer holds the analytics on/off flag that logFlurryEvent checks, so it must
        // exist before any event is logged.
        analyticsManager = new AnalyticsSettingObserver(new Handler(), getApplicationContext());
        // Routes uncaught exceptions on any thread to CrashReporter for the rest of the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        // When this resource is true, logFlurryEvent and logFlurryEventWithParams send nothing.
        ShareUtils2.enabled = this.getResources().getBoolean(R.bool.TEST_DROID);
        // Feedback (About) attaches the logcat zip that LogFileCollector makes.
        com.uservoice.uservoicesdk.n.a(new LogFileCollector(this,
                getResources().getInteger(R.integer.userFeedback_topicId),
                getResources().getInteger(R.integer.userFeedback_forumId),
                getResources().getColor(R.color.status_bar_main)), this);
        // Mode 0 here is MODE_PRIVATE; a missing key yields defaultMode.
        SharedPreferences prefs = this.getSharedPreferences("ShareRIMPrefsFile", 0);
        transferMode = prefs.getInt("com.teltario.sharerim.transfermode", defaultMode);

        // Created here, so selectedItems is null only before onCreate has run.
        selectedItems = new ArrayList<>();
    }

    @Override
    public void onLowMemory() {
        Log.d("ShareLink", "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("ShareLink", "onTrimMemory with level = " + level);

        // Clears the thumbnail cache only once the UI is no longer visible; other trim levels keep
        // it.
        if (TRIM_MEMORY_UI_HIDDEN == level) {
            ThumbnailUtils.clearCache();
        }
        super.onTrimMemory(level);
    }

    public static String emptyString() {
        return "";
    }

    /**
     * Only request code 3, the code requestPermissionsIfNeeded uses, is handled. context must be
     * an Activity that implements StatusCallback, or the casts throw ClassCastException.
     */
    public static void handlePermissionResult(int requestCode, String permissions[], int[] grantResults, Context context) {
        switch (requestCode) {
            case 3:
                // An empty result array, which the platform delivers when the request is
                // interrupted, counts as not granted.
                boolean hasPermission = (grantResults.length > 0) ? true : false;
                boolean neverShow = false;

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // shouldShowRequestPermissionRationale is false for a denied permission
                        // when the system will not prompt for it again, so neverShow records that
                        // asking again shows no prompt.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i])) {
                            neverShow = true;
                            hasPermission = false;
                        } else {
                            hasPermission = false;
                        }
                    }
                }

                // Example: two permissions, one granted and one denied while a rationale is still
                // allowed, lead to onStateChanged(false).
                if (hasPermission) {
                    ((StatusCallback) context).onFinished();
                } else {
                    ((StatusCallback) context).onStateChanged(neverShow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * tracker stays null until this has run with onOff true, so any use of tracker must come after
     * such a call.
     */
    public final void initAnalytics(boolean onOff) {
        analytics = GoogleAnalytics.getInstance(this);
        if (onOff) {
            analytics.setAppOptOut(false);
            analytics.setLocalDispatchPeriod(14400); // 4 hour
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        } else {
            analytics.setAppOptOut(true);
        }
    }

    /**
     * Logs only when the observer reports analytics on and the TEST_DROID resource read in
     * onCreate is false.
     */
    public final void logFlurryEvent(String event) {
        if (analyticsManager.isAnalyticsEnabled) {
            if (!ShareUtils2.enabled) {
                FlurryAgent.logEvent(event);
            }
        }
    }

    public final void logFlurryEventWithParams(String event, HashMap<String, String> params) {
        if (analyticsManager.isAnalyticsEnabled) {
            if (!ShareUtils2.enabled) {
                FlurryAgent.logEvent(event, params);
            }
        }
    }

    public final void setAnalyticsEnabled(boolean observing, Context context) {
        analyticsManager.setObserving(observing, context);
    }

    /**
     * Calls WifiManager's non-public getWifiApState by reflection. A result of -1 or
     * WIFI_AP_STATE_FAILED reads as off, every other state code reads as on, and an access or
     * invocation failure yields false.
     */
    private boolean isWifiApEnabled() {
        Method method = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
        }
        method.setAccessible(true);

        boolean isEnabled;
        int tmp = 0;
        try {
            tmp = ((Integer) method.invoke(wifiManager));
            if (tmp == -1 || tmp == ConstantValue.WIFI_AP_STATE_FAILED) {
                isEnabled = false;
            } else {
                isEnabled = true;
            }
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Passing "/" lists storage roots: the grandparent of the external storage directory (for
     * example /storage for /storage/emulated/0) contributes its readable subfolders, and the
     * external storage directory itself is appended. Any other value is treated as a folder whose
     * readable children are returned, directories only when showFolderOnly is true. Returns null
     * when a folder cannot be listed, otherwise the list minus excludedPaths.
     */
    public final ArrayList<File> listStorageFiles(String typeFilter, boolean showFolderOnly) {
        ArrayList<File> matches = new ArrayList<>();
        if (typeFilter.compareTo("/") == 0) {
            File topLevel = Environment.getExternalStorageDirectory().getParentFile().getParentFile();
            if (topLevel == null) return null;
            File[] folders = topLevel.listFiles();
            if (folders == null) return null;
            for (File mf : folders) {
                if (!mf.canRead()) continue;
                if (!mf.isDirectory()) continue;
                matches.add(mf);
            }
            File emulatied = Environment.getExternalStorageDirectory();
            if (emulatied != null && emulatied.canRead()) {
                matches.add(emulatied);
            }
        } else {
            File mFile = new File(typeFilter);
            File[] files = mFile.listFiles();
            if (files == null) return null;
            for (File file : files) {
                if (!file.canRead()) continue;
                if (file.isDirectory() || !showFolderOnly) {
                    matches.add(file);
                }
            }
        }
        return removeExcludedFiles(matches);
    }

    /**
     * Removes entries in place and returns the same list. After a removal, i steps back so the
     * element that shifted into slot i is examined too.
     */
    private ArrayList<File> removeExcludedFiles(ArrayList<File> input) {
        for (int i = 0; i < input.size(); i++) {
            for (String path : excludedPaths) {
                if (input.get(i).getPath().equals(path)) {
                    input.remove(i);
                    i--;
                }
            }
        }
        return input;
    }

    /**
     * Example: a stored mode of 2 with maxMode 1 returns defaultMode 0, while 2 stays in
     * transferMode and in the preferences.
     */
    public final int getMode() {
        // check if transferMode not out of boundary
        // Doesn't change mode number but reset app to default mode
        return (transferMode > maxMode) ? defaultMode : transferMode;
    }

    /**
     * Updates the in-memory mode at once and persists it with apply, which writes asynchronously,
     * so a later getMode sees the new value even before the write finishes.
     */
    public final void setMode(int m) {
        transferMode = m;
        SharedPreferences prefs = this.getSharedPreferences("ShareRIMPrefsFile", 0);
        prefs.edit().putInt("com.teltario.sharerim.transfermode", transferMode).apply();
    }

    /**
     * Returns the saved "username" preference when present. Otherwise it returns the device model,
     * cut one character at a time until its encoded byte count is at most 15. Example: a 17-byte
     * ASCII model loses its last two characters.
     */
    public final String getUsername() {
        SharedPreferences prefs = this.getSharedPreferences("ShareRIMPrefsFile", 0);
        String username = "";
        if (username == null || username.compareTo("") == 0) {
            username = Build.MODEL;
        }
        while (username.getBytes().length > 15) {
            username = username.substring(0, username.length() - 1);
        }
        return prefs.getString("username", username);
    }

    /**
     * Compares the parent folder of path, meaning the text before its last slash, with
     * /storage/emulated/ plus parentPath. Example: parentPath "0" and path
     * "/storage/emulated/0/DCIM" give the internal-storage label; other paths return parentPath
     * unchanged. path must contain a slash, or substring receives -1 and throws.
     */
    public final String getDisplayStorageName(String parentPath, String path) {
        String filePath = path.substring(0, path.lastIndexOf("/"));
        if (filePath.equals("/storage/emulated/" + parentPath)) {
            return getApplicationContext().getString(R.string.internalstorage);
        } else {
            return parentPath;
        }
    }

    public final boolean isPlayServicesAvailable() {
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
    }

    public ArrayList<MultipleTypeItem> selectedItems;

    /**
     * Writes the current logcat buffer to ZenLog/log.txt under the app's data directory, then
     * packs it into ZenLog/log.zip. waitFor holds back the zip step until logcat has finished
     * writing, and zipFiles skips log.txt if it is missing.
     */
    public final void dumpLogcat() {
        File logFolder = new File(getApplicationInfo().dataDir, "ZenLog/");
        if (!logFolder.exists()) {
            Log.w("GlobalVariable", "folder does not exist. mkdir");
            logFolder.mkdirs();
        }

        String logPath = logFolder.getAbsolutePath() + "/log.txt";
        String logZipPath = logFolder.getAbsolutePath() + "/log.zip";

        // -d dumps the buffer and exits instead of streaming, -f writes to the file, and -v
        // threadtime adds date, time and thread ids to each line.
        String txtCmd = "logcat -v threadtime -d -f " + logPath;
        try {
            Process process = Runtime.getRuntime().exec(txtCmd);
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String[] paths = new String[1];
        paths[0] = logPath;
        zipFiles(paths, logZipPath);
    }

    /**
     * On API 23 and later, collects the permissions not yet granted and requests them under code
     * 3, the code handlePermissionResult expects; when none are missing, it calls onFinished
     * directly. Below API 23 it returns without any callback. context must be an Activity
     * implementing StatusCallback.
     */
    public final void requestPermissionsIfNeeded(Context context, List<String> permissionsToRequest) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissions = new ArrayList<>();
            for (int index = 0; index < permissionsToRequest.size(); index++) {
                addIfNotGranted(permissions, permissionsToRequest.get(index));
            }

            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions((Activity) context,
                        permissions.toArray(new String[permissions.size()]), 3);
            } else {
                ((StatusCallback) context).onFinished();
            }
        }
    }

    /**
     * Reports whether any listed permission is still ungranted; always false below API 23, where
     * runtime permissions do not exist.
     */
    public final boolean hasPermissionsToRequest(List<String> permissionsToRequest) {
        boolean hasPermissionToRequest = false;
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissions = new ArrayList<>();
            for (int index = 0; index < permissionsToRequest.size(); index++) {
                addIfNotGranted(permissions, permissionsToRequest.get(index));
            }

            if (permissions.size() > 0) {
                hasPermissionToRequest = true;
            }
        }

        return hasPermissionToRequest;
    }

    /**
     * Context.checkSelfPermission exists only from API 23, so both callers reach this only inside
     * their SDK check.
     */
    private void addIfNotGranted(List<String> toBeRequested, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            toBeRequested.add(permission);
        }
    }

    /**
     * Each existing, non-null path becomes one entry named by its last path segment, copied
     * through a 1024-byte buffer. Two paths with the same file name give a duplicate entry, which
     * ZipOutputStream rejects with a ZipException. Like other I/O errors, it is printed and the
     * method returns without rethrowing.
     */
    static void zipFiles(String[] paths, String target) {
        try {
            BufferedInputStream bufferedInputStream;
            FileOutputStream dest = new FileOutputStream(target);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(dest));
            try {
                byte data[] = new byte[1024];
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i] == null) continue;
                    File file = new File(paths[i]);
                    if (file.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(paths[i]);
                        bufferedInputStream = new BufferedInputStream(fileInputStream, 1024);
                        try {
                            // Example: a path ending in /ZenLog/log.txt is stored as the entry
                            // log.txt.
                            ZipEntry zipEntry = new ZipEntry(paths[i].substring(paths[i].lastIndexOf("/") + 1));
                            zipOutputStream.putNextEntry(zipEntry);
                            int count;
                            while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
                                zipOutputStream.write(data, 0, count);
                            }
                        } finally {
                            bufferedInputStream.close();
                        }
                    }
                }
            } finally {
                // Closing the zip stream also closes dest, also after an error.
                zipOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first call, creates ZenLog under the app data directory, caches its path and sets the
     * LatestLog.zip path and name. Later calls return the cached value without checking that the
     * folder still exists.
     */
    public final String getLatestLogDir() {
        if (logDir == null) {
            File logFolder = new File(getApplicationInfo().dataDir, "ZenLog/");
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }
            logDir = logFolder.toString();
            latestLogZipPath = logDir + "/LatestLog.zip";
            latestLogZipName = "LatestLog.zip";
        }
        return logDir;
    }

    /**
     * Opens the settings app's installed-app details page for this package by explicit component;
     * the fragment extras ask it to highlight the permission section 3 times. NEW_TASK is required
     * because the start comes from the application context. Any failure, such as a device without
     * that component, is printed and ignored.
     */
    public final void openAppPermissionSettings() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("package", getPackageName());
        intent.putExtra(":settings:fragment_args_key", "permission_settings");
        intent.putExtra(":settings:fragment_args_key_highlight_times", 3);
        try {
            startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reports true when any tetherable Wi-Fi pattern contains "wlan", "softap" or the literal text
     * "ap\d" and WifiApUtils.isApEnabled reports the hotspot on. contains is a plain substring
     * test, not a regex match. Also uses isWifiApEnabled when the invoke fails; a missing method
     * gives false.
     */
    public final boolean isTetheringWifi() {
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Method method = null;
        try {
            // getMethod finds only public methods, unlike the getDeclaredMethod lookup in
            // isWifiApEnabled.
            method = manager.getClass().getMethod("getTetherableWifiRegexs", new Class[]{});
        } catch (NoSuchMethodException exc) {
            exc.printStackTrace();
        }

        if (method != null) {
            method.setAccessible(true);
            String[] tmp;
            try {
                tmp = ((String[]) method.invoke(manager, new Object[]{}));
                for (String s : tmp) {
                    Log.d("GlobalVariable", "getTetherableWifiRegexs = " + s);
                    if (s.contains("wlan") || s.contains("softap") || s.contains("ap\\d")) {
                        return WifiApUtils.isApEnabled((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
                return isWifiApEnabled();
            }
        } else {
            Log.d("GlobalVariable", "getTetherableWifiRegexs method null");
            return false;
        }
        // Reached when no pattern contained any of the three substrings, including when the array
        // is empty.
        return false;
    }

    /**
     * On API 23 and later without WRITE_SETTINGS granted, shows a non-cancelable dialog with a
     * go-to-settings button and does not start the target activity. Otherwise it starts the
     * activity through startTargetActivity.
     */
    public final void startActivityWithWriteSettingsCheck(Context context, String acvitity) {
        boolean needPermit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this);
        if (needPermit) {
            Log.d("GlobalVariable", "no write settings permission, need grant by user");
            Spanned title = Html.fromHtml(getString(R.string.enable_write_settings_title));
            Spanned msg = Html.fromHtml(getString(R.string.enable_write_settings_content));
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(R.string.no, new NoOpClickListener(this))
                    .setPositiveButton(R.string.go_to_settings, new ManageWriteSettingsListener(this))
                    .setCancelable(false)
                    .create();
            dialog.show();
        } else {
            startTargetActivity(context, acvitity);
        }
    }

    /**
     * Routes by fully qualified activity name; names not listed do nothing. The picker and
     * share-handler routes cast context to Activity, so those callers must pass an Activity.
     */
    public final void startTargetActivity(Context context, String activity) {
        switch (activity) {

            case "com.teltario.sharerim.Receive.ReceiveActivity":
                Intent receiveIntent = new Intent(activity);
                // Receiving always starts in defaultMode, overwriting the persisted mode.
                setMode(defaultMode);

                // NEW_TASK is required because startActivity is called on the application, not on
                // an activity.
                receiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                receiveIntent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Receive.ReceiveActivity");
                receiveIntent.putExtra("intent.key.from.main", true);
                startActivity(receiveIntent);
                break;

            case "com.teltario.sharerim.ApkPicker.ApkPickerActivity":
                ((GlobalVariable) getApplicationContext()).shareFromOutside = true;
                // if is hot-spot status
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // With the hotspot on, the picker is not opened. Instead a dialog with id 200
                // warns the user to turn the hotspot off, naming its SSID twice, and the dialog is
                // skipped while the activity is finishing.
                if (WifiApUtils.isApEnabled(wifiManager)) {
                        String apName = WifiApUtils.getSsid(WifiApUtils.getWifiApConfig(wifiManager));
                        final String dialogTitle = getResources().getString(R.string.app_name);
                        final String dialogContent = getResources().getString
                                (R.string.warning_turn_off_hotspot, apName, apName);
                        ChangeStorageDialogFragment changeStorageDialog = ChangeStorageDialogFragment.newInstance
                                (200, dialogTitle, dialogContent);
                        if (!((Activity) context).isFinishing()) {
                            changeStorageDialog.show(((Activity) context).getFragmentManager(), "changeStorage");
                        }

                } else {
                    Intent intent = new Intent();
                    // Started from the calling activity with request code 100, so the result
                    // returns to that activity's onActivityResult.
                    intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.MultiCustomPicker.PickerActivity");
                    ((Activity) context).startActivityForResult(intent, 100);
                }
                break;

            case "com.teltario.sharerim.ShareHandlerActivity":
                // Forwards only ACTION_SEND and ACTION_SEND_MULTIPLE; any other action just
                // finishes the activity.
                Intent realIntent = ((Activity) context).getIntent();
                String action = realIntent.getAction();
                if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    ((GlobalVariable) getApplicationContext()).setMode(defaultMode);
                    ((GlobalVariable) getApplicationContext()).shareFromOutside = true;
                    // The copy keeps the original action, data, type and extras and adds a fresh
                    // random uIntentid. CLEAR_TOP removes activities above an existing
                    // SendActivity instance.
                    Intent intent = new Intent(realIntent);
                    intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("uIntentid", UUID.randomUUID().toString());
                    intent.putExtra("shareDirectly", true);
                    startActivity(intent);
                    ((Activity) context).setIntent(null);
                }
                ((Activity) context).finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the dialog without showing it; the caller must show it. The positive button is
     * handled by GlobalVariableClickListener, bound to the given activity.
     */
    public final AlertDialog buildGpsDialog(Activity activity) {
        AlertDialog.Builder gpsDialogBuilder = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.turn_on_gps_message_more_info)
                .setPositiveButton(R.string.go_to_gps, new GlobalVariableClickListener(this, activity))
                .setNegativeButton(R.string.leave, new NoOpClickListener2(this));
        return gpsDialogBuilder.create();
    }

    /**
     * Started on the activity rather than the application, so no NEW_TASK flag is needed.
     */
    void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    /**
     * With preferSDCard set, the visible path must resolve through SafStorageHelper and the stored
     * root URI must be both readable and writable. Otherwise the stored root must be an existing,
     * writable directory. Every failing case shows the no-write-permission dialog before returning
     * false.
     */
    public final boolean checkSaveLocationWritable(Activity activity, SharedPreferences prefs) {
        // Check if selected path exists
        // (external storage could be removed/unmounted/...)
        boolean isExisted = false;
        final boolean preferSD = prefs.getBoolean("preferSDCard", false);
        // When no location has been saved, these defaults apply, so the internal storage path is
        // the one tested.
        String root = prefs.getString("save.location", DEFAULT_SAVE_LOCATION);
        String visible = prefs.getString("save.location.visiblepath", DEFAULT_VISIBLE_LOCATION);

        if (preferSD) {
            Uri rootURI = Uri.parse(root);
            isExisted = (SafStorageHelper.getInstance(this)
                    .resolveSafUri(visible, SafStorageHelper.getRootPath(visible)) != null);
            if (!isExisted) {
                showNoWritePermissionDialog(activity, R.string.no_write_permission);
            } else {
                DocumentFileWrapper temp = DocumentFileWrapper.fromUri(activity, Uri.parse(root));
                if (temp.canRead() && temp.canWrite()) {
                    isExisted = true;
                } else {
                    isExisted = false;
                    showNoWritePermissionDialog(activity, R.string.no_write_permission);
                }
            }
        } else {
            File file = new File(root);
            Log.d("GlobalVariable", file.exists() + " " + file.canWrite() + " " + file.isDirectory());
            if (file.exists() && file.canWrite()
                    && file.isDirectory()) {
                isExisted = true;
            } else {
                showNoWritePermissionDialog(activity, R.string.no_write_permission);
                isExisted = false;
            }
        }
        return isExisted;
    }

    /**
     * Does nothing for a finishing activity, since a dialog cannot be attached to a window that is
     * going away.
     */
    private void showNoWritePermissionDialog(Activity activity, int msgid) {
        if (activity.isFinishing()) {
            return;
        }
        OnClickListener openSettingsClickListener = new OpenSettingsClickListener(this, activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ShareLinkAlertDialogTheme)
                .setCancelable(true)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.saf_tutorial_title)
                .setMessage(R.string.no_write_permission)
                .setPositiveButton(android.R.string.ok, openSettingsClickListener);

        // Styling follows show() because the dialog's views are created only when it is first
        // shown.
        AlertDialog dialog = builder.create();
        dialog.show();

        // refine layout of dialog
        if (dialog != null) {
            // The divider is looked up by name in the platform package and tinted only if it is
            // found.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.app_bg));
            }

            int textViewId = getResources().getIdentifier("android:id/alertTitle", null, null);
            if (textViewId != 0) {
                TextView tv = (TextView) dialog.findViewById(textViewId);
                // 0xff000000 is opaque black in ARGB.
                tv.setTextColor(0xff000000);
            }
        }
    }
}
