/*
 * Posts a notification when this app's own package has been replaced. onReceive maps package
 * replaced, added and removed broadcasts to ids 1, 2 and 3. Text is set only for a replace whose
 * package name equals this app's, and nothing is posted without text. The notification opens Main
 * as a launcher entry and uses the "update" channel. Its title carries the installed version name
 * when that can be read.
 */
package com.teltario.sharerim;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class UpgradeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null)
            return;
        // Used as the PendingIntent request code, separate from notifyId.
        final int notid_upgrade = 1;

        final String action = intent.getAction();
        if (action == null)
            return;

        String content = null;
        int notifyId = 0;
        if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            Log.d("upgrade", "ACTION_PACKAGE_REPLACED");
            Uri uri = intent.getData();
            notifyId = 1;

            if (uri != null) {
                String pkgname = uri.getSchemeSpecificPart();
                Log.d("upgrade", pkgname);
                // A replace of any other package leaves content null, so nothing is posted.
                if (pkgname.equals(context.getPackageName())) {
                    content = context.getResources().getString(R.string.notification_pc);
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Log.d("upgrade", "ACTION_PACKAGE_ADDED");
            notifyId = 2;
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Log.d("upgrade", "ACTION_PACKAGE_REMOVED");
            notifyId = 3;
        }

        if (content != null) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 a notification needs a channel, or it is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("update",
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The channel id must equal the one created above, or the notification is dropped on
            // Android 8 and later.
            NotificationCompat.Builder Builder = new NotificationCompat.Builder(context, "update");
            Intent intentUpgrade = new Intent(context, Main.class);

            intentUpgrade.addCategory(Intent.CATEGORY_LAUNCHER).setAction(
                    "android.intent.action.MAIN");
            // FLAG_UPDATE_CURRENT swaps in this intent's data when a PendingIntent with request
            // code 1 already exists. FLAG_IMMUTABLE stops the holder from changing it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notid_upgrade,
                    intentUpgrade, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The app name is the fallback title, and it stays if the package lookup fails.
            String title = context.getString(R.string.app_name);

            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                String versionName = pinfo.versionName;
                title = context.getString(R.string.notification_upgrade_title, versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Builder.setSmallIcon(R.drawable.sharerim_noti_app_ico).setContentTitle(title)
            .setContentIntent(pendingIntent)
            .setContentText(content).setOngoing(false).setAutoCancel(true);
            // content is set only in the replace branch, so notifyId is always 1 here. A later
            // upgrade with tag "update" and id 1 replaces the earlier notification instead of
            // adding a second one.
            notificationManager.notify("update", notifyId, Builder.build());

        }
    }
}
