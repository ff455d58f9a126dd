/*
 * Classifies the screen by its smaller side in scaled units and divides a width into grid columns
 * according to that class and the current orientation. getScreenMode returns 1002, 1001 or 1000,
 * the codes whose cases calculateItemWidth switches on.
 */
package com.teltario.sharerim.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public final class LayoutUtils {

    /**
     * Shared static state, overwritten by every getScreenMode call with the smaller of the width
     * and height.
     */
    private static int smallestDp = 0;

    // screen modes: 1000 = tablet, 1001 = 7 inch, 1002 = phone
    public static int calculateItemWidth(Context context, int screenWidth, int screenMode) {
        // Column count. It stays 2 when the orientation is neither portrait nor landscape and for
        // unknown modes. Example: a 1080-pixel-wide portrait phone (1002) gets 1080 / 2 = 540.
        int factor = 2;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (screenMode) {
            case 1000:
                factor = 4;
                break;
            case 1001:
                factor = 3;
                break;
            case 1002:
                factor = 2;
                break;
            default:
                factor = 2;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (screenMode) {
            case 1000:
                factor = 5;
                break;
            case 1001:
                factor = 4;
                break;
            case 1002:
                factor = 3;
                break;
            default:
                break;
            }
        }
        return screenWidth / factor;
    }

    public static int getScreenMode(final Context action) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager window = (WindowManager) action.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);
        // Dividing by scaledDensity, which includes the user's font scale, means a larger font
        // setting lowers these values and can push a device into a smaller mode.
        final int widthInDP = (int) (metrics.widthPixels / metrics.scaledDensity);
        final int heightInDP = (int) (metrics.heightPixels / metrics.scaledDensity);
        smallestDp = widthInDP;
        if (heightInDP < smallestDp) {
            smallestDp = heightInDP;
        }
        final int screenMode;
        // Bounds are inclusive: a smaller side of 360 counts as phone, 600 as 7 inch, and 601 or
        // more as tablet.
        if (smallestDp <= 360) {
            screenMode = 1002;
            Log.d("LayoutUtils", "phone mode");
        } else if (smallestDp <= 600) {
            screenMode = 1001;
            Log.d("LayoutUtils", "7 inch mode");
        } else {
            screenMode = 1000;
            Log.d("LayoutUtils", "tablet mode");
        }
        return screenMode;
    }
}
