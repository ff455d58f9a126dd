/*
 * Handles the rename dialog's OK button: when the fragment has a RenameCallback attached, it
 * passes the EditText's current text to it, then toggles the soft keyboard. It does not call
 * dismiss itself, since an AlertDialog closes after a builder-set button is clicked.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class RenameConfirmListener implements DialogInterface.OnClickListener {
    final RenameDialogFragment fragment;
    final EditText username;
    final InputMethodManager inputMgr;

    RenameConfirmListener(final RenameDialogFragment dialog, final EditText user, final InputMethodManager manager) {
        fragment = dialog;
        username = user;
        inputMgr = manager;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {

        if (fragment.listener != null) {
            fragment.listener.onRenameConfirmed(username.getText().toString());
        }

        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
