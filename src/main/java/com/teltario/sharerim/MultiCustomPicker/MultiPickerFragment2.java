/*
 * Fragment that lists audio files from a cursor loader and tracks which ones the user picked, by
 * content URI. Each loaded cursor is turned into cursorUris and selectedItems, while selectedUris
 * holds the current picks and is copied into the adapter after each change. Single-item toggles
 * run as ToggleSelectionTask on a thread pool created in onActivityCreated. Select all and
 * deselect all update the lists at once and report to the selection listener after a short delay
 * through mHandler. onEvent handles removals that arrive from outside the list.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter;
import com.teltario.sharerim.Utils.ViewAnimationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiPickerFragment2 extends AbstractPickerFragment {

	static final String TAG = MultiPickerFragment2.class.getSimpleName();

	ListView listView;
	MediaStorePickerAdapter adapter;

	Handler mHandler;
	private BlockingQueue<Runnable> workQueue;
	private Executor executor;
	/**
	 * The queue is bounded at maximumPoolSize, so once 80 threads run and 80 tasks wait, further
	 * toggles are rejected by the pool's default policy with a RejectedExecutionException.
	 */
	private int corePoolSize = 60;
	private int maximumPoolSize = 80;
	private int keepAliveSeconds = 10;
	View rootView ;
	
	/**
	 * Current picks in the order they were made; select all compares this list to cursorUris with
	 * equals, which is order-sensitive.
	 */
	List<Uri> selectedUris = new ArrayList<Uri>();
	/**
	 * URIs of every row of the last cursor with a positive id, in cursor order.
	 */
	List<Uri> cursorUris = new ArrayList<Uri>();
	/**
	 * One entry per cursor row, added whether or not a URI was set for it; this list is sent to
	 * the listener on select all and deselect all.
	 */
	List<SelectedItemInfo> selectedItems = new ArrayList<SelectedItemInfo>();

    static final int  LOADER_AUDIO = 10;

	public MultiPickerFragment2(Context c, int loaderId) {
        super(c,LOADER_AUDIO);
    }

	public final void populateFromCursor(Cursor c) {

		cursorUris.clear();
		selectedItems.clear();
		if (null != c) {
			
			// Locks on the cursor while walking it, so other code synchronizing on the same cursor
			// cannot move it mid-walk.
			synchronized (c) {
				
				 FileInfo item = null;
				 if (c.moveToFirst()) {
				        do {
				            item = new FileInfo();
				            try {
				                item = MediaDbUtils.audioItemFromCursor(c);
				            } catch (NullPointerException e) {
				                e.printStackTrace();
				            }
	
				            try{
				                int id = (int)item.getId(); 
				                if ( id > 0 ){
				                    // Appends the row id to the external audio media path, so id
				                    // 42 gives a URI ending in /42; rows with id 0 or below get no
				                    // URI and are left out of cursorUris.
				                    Uri uri = Uri.withAppendedPath(Uri.parse("content://media/external/audio/media/"), "" + id);
				                    item.setUri(uri); 
				                    cursorUris.add(uri);
				                }
				            }catch (NullPointerException e) {
				                e.printStackTrace();
				            }
				            SelectedItemInfo selectedItem = new SelectedItemInfo(ConstantValue.ContentType.TYPE_AUDIO,LOADER_AUDIO,null,null,item.getFileName(), item.getUri(), null);
				            selectedItems.add(selectedItem);  
	
				        } while (c.moveToNext());
				 }
			}
		}
	}

	@Override
	public final int selectAllItems() {

		for (int i = 0; i < adapter.getCount(); i++) {
			listView.setItemChecked(i, true);
		}

		// The copy, the delayed report and the adapter refresh are skipped when the picks already
		// equal all rows in the same order.
		if (!selectedUris.equals(cursorUris)) {
			selectedUris.clear();
			selectedUris.addAll(cursorUris);
			// SelectAllTask waits half a second off the main thread, then reports selectedItems as
			// selected through mHandler.
			new Thread(new SelectAllTask(this)).start();
			adapter.setSelectedUris(selectedUris);
			// the rows have no choice mode, so they show the new state only when rebound
			adapter.notifyDataSetChanged();
		}

		return countSelected();
	}

	@Override
	public final void deselectAllItems() {

		for (int i = 0; i < adapter.getCount(); i++) {
			listView.setItemChecked(i, false);
		};
		 
		// Nothing is reported or refreshed when no item was picked.
		if (selectedUris.size() != 0) {
			selectedUris.clear();
			new Thread(new DeselectAllTask(this)).start();
			adapter.setSelectedUris(selectedUris);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected final int countSelected() {
		return selectedUris.size();
	}

	public final void handleItemChecked(int position, boolean checked) {
	        
		// Runs on the pool with the row position; the task reads that row from the adapter's
		// cursor and adds its URI to, or removes it from, selectedUris.
		Cursor cursor = adapter.getCursor();
		if ( null != cursor){
			new ToggleSelectionTask(this, cursor).executeOnExecutor(executor, new Integer[]{position});
		}else{
			Log.e(TAG,"cursor is null !!!");
		}
		
		// Asks the activity to rebuild its options menu right away, before the toggle task has
		// finished.
		getActivity().invalidateOptionsMenu();
		
		
		
		if (checked ) {
			// animate item ..
			try {
			    // Finds the visible row's thumbnail the same way as the click listener and
			    // animates it toward contentView; any failure, such as the row being off screen,
			    // is printed and ignored.
			    ImageView imageView = (ImageView) listView.getChildAt(
			    position - listView.getFirstVisiblePosition()).findViewById(R.id.iv_thumbnail);
			    ViewAnimationHelper.animateViewToTarget(mContext,contentView, imageView,this);
		    } catch (Exception e) {
			      e.printStackTrace();
		    }
		}
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(arg0);
		// A loader left over under this id is destroyed first, so a new loader is always created
		// and CursorLoaderCallbacks3 treats its next result as a first load that builds a new
		// adapter.
		if ( getActivity().getSupportLoaderManager().getLoader(LOADER_AUDIO) == null ){
			getActivity().getSupportLoaderManager().initLoader(LOADER_AUDIO, null, new CursorLoaderCallbacks3(this));
		}else{
			getActivity().getSupportLoaderManager().destroyLoader(LOADER_AUDIO);
			getActivity().getSupportLoaderManager().initLoader(LOADER_AUDIO, null, new CursorLoaderCallbacks3(this));	
		}
		workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
				keepAliveSeconds, TimeUnit.SECONDS, workQueue);
		// Created on the thread running onActivityCreated, so posts from the select-all and
		// deselect-all tasks run on that thread.
		mHandler = new Handler();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.multiple_picker_listview, container, false);
		listView = (ListView) rootView.findViewById(R.id.listview);
		// The layout's empty view is shown while the list has no rows.
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		listView.setOnTouchListener(new PickerTouchListener2(this, mContext));
		// Kept so the loader callbacks can toggle the loading indicator inside this layout.
		this.rootView = rootView;
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			// shutdown lets already-queued toggle tasks finish but makes the pool refuse new ones.
			adapter.releaseThreads();
		}
		if (executor != null) {
			((ThreadPoolExecutor) executor).shutdown();
		}
		adapter = null;
		listView = null;
		selectedUris = null;
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_AUDIO);
		super.onDestroy();
	}

	@Override
	public void onEvent(SelectedItemInfo selectItem) {
		// Acts only on events for this picker's loader index: it drops the URI from the picks if
		// present, then passes STATE_SELECT_ALL or STATE_SELECT_ANY with the current count.
		if (LOADER_AUDIO == selectItem.getIndex()) {
			if (selectedUris.contains(selectItem.getUri())) {
				selectedUris.remove(selectItem.getUri());
				adapter.setSelectedUris(selectedUris);
				adapter.notifyDataSetChanged();
			}
			updateSelectState(	 adapter.isAllSelected(cursorUris) ? 
					MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY, countSelected(), 1);
		}
	}
	
}
