/*
 * Drives one load of the picker grid for ImageFragment. onCreateLoader picks a folder-list query
 * or a single-bucket image query from the fragment's isFolder and selectedId, and onLoadFinished
 * pushes the result into the fragment's lists, header views and adapter. The loading flag is set
 * in onCreateLoader and cleared on the first result, so only that first result builds a new
 * adapter and wires the grid; later results just swap the cursor. ImageFragment.loadFolder makes a
 * fresh instance for every load, so each folder switch rebuilds the adapter once.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter;

final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    final ImageFragment owner;
    /**
     * True from onCreateLoader until the first onLoadFinished handles it.
     */
    private boolean loading;

    CursorLoaderCallbacks(ImageFragment imageFragment) {
        owner = imageFragment;
        loading = false;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        owner.setLoadingVisible(owner.rootView, true);
        loading = true;
        // isFolder and selectedId must be set before the loader is created; with selectedId "123"
        // the image query's selection is "bucket_id='123' ".
        return owner.isFolder
                ? new PickerCursorLoader(owner.getActivity().getApplicationContext(), 21)
                : new PickerCursorLoader(owner.getActivity().getApplicationContext(), 20, ImageColumns.BUCKET_ID + "='" + owner.selectedId + "' ");
    }

    @Override
    public final void onLoadFinished(Loader loader, Cursor cursor) {

        owner.setLoadingVisible(owner.rootView, false);

        // show folder path
        String path = owner.isFolder ? "" : owner.folderPath;
        owner.folderPathView.setText(path);
        owner.returnButton.setEnabled(!owner.isFolder);
        // Rebuilds pendingUris and selectedItems first, because the select-state check below reads
        // pendingUris.
        owner.setCursorData(cursor);

        if (owner.isFolder) {
            // Cleared at folder level before the adapter below is built, so that adapter receives
            // a null currentUri.
            owner.currentUri = null;
            owner.currentItemInfo = null;
        }

        if (loading) {
            loading = false;
            if (owner.adapter != null) {
                // The old adapter's threads are released before its reference is dropped.
                owner.adapter.releaseThreads();
            }
            owner.adapter = null;
            owner.adapter = new MediaStorePickerAdapter(owner.getActivity().getApplicationContext(), null,
                    (owner.isFolder ? 21 : 20), owner.screenWidth, owner.currentUri);
            owner.adapter.changeCursor(cursor);
            owner.adapter.setOnSelectedItemChangedListener(new SelectionListener(owner, owner));
            owner.adapter.setSelectedUris(owner.selectedUris);
            owner.adapter.notifyDataSetChanged();

            if (owner.gridView != null) {
                owner.gridView.setAdapter(owner.adapter);
                // calculate item width
                int adaptive_width = LayoutUtils.calculateItemWidth(owner.getActivity().getApplicationContext(), owner.screenWidth, LayoutUtils.getScreenMode(owner.getActivity().getApplicationContext()));
                owner.gridView.setColumnWidth(adaptive_width);
                owner.gridView.setOnItemClickListener(new ItemClickListener(owner));
                // Pauses image loading while the grid scrolls or flings.
                owner.gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance(), true, true));
            }

            MySpinnerAdapter.SelectState state = owner.adapter.isAllSelected(owner.pendingUris)
                    ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY;
            owner.updateSelectState(state, owner.countSelected(), 2);
        } else {
            // Later results from the same loader keep the adapter and only replace its cursor.
            if (owner.adapter != null) {
                owner.adapter.changeCursor(cursor);
                owner.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Releases the cursor that neeed in our adapter
        if (owner.adapter != null) {
            // Detaches the cursor from the adapter when the loader resets its data.
            owner.adapter.changeCursor(null);
        }
    }
}
