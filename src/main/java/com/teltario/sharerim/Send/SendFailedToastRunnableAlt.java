/*
 * Shows a long toast with the send_failed string using activity.mContext, and must run on a thread
 * with a looper, such as the UI thread.
 */
package com.teltario.sharerim.Send;

import android.widget.Toast;

import com.teltario.sharerim.R;

final class SendFailedToastRunnableAlt implements Runnable {
    private final SendActivity activity;

    SendFailedToastRunnableAlt(final SendActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity.mContext, activity.getString(R.string.send_failed), Toast.LENGTH_LONG).show();
    }
}
