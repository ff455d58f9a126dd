/*
 * Delivers ACTION_PACKAGE_REPLACED to the receiver the manifest declares and checks that a
 * notification is posted only when the replaced package is this app. deliver copies system
 * dispatch by resolving receivers through the package manager, creating the single match and
 * calling onReceive. The notification is then looked up by tag and id, and its content intent is
 * unwrapped to check that it opens Main.
 */
package com.teltario.sharerim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upgrade broadcast the manifest declares posts a notice whose tap opens Main. */
@RunWith(RobolectricTestRunner.class)
public class ShellUpgradeTest {
    @Test
    public void packageReplacedPostsNotificationOpeningMain() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Another package replaced: nothing is posted.
        deliver(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        // A replaced package other than this one posts nothing.
        assertEquals(0, shadowOf(manager).size());

        deliver(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        // Looked up by the tag "update" and the id 1.
        Notification notification = shadowOf(manager).getNotification("update", 1);
        assertNotNull(notification);
        // the version name comes from the manifest
        assertEquals(app.getString(R.string.notification_upgrade_title, "1.0"),
                shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.notification_pc), shadowOf(notification).getContentText().toString());
        // The saved intent is the one wrapped in the notification's PendingIntent.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), target.getComponent().getClassName());
        assertTrue(target.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Delivers intent to the receivers the manifest declares for it, as the system does. */
    private static void deliver(Application app, Intent intent) throws Exception {
        // Exactly one declared receiver must match the intent.
        java.util.List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        // Created through its no-argument constructor by reflection.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, intent);
    }
}
