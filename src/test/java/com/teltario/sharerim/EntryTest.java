/*
 * Exercises three entries from outside the app. A broadcast to FeedbackReceiver starts an
 * ACTION_SEND activity and leaves a FeedbackThemeConfig set. A content provider reads, writes and
 * clears the soft-AP flag. The uncaught-exception handler runs when a worker thread dies. The
 * crash test records the user's hotspot config, replaces it, kills a worker and checks the handler
 * restores the recorded config, starts Main and kills the process. tearDown resets the default
 * handler and CCFManager's static saved config, since both outlive a single test.
 */
package com.teltario.sharerim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.teltario.sharerim.Utils.WifiApUtils;
import com.teltario.sharerim.ccf.CCFManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Entries from outside the app: feedback broadcast, soft-AP provider, crash handler. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        // savedWifiConfig is static, so without this reset the hotspot one test records would
        // carry into the next.
        ReflectionHelpers.setStaticField(CCFManager.class, "savedWifiConfig", null);
    }

    @Test
    public void feedbackBroadcastOpensFeedbackWithTheme() {
        // Removes the handler the application installed so a failure here is reported by JUnit.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app.sendBroadcast(new Intent(app, FeedbackReceiver.class));
        ShadowLooper.idleMainLooper();

        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(com.uservoice.uservoicesdk.n.config instanceof FeedbackThemeConfig);
        assertEquals(app.getResources().getColor(R.color.status_bar_main),
                com.uservoice.uservoicesdk.n.config.getPrimaryColor());
    }

    @Test
    public void providerServesTheSoftApPreference() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        String key = "com.teltario.sharerim.connect.softwareAP";
        // The path names the preference key and its type, "boolean"; the stored flag reads back as
        // an int, true as 1 and false as 0.
        Uri uri = Uri.parse("content://sharerimSoftwareAP/" + key + "/boolean");
        ContentResolver resolver = app.getContentResolver();

        WifiApUtils.saveSoftwareApPreference(app, true, "test");
        assertEquals(1, valueOf(resolver.query(uri, null, null, null, null)));

        ContentValues values = new ContentValues();
        values.put(key, false);
        // An insert with the key set to false overwrites the saved true, so the next query yields
        // 0.
        resolver.insert(uri, values);
        assertEquals(0, valueOf(resolver.query(uri, null, null, null, null)));

        resolver.delete(uri, null, null);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // After delete the query still returns a cursor, now without rows; a null cursor would
        // fail here with an exception.
        assertFalse(cursor.moveToFirst());
    }

    /**
     * Reads the first column of the first row and fails the test if there is no row.
     */
    private static int valueOf(Cursor cursor) {
        assertTrue(cursor.moveToFirst());
        return cursor.getInt(0);
    }

    @Test
    @Config(shadows = EntryTest.EndingProcess.class)
    public void crashOnWorkerRestoresHotspotAndRelaunches() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration own = new WifiConfiguration();
        own.SSID = "OwnHotspot";
        wifi.setWifiApConfiguration(own);
        // Records OwnHotspot as the config to restore; ShareHotspot, set next, is the change the
        // crash handling must undo.
        CCFManager.saveWifiConfigWhenFirstOpenApp(app);
        WifiConfiguration share = new WifiConfiguration();
        share.SSID = "ShareHotspot";
        wifi.setWifiApConfiguration(share);

        // The thread has no handler of its own, so its exception reaches the default handler that
        // the application installed.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        // join returns because EndingProcess stops the handler at killProcess with an Error, which
        // ends only the worker thread.
        worker.join();

        assertEquals("OwnHotspot", wifi.getWifiApConfiguration().SSID);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Records the kill, then stops the handler there so its System.exit is not reached. */
    @Implements(android.os.Process.class)
    public static class EndingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            // The Error leaves the handler on the worker thread, so the test thread goes on to
            // check the hotspot, the relaunch and the recorded kill.
            throw new ProcessEnded();
        }
    }

    /**
     * Extends Error so that any catch of Exception on the way out of the handler lets it pass.
     */
    static class ProcessEnded extends Error {
    }
}
