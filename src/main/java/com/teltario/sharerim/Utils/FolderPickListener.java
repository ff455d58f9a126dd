/*
 * Callbacks the host activity implements for the picker: the chosen path, and the dialog closing.
 */
package com.teltario.sharerim.Utils;

public interface FolderPickListener {
    void onDialogDismissed();

    void onPathSelected(String str);
}
