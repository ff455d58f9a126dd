/*
 * Receives the rename dialog's confirmed name and its dismissal notice.
 */
package com.teltario.sharerim.Utils;

public interface RenameCallback {
    public void onRenameConfirmed(String newName);

    public void onDialogDismissed();
}
