package com.teltario.sharerim.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Remembers the version code whose what's-new text was last seen; isFirstRun is true until the
 * running version has been marked as seen.
 */
public final class ChangeLog {
    private final SharedPreferences prefs;
    private final int versionCode;

    public ChangeLog(Context context) {
        prefs = context.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionCode = code;
    }

    public final boolean isFirstRun() {
        return prefs.getInt("changelog.seen.version", -1) != versionCode;
    }

    public final void markAsSeen() {
        prefs.edit().putInt("changelog.seen.version", versionCode).apply();
    }
}
