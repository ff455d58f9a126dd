/*
 * Closes the picker on the negative button; the fragment's onDismiss then clears its path stack
 * and notifies the listener, and no path is reported.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final CustomStorageDialogFragment fragment;

    CancelClickListener(CustomStorageDialogFragment customStorageDialogF) {
        this.fragment = customStorageDialogF;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
