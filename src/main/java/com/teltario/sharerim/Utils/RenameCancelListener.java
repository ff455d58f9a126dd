/*
 * Handles the rename dialog's cancel button by dismissing the dialog and then toggling the soft
 * keyboard through the given InputMethodManager with SHOW_IMPLICIT; the fragment reference is
 * stored but not read in this class.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class RenameCancelListener implements DialogInterface.OnClickListener {
    final RenameDialogFragment fragment;
    final InputMethodManager inputMgr;

    RenameCancelListener(final RenameDialogFragment dialog, final InputMethodManager manager) {
        fragment = dialog;
        inputMgr = manager;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        dialog.dismiss();
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
