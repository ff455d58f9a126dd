/*
 * Toggles one grid row in or out of the fragment's selection. In the background it reads the row,
 * derives its Uri as populateItems does, flips that Uri in selectedUris and records the direction
 * in added. onPostExecute, on the main thread, reports the item and direction, pushes the
 * selection to the adapter, lets applySelectionChange fold a complete folder, and refreshes the
 * select state.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter.SelectState;

import java.io.File;

final class SelectItemTask extends AsyncTask {
    Cursor cursor;
    /**
     * Captured at construction, so a later switch between folder and item level does not change
     * how this row is read.
     */
    boolean folderMode;
    final MultiPickerFragment fragment;
    /**
     * Written in the background and read in onPostExecute. It is true when the Uri was added, and
     * false when it was removed or no Uri was set.
     */
    Boolean added;

    public SelectItemTask(MultiPickerFragment f, Cursor c, boolean file) {
        super();
        fragment = f;
        cursor = c;
        folderMode = file;
        added = false;
    }

    /**
     * Only index[0] is used; if reading the row throws, the empty FileInfo created here is used
     * instead.
     */
    private SelectedItemInfo toggleAt(Integer... index) {
        FileInfo mediaInfo = new FileInfo();
        try {
            // The cursor is shared with the adapter, so it is only read on the main thread.
            mediaInfo = MediaDbUtils.readRowOnMainThread(cursor, index[0], () -> folderMode
                    ? MediaDbUtils.buildBucketItem(cursor, fragment.mContext, 31)
                    : MediaDbUtils.imageItemFromCursor(cursor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Uri pathUri = null;
            if (folderMode) {
                String file = mediaInfo.getDisplayName();
                String path = mediaInfo.getPath();
                int idx = path.lastIndexOf(file + "/");
                String folder_path = path.substring(0, idx + file.length());
                File folder_file = new File(folder_path);
                pathUri = Uri.fromFile(folder_file);
            } else {
                int d_int = (int) mediaInfo.getId();
                pathUri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media/"), "" + d_int);
            }
            if (pathUri == null) {
                Log.e(fragment.TAG, "the path of sending item is null !!!");
            } else {
                mediaInfo.setUri(pathUri);
                // A Uri already in the selection is removed; otherwise it is appended.
                if (fragment.selectedUris.contains(pathUri)) {
                    fragment.selectedUris.remove(pathUri);
                    added = false;
                } else {
                    fragment.selectedUris.add(pathUri);
                    added = true;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return (folderMode) ? new SelectedItemInfo(ContentType.TYPE_FOLDER,
            30,
            null,
            null,
            mediaInfo.getDisplayName(),
            mediaInfo.getUri(),
            null) : new SelectedItemInfo(ContentType.TYPE_VIDEO,
            30,
            null,
            null,
            mediaInfo.getFileName(),
            mediaInfo.getUri(),
            fragment.selectedUri);
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return toggleAt((Integer[]) args);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        SelectedItemInfo item = (SelectedItemInfo) obj;
        // Runs on the main thread after the background toggle, so the listener and adapter see the
        // updated selectedUris.
        fragment.itemSelectedListener.onSelectionChanged(item, added.booleanValue());
        fragment.adapter.setSelectedUris(fragment.selectedUris);
        fragment.applySelectionChange();
        fragment.updateSelectState(fragment.adapter.isAllSelected(fragment.allUris) ? SelectState.STATE_SELECT_ALL : SelectState.STATE_SELECT_ANY, fragment.countSelected(), 3);
    }
}
