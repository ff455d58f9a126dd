/*
 * Host activity callback fired when the invite-promote dialog's OK button is pressed.
 */
package com.teltario.sharerim.Utils;

public abstract interface OnInvitePromoteDialogFragmentListener {
    abstract void onInvitePromoteConfirmed();
}
