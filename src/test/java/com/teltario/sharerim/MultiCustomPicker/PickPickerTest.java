/*
 * Runs PickerActivity against a test media store and real files to check its five tabs, selection
 * and sending. setUp registers PickMediaProvider under "media" and fills it with three camera
 * images, two videos and three songs. It also writes a text file under Docs and installs one app
 * labelled "Notes App". Each test opens the picker through GlobalVariable.startTargetActivity and
 * polls with waitFor, because tab contents load on other threads. Picked items collect in the
 * activity's selectedAdapter sheet, and Send hands them on through GlobalVariable.selectedItems.
 */
package com.teltario.sharerim.MultiCustomPicker;

import static com.teltario.sharerim.PickTestSupport.addMedia;
import static com.teltario.sharerim.PickTestSupport.file;
import static com.teltario.sharerim.PickTestSupport.shows;
import static com.teltario.sharerim.PickTestSupport.texts;
import static com.teltario.sharerim.PickTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.teltario.sharerim.DataStructure.MultipleTypeItem;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.PickMediaProvider;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MySpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickPickerTest {
    /**
     * The emulated external storage root, which tab 4 lists among its entries.
     */
    private File ext;
    private Uri imageA, imageB;
    private File notes;

    @Before
    public void setUp() throws Exception {
        // Spinner selections run through the platform's Spinner, not Robolectric's shortcut.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Registers the provider under "media", the authority of the MediaStore content Uris, so
        // the picker's media queries reach these tables.
        Robolectric.buildContentProvider(PickMediaProvider.class).create("media");
        ext = Environment.getExternalStorageDirectory();
        File camera = new File(ext, "DCIM/Camera");
        // The last argument is date_modified: a.jpg 3, b.jpg 2, c.jpg 1; all three share bucket
        // "cam", so tab 2 shows one folder, Camera, holding three images.
        imageA = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(camera, "a.jpg"), "image/jpeg", "cam", 3);
        imageB = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(camera, "b.jpg"), "image/jpeg", "cam", 2);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(camera, "c.jpg"), "image/jpeg", "cam", 1);
        File movies = new File(ext, "Movies");
        // Both videos share bucket "mov", giving the single Movies folder on tab 3.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file(movies, "trip.mp4"), "video/mp4", "mov", 2);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file(movies, "party.mp4"), "video/mp4", "mov", 1);
        File music = new File(ext, "Music");
        // The songs are listed directly on tab 1 by title, the file name without its extension:
        // one, two, three.
        for (String song : new String[] {"one.mp3", "two.mp3", "three.mp3"}) {
            addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(music, song), "audio/mpeg", "mus", 1);
        }
        // A plain file in no media table, reachable only by browsing storage on tab 4.
        notes = file(new File(ext, "Docs"), "notes.txt");

        // An installed package with a real APK file on disk, which tab 0 shows by its label.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Notes App";
        app.applicationInfo.sourceDir = file(new File(ext, "apps"), "notes.apk").getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @After
    public void tearDown() {
        // Clears the property so other test classes get Robolectric's default Spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Starts the picker the way the main screen does, through GlobalVariable.startTargetActivity. */
    private PickerActivity startPicker() {
        // A plain host activity for startTargetActivity; Robolectric records the started intent
        // instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ((GlobalVariable) host.getApplicationContext())
                .startTargetActivity(host, "com.teltario.sharerim.ApkPicker.ApkPickerActivity");
        // The name passed is ApkPickerActivity, yet the recorded intent must target
        // PickerActivity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
    }

    private static View page(int position) {
        // Goes through PickerActivity's static getFragment, so the helpers need no activity
        // reference.
        return PickerActivity.getFragment(position).getView();
    }

    private static AbsListView list(int position) {
        View v = page(position);
        // A page holds either a gridview or a listview; the grid is used when present.
        View grid = v.findViewById(R.id.gridview);
        return (AbsListView) (grid != null ? grid : v.findViewById(R.id.listview));
    }

    private static void tap(AbsListView list, int position) {
        // Runs pending layout first so a row view exists for the position.
        ShadowLooper.idleMainLooper();
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Runs the work the click posted, such as a selection or a folder change.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches by File equality, since the order of a storage listing is not assumed.
     */
    private static int positionOf(AbsListView list, File f) {
        for (int i = 0; i < list.getCount(); i++) {
            if (f.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(f + " not listed");
    }

    private static SelectedItemAdapter sheet(PickerActivity a) {
        return a.selectedAdapter;
    }

    @Test
    public void showsTheFiveTabsWithTheirItems() throws Exception {
        PickerActivity a = startPicker();
        // Tab 1 must list 3 songs, tab 2 one image folder, tab 3 one video folder; tabs 0 and 4
        // need only some rows.
        waitFor("tabs loaded", () -> list(0).getCount() > 0 && list(1).getCount() == 3
                && list(2).getCount() == 1 && list(3).getCount() == 1 && list(4).getCount() > 0);
        ShadowLooper.idleMainLooper();

        // One tab header per page: five headers in the strip.
        assertEquals(5, tabStrip(a).getChildCount());
        assertTrue(shows(page(0), "Notes App"));
        assertTrue(texts(page(1)).containsAll(List.of("one", "two", "three")));
        assertTrue(shows(page(2), "Camera"));
        assertTrue(shows(page(3), "Movies"));
        positionOf(list(4), ext);
    }

    @Test
    public void sendStartsSendActivityWithTheSelectedImagesAndFile() throws Exception {
        PickerActivity a = startPicker();
        waitFor("image folders", () -> list(2).getCount() == 1);
        // Opens the Camera folder; the grid then shows its three images in place of the folder.
        tap(list(2), 0);
        waitFor("images of the folder", () -> list(2).getCount() == 3);
        // Inside a folder a tap selects the image instead of opening it; the sheet count confirms
        // this.
        tap(list(2), 0);
        waitFor("first image selected", () -> sheet(a).getCount() == 1);
        tap(list(2), 1);
        waitFor("second image selected", () -> sheet(a).getCount() == 2);

        waitFor("storage roots", () -> list(4).getCount() > 0);
        // Opens the storage root; the wait below checks that the rows are now its children.
        tap(list(4), positionOf(list(4), ext));
        waitFor("storage listed", () -> list(4).getCount() > 0 && list(4).getItemAtPosition(0) instanceof File
                && ((File) list(4).getItemAtPosition(0)).getParentFile().equals(ext));
        File docs = new File(ext, "Docs");
        tap(list(4), positionOf(list(4), docs));
        waitFor("Docs listed", () -> list(4).getCount() == 1 && notes.equals(list(4).getItemAtPosition(0)));
        // notes.txt is a file, so this tap selects it as the third item.
        tap(list(4), 0);
        waitFor("file selected", () -> sheet(a).getCount() == 3);

        // Divider and Send are shown while at least one item is picked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_divider).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_send).getVisibility());
        a.findViewById(R.id.btn_send).performClick();

        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals("sharerim.action.send.multiple.type", send.getAction());
        assertEquals("com.teltario.sharerim.Send.SendActivity", send.getComponent().getClassName());
        assertTrue(send.getBooleanExtra("intent.key.from.main", false));
        // The sent Uris are read from the shared GlobalVariable list: the images keep their media
        // store Uris and the text file gets a file Uri, in the order picked.
        List<Uri> sent = new ArrayList<>();
        for (MultipleTypeItem item : ((GlobalVariable) a.getApplicationContext()).selectedItems) {
            sent.add(item.getUri());
        }
        assertEquals(List.of(imageA, imageB, Uri.fromFile(notes)), sent);
        // Sending closes the picker.
        assertTrue(a.isFinishing());
    }

    private static MySpinner spinner(PickerActivity a) {
        // Runs queued main-looper work before the lookup; the spinner lives in the action bar's
        // custom view.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return (MySpinner) a.getSupportActionBar().getCustomView().findViewById(R.id.selection_spinner);
    }

    private static ViewGroup tabStrip(PickerActivity a) {
        // The headers are the children of the first child of sliding_tabs, one per page.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    private static void openTab(PickerActivity a, int position) {
        tabStrip(a).getChildAt(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static CheckBox checkBox(AbsListView list, int position) {
        // Uses the same visible-row offset as tap; the checkbox shows whether the row is picked.
        return (CheckBox) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checkbox);
    }

    @Test
    public void selectAllThenDeselectAllOnTheAudioTab() throws Exception {
        PickerActivity a = startPicker();
        openTab(a, 1);
        waitFor("songs", () -> list(1).getCount() == 3);
        // Starts from a partial selection of one song, so the spinner is tried from that state.
        tap(list(1), 0);
        waitFor("one song selected", () -> sheet(a).getCount() == 1);

        // Choosing entry 0 while one of the three songs is picked picks all three.
        spinner(a).setSelection(0);
        waitFor("all songs selected", () -> sheet(a).getCount() == 3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_send).getVisibility());
        for (int i = 0; i < 3; i++) {
            assertTrue(checkBox(list(1), i).isChecked());
        }

        // Choosing entry 0 again while all are picked clears the selection.
        spinner(a).setSelection(0);
        waitFor("no song selected", () -> sheet(a).getCount() == 0);
        for (int i = 0; i < 3; i++) {
            assertFalse(checkBox(list(1), i).isChecked());
        }
        // nothing selected: no Send
        assertEquals(View.GONE, a.findViewById(R.id.btn_divider).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void removingAnItemFromTheSheetDeselectsIt() throws Exception {
        PickerActivity a = startPicker();
        waitFor("image folders", () -> list(2).getCount() == 1);
        tap(list(2), 0);
        waitFor("images of the folder", () -> list(2).getCount() == 3);
        tap(list(2), 0);
        waitFor("image selected", () -> sheet(a).getCount() == 1);

        ListView sheetList = (ListView) a.findViewById(R.id.lv_selected_items);
        // Builds a row straight from the sheet's adapter and clicks its cancel button; that row
        // need not be attached to the list.
        View row = sheetList.getAdapter().getView(0, null, sheetList);
        row.findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, sheet(a).getCount());
        assertFalse(checkBox(list(2), 0).isChecked());
        // The third shown text in the tab strip, the header of tab 2, ends in "(0)" once its only
        // pick is removed.
        assertTrue(texts(a.findViewById(R.id.sliding_tabs)).get(2).endsWith("(0)"));
    }

    @Test
    public void aFolderListLoadCancelledByLeavingIsLoadedAgainOnReturn() throws Exception {
        // Leaving the picker while the image folders load cancels that load; coming back must
        // not hand the grid the cancelled, closed cursor.
        PickerCursorLoader loader = new PickerCursorLoader(RuntimeEnvironment.getApplication(), 21);
        // Runs one load on the test thread, then reports it cancelled, as leaving the picker
        // during a load does.
        android.database.Cursor cancelled = (android.database.Cursor) loader.loadInBackground();
        loader.onCanceled(cancelled);
        final android.database.Cursor[] delivered = new android.database.Cursor[1];
        loader.registerListener(21, (l, data) -> delivered[0] = (android.database.Cursor) data);
        // A new start must deliver a fresh open cursor, not the cancelled one.
        loader.startLoading();
        waitFor("folders delivered", () -> delivered[0] != null);
        assertFalse(delivered[0].isClosed());
        // One row: the single Camera folder.
        assertEquals(1, delivered[0].getCount());
        loader.reset();
    }

    @Test
    public void aVideoFolderOpensToItsVideos() throws Exception {
        PickerActivity a = startPicker();
        openTab(a, 3);
        waitFor("video folders", () -> list(3).getCount() == 1);
        assertTrue(shows(page(3), "Movies"));
        // Opening Movies replaces the folder with its two videos, shown by title.
        tap(list(3), 0);
        waitFor("videos of the folder", () -> list(3).getCount() == 2);
        assertTrue(texts(page(3)).containsAll(List.of("trip", "party")));
    }
}
