/*
 * Drives the picker grid from MediaStore queries for a MultiPickerFragment, reading and writing
 * that fragment's fields directly. onCreateLoader chooses a folder-level or in-folder query and
 * sets initialLoad. The next onLoadFinished refreshes the header and rebuilds the fragment's Uri
 * lists. It then creates a fresh adapter bound to the grid, while later results from the same
 * loader only swap the cursor. onLoaderReset detaches the cursor from the adapter.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter.SelectState;

final class CursorLoaderCallbacks2 implements LoaderManager.LoaderCallbacks {
    /**
     * Set by onCreateLoader and cleared by the first onLoadFinished after it, so a new adapter is
     * built once per created loader.
     */
    private boolean initialLoad;
    final MultiPickerFragment fragment;
    
    CursorLoaderCallbacks2(MultiPickerFragment f) {
		initialLoad = false;
		fragment = f;
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        fragment.setLoadingVisible(fragment.rootView, true);
        initialLoad = true;
		// At folder level the loader gets 31 and no selection. Inside a folder it gets 30 and a
		// BUCKET_ID filter on selectedId; for example, selectedId "123" yields the selection
		// BUCKET_ID='123'.
		return (fragment.isFolder) ? new PickerCursorLoader(fragment.getActivity().getApplicationContext(), 31) : new PickerCursorLoader(fragment.getActivity().getApplicationContext(), 30, MediaStore.Video.Media.BUCKET_ID + "='" + fragment.selectedId + "' ");
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		fragment.setLoadingVisible(fragment.rootView, false);
		String path = (fragment.isFolder) ? "" : fragment.currentFolderPath;
		fragment.folderPathView.setText(path);
		fragment.returnButton.setEnabled(!fragment.isFolder);
		// Runs before the adapter work so that allUris and selectedItems already match this cursor
		// when isAllSelected and countSelected read them below.
		fragment.populateItems(cursor);
        if (fragment.isFolder) {
            // Back at folder level no folder is entered, so the entered folder's Uri and item are
            // cleared.
            fragment.selectedUri = null;
            fragment.selectedItem = null;
        }
		if (initialLoad) {
			initialLoad = false;
			if (fragment.adapter != null) {
				// The old adapter's worker threads are stopped before its reference is dropped.
				fragment.adapter.releaseThreads();
			}
			fragment.adapter = null;
			fragment.adapter = new MediaStorePickerAdapter(fragment.getActivity().getApplicationContext(), null, (fragment.isFolder) ? 31 : 30, fragment.screenWidth, fragment.selectedUri);// for the folder view -> 31   for another view -> 30
			fragment.adapter.changeCursor(cursor);
			fragment.adapter.setOnSelectedItemChangedListener(new MultiPickerItemListener(fragment, fragment));
			fragment.adapter.setSelectedUris(fragment.selectedUris);
			fragment.adapter.notifyDataSetChanged();
			if (fragment.gridView != null) {					
				fragment.gridView.setAdapter(fragment.adapter);
				// Column width is recomputed from screenWidth, which onConfigurationChanged
				// refreshes before it reloads.
				fragment.gridView.setColumnWidth(LayoutUtils.calculateItemWidth(fragment.getActivity().getApplicationContext(),fragment.screenWidth, LayoutUtils.getScreenMode(fragment.getActivity().getApplicationContext())));
				fragment.gridView.setOnItemClickListener(new GridItemClickListener(fragment));
			}
			SelectState selectMode = fragment.adapter.isAllSelected(fragment.allUris) ? SelectState.STATE_SELECT_ALL : SelectState.STATE_SELECT_ANY;
			fragment.updateSelectState(selectMode, fragment.countSelected(), 3);
		} else {
			// Later deliveries from the same loader keep the adapter, its listeners and its
			// selection state, and only swap the cursor.
			if (fragment.adapter != null) {
				fragment.adapter.changeCursor(cursor);
				fragment.adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		// Detaches the cursor from the adapter because the loader is releasing it.
		if (fragment.adapter != null) {
			fragment.adapter.changeCursor(null);
		}
	}
}
