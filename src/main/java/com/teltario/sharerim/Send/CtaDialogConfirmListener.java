/*
 * Handles accepting the CTA dialog. It calls allowBind with true, logs the "Show CTA dialog" event
 * with Confirmed true, saves the remember settings if requested, and then starts and binds the CCF
 * service.
 */
package com.teltario.sharerim.Send;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashMap;

final class CtaDialogConfirmListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    CtaDialogConfirmListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        SendActivity.allowBind(activity, true);

        activity.eventParams = new HashMap<String, String>();
        activity.eventParams.put("Confirmed", "true");

        activity.globalState.logFlurryEventWithParams(String
                .format("SendActivity - %s", "Show CTA dialog"), activity.eventParams);

        if (activity.rememberSettings) {
            SharedPreferences sharedPref = activity.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean("cta.remember.settings", true).commit();
            sharedPref.edit().putBoolean("cta.use.network", activity.wantsBind).commit();
        }

        // The service is started before it is bound, and only after the choice is saved, so the
        // stored flag holds wantsBind as it stands after allowBind.
        activity.startCCFService();
        activity.bindCCFService();
    }
}
