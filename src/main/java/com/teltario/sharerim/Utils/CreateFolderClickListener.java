/*
 * Handles the yes answer of the storage warning from FileItemClickListener by pushing the
 * directory returned by StoragePaths.findSdCardDir onto the picker's path stack and reloading the
 * list there.
 */
package com.teltario.sharerim.Utils;

import android.content.DialogInterface;

import com.teltario.sharerim.Receive.StoragePaths;

final class CreateFolderClickListener implements DialogInterface.OnClickListener {
    final CustomStorageDialogFragment fragment;

    CreateFolderClickListener(CustomStorageDialogFragment customStorageDialogF) {
        this.fragment = customStorageDialogF;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String sdCardPath = StoragePaths.findSdCardDir(this.fragment.getActivity()).getAbsolutePath();
        if (sdCardPath != null) {
            this.fragment.pathStack.add(sdCardPath);
            // Restarting loader 1 with the fragment as callbacks makes onCreateLoader read the new
            // top of the stack.
            this.fragment.getActivity().getSupportLoaderManager().restartLoader(1, null, this.fragment);
        }
    }
}
