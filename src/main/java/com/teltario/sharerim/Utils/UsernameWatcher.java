/*
 * Turns the rename dialog's OK button on or off as the text changes: it is on only when the text
 * has some character other than a space and encodes to at most 15 bytes in the default charset.
 * While getDialog returns null nothing happens; e.g. three spaces leave OK disabled.
 */
package com.teltario.sharerim.Utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

final class UsernameWatcher implements TextWatcher {
    final RenameDialogFragment fragment;

    UsernameWatcher(final RenameDialogFragment dialog) {
        fragment = dialog;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        final boolean enabled = (!s.toString().replace(" ", "").isEmpty() && (s.toString().getBytes().length <= 15));
        final AlertDialog mAlertDialog = (AlertDialog) fragment.getDialog();
        if (mAlertDialog != null) {
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }
}
