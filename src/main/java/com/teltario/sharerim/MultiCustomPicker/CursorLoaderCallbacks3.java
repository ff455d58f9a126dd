/*
 * Drives the audio picker's list from a cursor loader. Creating the loader shows the loading
 * indicator. Each finished load hides it, rebuilds the fragment's URI and item lists, and hands
 * the cursor to the list adapter. The first result after a loader is created builds a fresh
 * adapter and wires the list's click and scroll listeners, while later results only swap the
 * cursor into the existing adapter.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

final class CursorLoaderCallbacks3 implements LoaderManager.LoaderCallbacks {

	final MultiPickerFragment2 picker;

	/**
	 * Set when a loader is created and cleared by the next finished load; it decides whether
	 * onLoadFinished builds a new adapter or reuses the current one.
	 */
	private boolean firstLoad;
	

	CursorLoaderCallbacks3(MultiPickerFragment2 picker) {
		this.picker = picker;
		firstLoad = false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		picker.setLoadingVisible(picker.rootView, true);
		firstLoad = true;
		return new PickerCursorLoader(picker.getActivity().getApplicationContext(), MultiPickerFragment2.LOADER_AUDIO);
	}

	@Override
	public void onLoadFinished(Loader loader,
			Object data) {
		Cursor c = (Cursor) data;
		picker.setLoadingVisible(picker.rootView,false);
		picker.populateFromCursor(c);

		if (firstLoad) {
			firstLoad = false;
			if ( picker.adapter != null ){
				// The old adapter's worker threads are stopped before the adapter is dropped, so
				// they do not keep running behind the new one.
				picker.adapter.releaseThreads();
			}
			
			picker.adapter = null;
			picker.adapter = new MediaStorePickerAdapter(picker
					.getActivity().getApplicationContext(), null, MultiPickerFragment2.LOADER_AUDIO);
			
			picker.adapter.changeCursor(c);
			picker.adapter
					.setOnSelectedItemChangedListener(new SelectionChangeListener2(
							picker));
			picker.adapter.notifyDataSetChanged();

			if (picker.listView != null) {
				picker.listView.setAdapter(picker.adapter);
				picker.listView.setOnItemClickListener(new ItemClickListener2(
						picker));
				// Pauses image loading while the list scrolls and while it is flung.
				picker.listView.setOnScrollListener(new PauseOnScrollListener(
						ImageLoader.getInstance(), true, true));
			}
		}else {
			if ( picker.adapter != null){
				picker.adapter.changeCursor(c);
				picker.adapter.notifyDataSetChanged(); 
			}
		}
		
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if ( picker.adapter != null ){
			// Only the cursor is detached when the loader resets; the adapter and its listeners
			// stay in place.
			picker.adapter.changeCursor(null);
		}
	}
}
