/*
 * Handles the OK button of the invite-promote dialog by passing the click on to the activity
 * callback stored on the fragment.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class InvitePromoteConfirmListener implements
        DialogInterface.OnClickListener {
    final InvitePromoteDialogFragment fragment;

    InvitePromoteConfirmListener(final InvitePromoteDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // listener stays null until the fragment's onAttach has run, so this check skips the
        // callback instead of throwing.
        if (fragment.listener != null) {
            fragment.listener.onInvitePromoteConfirmed();
        }
    }
}
