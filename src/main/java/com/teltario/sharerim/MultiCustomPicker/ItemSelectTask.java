/*
 * Toggles one grid row's URI in the owner's selectedUris in the background, then reports the
 * change on the UI thread. loadItemInfo reads the row at the given position, builds its URI as
 * ImageFragment.setCursorData does, flips the URI's membership and returns a SelectedItemInfo.
 * isSelected carries the direction of the flip to onPostExecute, which notifies
 * itemSelectedListener, refreshes the adapter, lets applyPendingSelection collapse a fully
 * selected folder and recomputes the select-all state.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter;

import java.io.File;

final class ItemSelectTask extends AsyncTask {

    Cursor cursor;
    boolean folderLevel;
    /**
     * True when the URI was added; it stays false if no URI was built, so such a row is reported
     * as deselected.
     */
    Boolean isSelected;
    final ImageFragment owner;

    public ItemSelectTask(ImageFragment imageFragment, Cursor in_cursor, boolean in_folder) {
        super();
        owner = imageFragment;
        cursor = in_cursor;
        folderLevel = in_folder;
        isSelected = false;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only params[0], the row position, is used.
        return loadItemInfo((Integer[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        SelectedItemInfo itemInfo = (SelectedItemInfo) result;
        // Runs on the UI thread after doInBackground has returned.
        owner.itemSelectedListener.onSelectionChanged(itemInfo, isSelected.booleanValue());
        owner.adapter.setSelectedUris(owner.selectedUris);
        // After the toggle, a folder whose images are now all selected is collapsed to its folder
        // URI.
        owner.applyPendingSelection();
        MySpinnerAdapter.SelectState selectState = owner.adapter.isAllSelected(owner.pendingUris)
                ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY;
        owner.updateSelectState(selectState, owner.countSelected(), 2);
    }

    private SelectedItemInfo loadItemInfo(Integer... params) {

        FileInfo item = new FileInfo();

        try {
            // The row is read according to folderLevel, captured when the task was made. The
            // cursor is shared with the adapter, so it is only read on the main thread.
            item = MediaDbUtils.readRowOnMainThread(cursor, params[0], () -> folderLevel
                    ? MediaDbUtils.buildBucketItem(cursor, owner.mContext, 21)
                    : MediaDbUtils.imageItemFromCursor(cursor));
        } catch (Exception e) {
            // On failure item stays a blank FileInfo and the URI step below still runs.
            e.printStackTrace();
        }

        try {
            Uri uri;
            if (folderLevel) {
                String displayName = item.getDisplayName();
                String path = item.getPath();
                // Same path cut as in setCursorData: "/sd/Pics/a.jpg" with display name "Pics"
                // yields "/sd/Pics".
                int index = path.lastIndexOf(displayName + "/");
                path = path.substring(0, index + displayName.length());
                uri = Uri.fromFile(new File(path));
            } else {
                int itemId = (int) item.getId();
                uri = Uri.withAppendedPath(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/"), "" + itemId);
            }

            if (uri == null) {
                Log.e(owner.TAG, "the path of sending item is null !!!");
            } else {
                item.setUri(uri);

                // A URI already selected is removed and any other is added, so a second tap on the
                // same row undoes the first.
                if (owner.selectedUris.contains(uri)) {
                    owner.selectedUris.remove(uri);
                    isSelected = false;
                } else {
                    owner.selectedUris.add(uri);
                    isSelected = true;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Folder infos use the storage display name and no parent URI; image infos carry the open
        // folder's currentUri.
        return folderLevel
                ? new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 20, null, null, ((GlobalVariable) owner.mContext.getApplicationContext()).getDisplayStorageName(item.getDisplayName(), item.getPath()), item.getUri(), null)
                : new SelectedItemInfo(ConstantValue.ContentType.TYPE_IMAGE, 20, null, null, item.getFileName(), item.getUri(), owner.currentUri);
    }
}
