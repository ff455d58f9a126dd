/*
 * Handles the dialog's No button by passing the fragment's requestId to the host's onNegative. The
 * click is ignored when the fragment has no listener.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final ChangeStorageDialogFragment dialog;

    NegativeClickListener(ChangeStorageDialogFragment dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        if (dialog.listener != null) {
        	dialog.listener.onNegative(dialog.requestId);
        }
    }
}
