/*
 * Handles confirming the exit dialog. It logs the confirmation and a back-button click, asks the
 * activity to cancel the transfer, and then closes the activity or leaves a loading dialog up.
 */
package com.teltario.sharerim.Send;

import android.content.DialogInterface;

import java.util.HashMap;

final class ExitDialogConfirmListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    ExitDialogConfirmListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.eventParams = new HashMap<String, String>();
        activity.eventParams.put("Confirmed", "true");

        activity.globalState.logFlurryEventWithParams(String.format("SendActivity - %s", "Show exit dialog"), activity.eventParams);

        // A new map is built for the second event, so the two logged events carry separate
        // parameter maps.
        activity.eventParams = new HashMap<String, String>();
        activity.eventParams.put("id", "press back btn");

        activity.globalState.logFlurryEventWithParams(String.format("SendActivity - %s", "Click btn"), activity.eventParams);

        activity.sendCancelIntentToTransfer(true);

        // When showLoadingDialog returns true the activity stays open for the loading dialog;
        // otherwise it finishes at once.
        if (!activity.showLoadingDialog()) {
            activity.finish();
        }
    }
}
