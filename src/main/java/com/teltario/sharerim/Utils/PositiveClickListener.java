/*
 * Handles the dialog's Yes button by passing the fragment's requestId to the host's onPositive.
 * The click is ignored when the fragment has no listener.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    final ChangeStorageDialogFragment dialog;

    PositiveClickListener(ChangeStorageDialogFragment dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        if (this.dialog.listener != null) {
        	dialog.listener.onPositive(dialog.requestId);
        }
    }
}
