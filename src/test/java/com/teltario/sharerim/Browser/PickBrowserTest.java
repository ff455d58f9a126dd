/*
 * Drives CustomFileBrowser through Robolectric against real files under the emulated external
 * storage directory. Each test starts the activity with a "path" extra naming the folder to list.
 * It then polls the main looper until the ListView shows that folder, and clicks rows. A folder
 * row replaces the listing with that folder's contents, and a file row starts an ACTION_VIEW
 * intent for the file. The second test checks that clicking a file no installed app can view
 * leaves the browser open.
 */
package com.teltario.sharerim.Browser;

import static com.teltario.sharerim.PickTestSupport.file;
import static com.teltario.sharerim.PickTestSupport.texts;
import static com.teltario.sharerim.PickTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.teltario.sharerim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickBrowserTest {

    @Test
    public void listsAFolderOpensASubfolderAndViewsAFile() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Browse");
        File photo = file(new File(root, "Photos"), "beach.jpg");
        file(root, "readme.txt");

        Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(), CustomFileBrowser.class.getName())
                .putExtra("path", root.getPath());
        CustomFileBrowser browser = Robolectric.buildActivity(CustomFileBrowser.class, start).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.listview);
        // The listing fills in asynchronously, so the count is polled rather than read once; two
        // rows are expected, the Photos folder and readme.txt.
        waitFor("folder listed", () -> list.getCount() == 2);
        assertTrue(texts(list).containsAll(List.of("Photos", "readme.txt")));

        // Row 0 is taken to be the Photos folder; the wait below only passes if this click opened
        // it and left beach.jpg as the single row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("subfolder listed", () -> list.getCount() == 1 && photo.equals(list.getItemAtPosition(0)));
        assertTrue(texts(list).contains("beach.jpg"));

        // Runs pending main-looper work so the new listing's row view exists before it is clicked.
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        // A .jpg file is opened with the wildcard image type, not with image/jpeg.
        assertEquals("image/*", view.getType());
    }

    @Test
    public void aFileNoAppOpensLeavesTheBrowserOpen() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "NoViewer");
        file(root, "notes.xyz");

        Intent start = new Intent().setClassName(RuntimeEnvironment.getApplication(), CustomFileBrowser.class.getName())
                .putExtra("path", root.getPath());
        CustomFileBrowser browser = Robolectric.buildActivity(CustomFileBrowser.class, start).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.listview);
        waitFor("folder listed", () -> list.getCount() == 1);
        ShadowLooper.idleMainLooper();

        // no installed app views the file: starting the viewer throws ActivityNotFoundException
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // After the failed start the browser is still open and still lists its single file.
        assertFalse(browser.isFinishing());
        assertEquals(1, list.getCount());
    }
}
