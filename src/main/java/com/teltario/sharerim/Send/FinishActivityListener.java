/*
 * Dialog click handler whose only effect is to call finish on the SendActivity, for any button.
 */
package com.teltario.sharerim.Send;

import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
    private final SendActivity activity;

    FinishActivityListener(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
