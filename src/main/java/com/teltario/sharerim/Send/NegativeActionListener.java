/*
 * Dialog button handler that sends the user to the app's permission settings through the global
 * state object's openAppPermissionSettings.
 */
package com.teltario.sharerim.Send;

import android.content.DialogInterface;

final class NegativeActionListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    NegativeActionListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.globalState.openAppPermissionSettings();
    }
}
