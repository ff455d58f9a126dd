/*
 * Handles declining the CTA dialog. It calls denyBind with false and logs a "Show CTA dialog"
 * analytics event with Confirmed false. It stores the choice when the remember box is checked,
 * then closes the SendActivity.
 */
package com.teltario.sharerim.Send;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashMap;

final class CtaDialogCancelListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    CtaDialogCancelListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        SendActivity.denyBind(activity, false);

        activity.eventParams = new HashMap<String, String>();
        activity.eventParams.put("Confirmed", "false");

        activity.globalState.logFlurryEventWithParams(String
                .format("SendActivity - %s", "Show CTA dialog"), activity.eventParams);

        if (activity.rememberSettings) {
            SharedPreferences sharedPref = activity.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
            // Two separate edits, each committed synchronously. The stored network flag is
            // activity.wantsBind as it stands after denyBind has run.
            sharedPref.edit().putBoolean("cta.remember.settings", true).commit();
            sharedPref.edit().putBoolean("cta.use.network", activity.wantsBind).commit();
        }

        activity.finish();
    }
}
