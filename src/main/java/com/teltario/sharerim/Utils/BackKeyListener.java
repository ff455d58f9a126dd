/*
 * Lets the hardware back key climb one folder in the picker instead of closing the dialog.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    final CustomStorageDialogFragment fragment;

    BackKeyListener(CustomStorageDialogFragment customStorageDialogF) {
        this.fragment = customStorageDialogF;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP, so only the release of back is
        // handled; false at the root lets the dialog close normally.
        if (keyCode != 4 || event.getAction() != 1) {
            return false;
        }
        return this.fragment.goBack();
    }
}
