/*
 * Copies the CTA dialog's remember checkbox into activity.rememberSettings, which the dialog's
 * confirm and cancel handlers read before saving preferences.
 */
package com.teltario.sharerim.Send;

import android.widget.CompoundButton;

final class CtaRememberCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final SendActivity activity;

    CtaRememberCheckListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        activity.rememberSettings = isChecked;
    }
}
