/*
 * Handles the Cancel button of the invite-promote dialog by doing nothing, so the dialog closes
 * without telling the host activity.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

final class InvitePromoteCancelListener implements
        DialogInterface.OnClickListener {
    final InvitePromoteDialogFragment fragment;

    InvitePromoteCancelListener(final InvitePromoteDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
