/*
 * Reaches the About, History and Settings screens the way a user does, through Main's overflow
 * menu, and then drives each screen. openFromMenu launches Main with ShellMainTest.launch, clicks
 * an entry and builds the activity from the intent Main started. Work done on background threads
 * is awaited with waitFor, which polls the condition and idles the main looper between tries.
 * History rows and storage folders are real files in temporary or emulated external storage, and
 * the tests share the app's preferences file.
 */
package com.teltario.sharerim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Utils.SafStorageHelper;
import com.teltario.sharerim.Utils.SafTutorialActivity;
import com.teltario.sharerim.Utils.StorageListAdapter;
import com.teltario.sharerim.history.HistoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The screens behind Main's overflow menu: About, History and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    private Application app;

    /**
     * Same preparation as ShellMainTest: no default crash handler, and the tutorial and change log
     * already marked as seen.
     */
    @Before
    public void setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.teltario.sharerim.tutorial", 0).edit()
                .putBoolean("SHARERIM_SHOW_TUTORIAL", true).commit();
        new com.teltario.sharerim.Utils.ChangeLog(app).markAsSeen();
    }

    /** Opens the overflow entry at position from a launched Main and starts the screen it names. */
    private <T extends Activity> T openFromMenu(int position, Class<T> type) {
        // Each call launches a new Main before opening the entry.
        Main main = ShellMainTest.launch(app);
        main.findViewById(R.id.main_more).performClick();
        ((ListView) main.moreMenuPopup.getContentView()).performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails if the menu position opens a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent passes on any extras Main put into it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void aboutOpensEachTarget() {
        ShareRimAboutActivity about = openFromMenu(2, ShareRimAboutActivity.class);
        ListView list = about.findViewById(R.id.about_list);
        // Six rows: tutorial, attribution notice, licence agreement, privacy policy, terms of
        // service and the feedback draft.
        assertEquals(6, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertEquals(ShareRimTutorialActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // Each row holds the list position, the expected infoType extra and the string the opened
        // text must contain. Positions 1 and 2 open the same template activity and are told apart
        // by infoType 0 and 1.
        int[][] licences = {{1, 0, R.string.attribution_notice_content}, {2, 1, R.string.eula_content_description}};
        for (int[] row : licences) {
            list.performItemClick(null, row[0], row[0]);
            Intent eula = shadowOf(about).getNextStartedActivity();
            assertEquals(row[1], eula.getIntExtra("infoType", -1));
            Activity screen = Robolectric.buildActivity(ShareRimEULATemplActivity.class, eula).setup().get();
            String text = ((TextView) screen.findViewById(R.id.wvAttributionNotice)).getText().toString();
            assertTrue(text.contains(about.getString(row[2])));
        }
        list.performItemClick(null, 3, 3);
        // The policy and terms rows open URLs taken from string resources.
        assertEquals(Uri.parse(about.getString(R.string.privacy_policy_url)), shadowOf(about).getNextStartedActivity().getData());
        list.performItemClick(null, 4, 4);
        assertEquals(Uri.parse(about.getString(R.string.terms_of_service_url)), shadowOf(about).getNextStartedActivity().getData());

        list.performItemClick(null, 5, 5);
        // The feedback draft is started through the application rather than the About activity, so
        // it is read from the application's shadow.
        Intent draft = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, draft.getAction());
        // The attached stream must be an existing file, the one whose path lastAttachment holds.
        File log = new File(com.uservoice.uservoicesdk.n.lastAttachment);
        assertTrue(log.exists());
        assertEquals(Uri.fromFile(log), draft.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Builds a completed plain-text file item of 1234 bytes; the caller passes the direction to
     * insertHistory.
     */
    private static ShareItem item(String id, String name, String uri, String txrx) {
        ShareItem item = new ShareItem();
        item.setId(id);
        item.setName(name);
        item.setUriString(uri);
        item.setMimeType("text/plain");
        item.setContentType(ConstantValue.ContentType.TYPE_FILE);
        item.setTotalSize(1234);
        item.setState(ShareItem.ShareItemState.COMPLETED);
        return item;
    }

    @Test
    public void historyListsOpensAndClears() throws Exception {
        File saved = Files.createTempDirectory("saved").toFile();
        File received = new File(saved, "notes.txt");
        Files.write(received.toPath(), "hello".getBytes());
        // The save location points at the temporary folder, so the folder action has a real place
        // to open.
        prefs().edit().putString("save.location", saved.getPath()).commit();
        HistoryDatabase db = new HistoryDatabase(app);
        // One received item is stored by plain path and one sent item by file URI, so both forms
        // are read back.
        db.insertHistory(item("1", "notes.txt", received.getPath(), "RX"), "RX");
        db.insertHistory(item("2", "sent.txt", Uri.fromFile(new File(saved, "sent.txt")).toString(), "TX"), "TX");
        // The database is closed before the screen opens its own connection to it.
        db.close();

        ShareRimHistoryActivity history = openFromMenu(0, ShareRimHistoryActivity.class);
        ListView list = history.findViewById(R.id.history_list);
        // Rows come from a loader on a background thread, hence the wait.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Row order is not assumed: if row 0 is not notes.txt, the received file is at row 1.
        int row = 0;
        android.database.Cursor cursor = (android.database.Cursor) list.getAdapter().getItem(0);
        if (!"notes.txt".equals(cursor.getString(cursor.getColumnIndex("FileName")))) {
            row = 1;
        }
        list.performItemClick(null, row, row);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().endsWith("notes.txt"));

        // The folder action opens the save location, whose folder name appears in the intent's
        // data.
        shadowOf(history).clickMenuItem(R.id.action_folder);
        Intent folder = shadowOf(history).getNextStartedActivity();
        assertNotNull(folder);
        assertTrue(folder.getData().toString().contains(saved.getName()));

        // Clear through the overflow action view's popup, as the screen offers it.
        shadowOf(history).getOptionsMenu().findItem(R.id.history_menu).getActionView().performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the clear-history item, as a tap on that
        // item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_clearhistory));
        waitFor(() -> list.getAdapter().getCount() == 0);
        // With no rows left, the no_history view is shown.
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_history).getVisibility());
    }

    /** Loaders and the clear task run on background threads: idle the main looper until done. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a looper idle, about 5 s. The final assert then
        // fails if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so the pending fragment transaction is committed before the lookup by the tag
     * "customStorage"; this dialog is a support-library DialogFragment.
     */
    private DialogFragment storageDialog(ShareRimSettingsActivity settings) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("customStorage");
    }

    /** Taps the row of the storage dialog that lists folder, once the loader has listed it. */
    private static void tapFolder(DialogFragment dialog, File folder) throws InterruptedException {
        // A one-element array lets the lambda hand back the row it found.
        ListView files = dialog.getDialog().findViewById(R.id.listview);
        int[] row = {-1};
        waitFor(() -> {
            // The adapter is null until the loader has set it.
            if (files.getAdapter() == null) return false;
            StorageListAdapter adapter = (StorageListAdapter) files.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows are matched by absolute path, not by displayed name.
                if (adapter.getFile(i).getAbsolutePath().equals(folder.getAbsolutePath())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        // If the folder never appeared, waitFor has already failed, so the row is never -1 here.
        files.performItemClick(null, row[0], row[0]);
    }

    @Test
    public void settingsStorageLocationIsBrowsedAndUsedByReceive() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        File shared = new File(external, "Shared");
        // mkdirs must create the folder, so it must not exist before the test.
        assertTrue(shared.mkdirs());
        ShareRimSettingsActivity settings = openFromMenu(1, ShareRimSettingsActivity.class);
        ListView list = settings.findViewById(R.id.settings_list);
        // Row 0 is the storage location.
        list.performItemClick(null, 0, 0);
        DialogFragment dialog = storageDialog(settings);
        // Browses down: external storage first, then Shared inside it.
        tapFolder(dialog, external);
        tapFolder(dialog, shared);
        // The positive button turns enabled only once the dialog accepts the chosen folder.
        waitFor(() -> ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Which branch runs depends on the host's mounts, so both outcomes are checked.
        if (SafStorageHelper.getInstance(app).needsSafWrite(shared.getPath())) {
            // A writable mount other than internal storage holds the folder (the host's "/" when
            // run as root): the SD tutorial, then the tree grant, are asked for.
            Intent tutorial = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(SafTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
            SafTutorialActivity saf = Robolectric.buildActivity(SafTutorialActivity.class, tutorial).setup().get();
            // Skipping the tutorial clears the flag that asks for SD permission.
            saf.findViewById(R.id.skip_text).performClick();
            assertFalse(SafStorageHelper.shouldAskSdPermission(app));
            // Feeding the tutorial's result back makes settings ask for a document tree.
            shadowOf(settings).receiveResult(tutorial, shadowOf(saf).getResultCode(), null);
            Intent tree = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
            Uri granted = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
            shadowOf(settings).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(granted));
            // The granted tree URI ends up among the persisted URI permissions.
            assertEquals(granted, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
            return;
        }
        assertEquals(shared.getPath(), prefs().getString("save.location", null));
        // Choosing a folder this way sets preferSDCard to false.
        assertFalse(prefs().getBoolean("preferSDCard", true));
        // The summary of row 0 shows the new folder.
        TextView summary = list.getChildAt(0).findViewById(R.id.setting_summary);
        assertTrue(summary.getText().toString().endsWith("Shared"));

        // The next receive passes the save-location check and starts the receive screen.
        Main main = ShellMainTest.launch(app);
        main.findViewById(R.id.main_receive).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(ShellMainTest.started(main, "com.teltario.sharerim.Receive.ReceiveActivity"));
    }

    /**
     * Each click on row 1 flips the "inspireus" preference and the analytics manager's flag
     * together; a second click restores the preference.
     */
    @Test
    public void settingsAnalyticsRowFlipsOptIn() {
        ShareRimSettingsActivity settings = openFromMenu(1, ShareRimSettingsActivity.class);
        ListView list = settings.findViewById(R.id.settings_list);
        assertEquals(2, list.getAdapter().getCount());
        boolean before = prefs().getBoolean("inspireus", false);
        list.performItemClick(null, 1, 1);
        assertEquals(!before, prefs().getBoolean("inspireus", false));
        assertEquals(!before, ((GlobalVariable) app).analyticsManager.isAnalyticsEnabled);
        list.performItemClick(null, 1, 1);
        assertEquals(before, prefs().getBoolean("inspireus", false));
    }

    @Test
    public void openCustomDialogExtraOpensStoragePicker() {
        // The same extra Main adds when the save location is missing.
        Intent intent = new Intent(app, ShareRimSettingsActivity.class).putExtra("openCustomDialog", true);
        ShareRimSettingsActivity settings = Robolectric.buildActivity(ShareRimSettingsActivity.class, intent).setup().get();
        assertNotNull(storageDialog(settings));
    }
}
