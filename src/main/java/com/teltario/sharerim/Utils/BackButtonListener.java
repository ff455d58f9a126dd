/*
 * Sends clicks on the dialog's return button to the fragment's goBack, which pops one folder
 * level; the boolean result is ignored here.
 */
package com.teltario.sharerim.Utils;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {
    final CustomStorageDialogFragment fragment;

    BackButtonListener(CustomStorageDialogFragment customStorageDialogF) {
        this.fragment = customStorageDialogF;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.goBack();
    }
}
