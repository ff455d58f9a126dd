/*
 * Drives the launcher activity Main under Robolectric and checks what it shows and asks on start:
 * the network-consent dialog, the permission-denial dialogs, the rename dialog, the overflow menu
 * and the send and receive buttons. Before every test, setUp clears the default uncaught-exception
 * handler and marks the tutorial and change log as seen, so no first-run screen stands in the way.
 * Tests write the app's own preferences file before launching, and those values decide which path
 * Main takes. The static helpers launch and started are also used by ShellScreensTest.
 */
package com.teltario.sharerim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/** Main from the launcher: controls, network consent, permissions, rename, overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class ShellMainTest {
    /**
     * The application under test, fetched again for each test; the casts to GlobalVariable below
     * rely on it being that class.
     */
    private Application app;

    /**
     * Runs before each test; the preference writes use commit so they are on disk before any
     * launch reads them.
     */
    @Before
    public void setUp() {
        // GlobalVariable installs CrashReporter, which would end the test JVM on any stray exception.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app = RuntimeEnvironment.getApplication();
        // Tutorial and what's-new have their own tests; here they are already seen.
        app.getSharedPreferences("com.teltario.sharerim.tutorial", 0).edit()
                .putBoolean("SHARERIM_SHOW_TUTORIAL", true).commit();
        new com.teltario.sharerim.Utils.ChangeLog(app).markAsSeen();
    }

    /**
     * Resolves the launcher intent from the manifest and asserts that it names Main. It then takes
     * Main through create, start and resume with setup, and drains pending main-looper work, so
     * posted dialogs and permission requests exist before the caller looks for them.
     */
    static Main launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Drains the intents activity started and returns the one for className, or null. */
    static Intent started(android.app.Activity activity, String className) {
        Intent found = null;
        // Takes every started intent off the queue, not just up to the first match, so later
        // checks see only intents started afterwards; if several match, the last one is returned.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * The preferences file the app itself uses, so values written here are the ones Main and the
     * settings screen read.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * The opt-in must be committed before launch because Main applies it while starting.
     */
    @Test
    public void launcherShowsDeviceNameAndControlsAndAsksPermissions() {
        // the analytics opt-in stored in Settings is applied at start
        prefs().edit().putBoolean("inspireus", true).commit();
        Main main = launch(app);
        assertTrue(((GlobalVariable) app).analyticsManager.isAnalyticsEnabled);
        TextView name = main.findViewById(R.id.main_device_name);
        assertEquals(((GlobalVariable) app).getUsername(), name.getText().toString());
        // Guards against both sides being empty, which would still pass the equality above.
        assertTrue(name.getText().length() > 0);
        assertNotNull(main.findViewById(R.id.main_send));
        assertNotNull(main.findViewById(R.id.main_receive));
        assertNotNull(main.findViewById(R.id.main_more));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 3 is the code permissionDeniedDialogs later passes back to
        // onRequestPermissionsResult.
        assertEquals(3, request.requestCode);
    }

    /**
     * With the consent property set, Main asks first and defers its permission request until the
     * answer; a ticked box stores the answer, and a refusal closes Main.
     */
    @Test
    public void ctaAllowRememberedThenDenyFinishes() {
        // Overriding this system property is what makes Main show the consent dialog at all.
        ShadowSystemProperties.override("persist.sys.cta.security", "1");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Home and back to Main while the question is open: still one dialog
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        // Counts only dialogs that are still showing, so a second dialog shown by the resume would
        // fail the test.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
        Main main = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // No permissions are requested while consent is still open.
        assertNull(shadowOf(main).getLastRequestedPermission());
        ((CheckBox) shadowOf(dialog).getView().findViewById(R.id.cta_checkbox)).setChecked(true);
        // The checkbox ticked just before this click is what makes the choice remembered in the
        // two preference flags.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.ctaNetworkAllowed);
        assertTrue(prefs().getBoolean("cta.remember.settings", false));
        assertTrue(prefs().getBoolean("cta.use.network", false));
        // Once consent is given, the deferred permission request is made.
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        // Remembered: no dialog on the next start.
        ShadowAlertDialog.reset();
        Main second = launch(app);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(second.isFinishing());

        // Deny without remembering finishes Main and leaves nothing stored as allowed.
        prefs().edit().clear().commit();
        Main third = launch(app);
        AlertDialog denyDialog = ShadowAlertDialog.getLatestAlertDialog();
        denyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
        assertFalse(prefs().getBoolean("cta.remember.settings", false));
    }

    /**
     * The denial path depends on shouldShowRequestPermissionRationale. When it is true, the
     * dialog's negative button asks again; when it is false, the dialog offers settings and its
     * positive button closes Main.
     */
    @Test
    public void permissionDeniedDialogs() {
        Main main = launch(app);
        String[] perms = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Every requested permission is reported as denied, so no partial-grant case is involved.
        int[] denied = new int[perms.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        for (String p : perms) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        // Called directly with the request code 3 that the launch request used.
        main.onRequestPermissionsResult(3, perms, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.allow_permission), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new PermissionsRequest object shows the permissions were requested again.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());

        // "Never ask again": leave or go to the app's settings.
        for (String p : perms) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
        }
        main.onRequestPermissionsResult(3, perms, denied);
        AlertDialog never = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.go_to_settings), never.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // On the "never ask again" dialog, the positive button is the one that leaves.
        never.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    /**
     * The controller is kept so the lifecycle can be driven, and the very same dialog object must
     * still be showing after the resume.
     */
    @Test
    public void permissionDeniedDialogComesBackAfterHome() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ShadowLooper.idleMainLooper();
        Main main = controller.get();
        String[] perms = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[perms.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(3, perms, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Home and back to Main while the dialog is open: it is there again to answer
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
    }

    /**
     * The name is cut to 15 bytes while it is typed, not when it is saved, and a blank name cannot
     * be saved.
     */
    @Test
    public void renameSavesNameWithin15BytesAndRefusesEmpty() {
        Main main = launch(app);
        main.findViewById(R.id.main_device_name).performClick();
        ShadowLooper.idleMainLooper();
        // The rename dialog is a framework DialogFragment that Main adds under the tag "rename".
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag("rename");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText edit = dialog.findViewById(R.id.edittext_username);
        // Whitespace-only text counts as empty, so the save button is disabled.
        edit.setText("   ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // ten 2-byte letters (20 bytes in UTF-8, the device encoding): seven fit in 15 bytes
        edit.setText("\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4");
        // Seven letters take 7 × 2 = 14 bytes; an eighth would make 16, over the 15-byte limit.
        assertEquals("\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4", edit.getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        edit.setText("ABCDEFGHIJKLMNOPQRST");
        // ASCII letters take one byte each, so the first 15 of the 20 remain.
        assertEquals("ABCDEFGHIJKLMNO", edit.getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The saved name must reach three places: the "username" preference, the application's
        // getUsername and the label on Main.
        assertEquals("ABCDEFGHIJKLMNO", prefs().getString("username", null));
        assertEquals("ABCDEFGHIJKLMNO", ((GlobalVariable) app).getUsername());
        assertEquals("ABCDEFGHIJKLMNO", ((TextView) main.findViewById(R.id.main_device_name)).getText().toString());
    }

    /**
     * Opens the overflow popup, asserts it has five entries, clicks the row at position and
     * asserts the popup closes. Positions 0 to 4 are history, settings, about, rate and invite, as
     * overflowMenuOpensScreensAndDialogs checks.
     */
    private void chooseMenuEntry(Main main, int position) {
        main.findViewById(R.id.main_more).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.moreMenuPopup.isShowing());
        ListView list = (ListView) main.moreMenuPopup.getContentView();
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        assertFalse(main.moreMenuPopup.isShowing());
    }

    @Test
    public void overflowMenuOpensScreensAndDialogs() {
        Main main = launch(app);
        String[] screens = {"ShareRimHistoryActivity", "ShareRimSettingsActivity", "ShareRimAboutActivity"};
        // Entries 0 to 2 each start one screen, in the order of the screens array.
        for (int i = 0; i < screens.length; i++) {
            chooseMenuEntry(main, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals("com.teltario.sharerim." + screens[i], started.getComponent().getClassName());
        }

        chooseMenuEntry(main, 3);
        DialogFragment rate = (DialogFragment) main.getFragmentManager().findFragmentByTag("rateus");
        TextView message = rate.getDialog().findViewById(R.id.recommand_text);
        assertEquals(main.getString(R.string.rate_us_message), message.getText().toString());
        // A ResolveInfo is registered for the store-details intent so that an activity resolves
        // for it; the check below compares only the data URI of what was started.
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + main.getPackageName()));
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());

        chooseMenuEntry(main, 4);
        DialogFragment invite = (DialogFragment) main.getFragmentManager().findFragmentByTag("invite");
        assertNotNull(invite);
        ((AlertDialog) invite.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only checks that an activity was started; its target is not asserted.
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Send starts the picker for a result, while receive first checks that the save location
     * exists.
     */
    @Test
    public void sendOpensPickerAndReceiveChecksSaveLocation() throws Exception {
        Main main = launch(app);
        main.findViewById(R.id.main_send).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.teltario.sharerim.MultiCustomPicker.PickerActivity", picker.intent.getComponent().getClassName());
        // Send starts the picker with request code 100.
        assertEquals(100, picker.requestCode);

        // A save location that does not exist: the dialog leads to the storage setting.
        prefs().edit().putString("save.location", "/no/such/folder").commit();
        main.findViewById(R.id.main_receive).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button of the missing-folder dialog leads to the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("com.teltario.sharerim.ShareRimSettingsActivity", settings.getComponent().getClassName());
        // The openCustomDialog extra makes the settings screen open its storage picker straight
        // away, as ShellScreensTest's openCustomDialogExtraOpensStoragePicker checks.
        assertTrue(settings.getBooleanExtra("openCustomDialog", false));
        // Because started drains the queue, this also leaves it empty for the receive below.
        assertNull(started(main, "com.teltario.sharerim.Receive.ReceiveActivity"));

        // A real temporary directory passes the existence check, so receive starts its screen and
        // Main stays open.
        java.io.File dir = java.nio.file.Files.createTempDirectory("save").toFile();
        prefs().edit().putString("save.location", dir.getPath()).commit();
        main.findViewById(R.id.main_receive).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(started(main, "com.teltario.sharerim.Receive.ReceiveActivity"));
        assertFalse(main.isFinishing());
    }
}
