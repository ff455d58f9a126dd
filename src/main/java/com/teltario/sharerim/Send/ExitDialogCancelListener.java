/*
 * Records that the user turned down the exit dialog. It replaces activity.eventParams with
 * Confirmed false and logs a "Show exit dialog" analytics event, and the activity stays open.
 */
package com.teltario.sharerim.Send;

import android.content.DialogInterface;

import java.util.HashMap;

final class ExitDialogCancelListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    ExitDialogCancelListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.eventParams = new HashMap<String, String>();
        activity.eventParams.put("Confirmed", "false");

        activity.globalState.logFlurryEventWithParams(
                String.format("SendActivity - %s", "Show exit dialog"), activity.eventParams);
    }
}
