/*
 * Reports the folder on screen, the top of the fragment's path stack, to the attached listener
 * when the positive button is pressed.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final CustomStorageDialogFragment fragment;

    ConfirmClickListener(CustomStorageDialogFragment customStorageDialogF) {
        this.fragment = customStorageDialogF;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The stored path is sent as is, not the shortened label produced by convertPath.
        if (this.fragment.listener != null) {
            this.fragment.listener.onPathSelected((String) this.fragment.pathStack.get(this.fragment.pathStack.size() - 1));
        }
    }
}
