/*
 * Browses storage folders as a picker page and tracks which files and folders are selected.
 * pathStack holds the visited folders, and onCreateLoader builds a FileListLoader for the top
 * entry. onLoadFinished rebuilds fileUris, selectedItems and a new FileListAdapter for that
 * folder. selectedUris survives folder changes, while counts and select-all checks cover only the
 * current folder. Each selection change ends in updateSelectState, and user actions are also
 * reported to the host's SelectedItemCallback.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MySpinnerAdapter.SelectState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePickerFragment extends AbstractPickerFragment implements
		LoaderManager.LoaderCallbacks<List<File>>, View.OnClickListener {
	public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	final String TAG = FilePickerFragment.class.getSimpleName();

	private ImageButton backButton;
	ListView listView;
	private View rootView;
	FileListAdapter fileAdapter;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroy.
	 */
	private BroadcastReceiver mediaReceiver = new MediaMountReceiver(this);
	private String removableRoot;
	private TextView pathView;
	/**
	 * Starts as ["/"], and its last entry is the folder being shown.
	 */
	ArrayList<String> pathStack;
	/**
	 * selectedUris spans all folders. fileUris and selectedItems describe the current folder index
	 * for index, in loader order.
	 */
	List<Uri> selectedUris = new ArrayList<Uri>();
	List<Uri> fileUris = new ArrayList<Uri>();
	private List<SelectedItemInfo> selectedItems = new ArrayList<SelectedItemInfo>();
	/**
	 * Replaces a known storage root in the path with a display label; e.g. externalStorageRoot +
	 * "/DCIM" becomes "/Internal storage/DCIM". A path containing MicroSD keeps only the part from
	 * that word on, and any exception leaves the path unchanged.
	 */
	private String convertPath(String path) {
		String newPath = path;
		try {
			Log.d(TAG, "convertPath, path = " + path);
			if (newPath.startsWith(externalStorageRoot)) {
				newPath = newPath.replace(externalStorageRoot, "/Internal storage");
			} else if (newPath.startsWith(removableRoot)) {
				newPath = newPath.replace(removableRoot, "/Removable");
			} else if (newPath.contains("MicroSD")) {
				newPath = "/Removable/"
						+ newPath.substring(newPath.indexOf("MicroSD"));
			}

			Log.d(TAG, "convertPath, newPath = " + newPath);
		} catch (Exception e) {

		}
		return newPath;
	}

	@Override
	public void onEvent(SelectedItemInfo itemInfo) {
		// Only events with index 0 are handled. The uri is dropped from the selection if present,
		// and the select state is recomputed either way.
		if (itemInfo.getIndex() == 0) {
			if (selectedUris.contains(itemInfo.getUri())) {
				selectedUris.remove(itemInfo.getUri());
				fileAdapter.setSelectedUris(selectedUris);
				fileAdapter.notifyDataSetChanged();
			}
			SelectState tmpState = fileAdapter.hasAllSelected(fileUris) ? SelectState.STATE_SELECT_ALL: SelectState.STATE_SELECT_ANY;
			updateSelectState(tmpState, countSelected(), 4);
		}
	}

	/**
	 * Call only after selectedUris has been updated, because the host is told the item is selected
	 * exactly when its uri is now in selectedUris.
	 */
	public final void toggleItemSelection(int position) {
		File file = fileAdapter.getFile(position);
		SelectedItemInfo itemInfo = null;
		if (file.isDirectory()) {
			itemInfo = new SelectedItemInfo(
					ConstantValue.ContentType.TYPE_FOLDER, 0, null, null,
					file.getName(), Uri.fromFile(file), null);
		} else {
			itemInfo = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FILE,
					0, null, null, file.getName(), Uri.fromFile(file), null);
		}
		itemSelectedListener.onSelectionChanged(itemInfo, selectedUris.contains(itemInfo.getUri()));
		SelectState tmpState = fileAdapter.hasAllSelected(fileUris) ? SelectState.STATE_SELECT_ALL: SelectState.STATE_SELECT_ANY;
		updateSelectState(tmpState, countSelected(), 4);
	}

	/**
	 * Pops one folder unless only the root remains. It returns true when a level was popped and
	 * false at the root or when anything throws, e.g. pathStack is null after onDestroy. Example:
	 * ["/", "/a"] becomes ["/"], and "/" is reloaded.
	 */
	public final boolean goBack() {
		try {
			if (1 != pathStack.size()) {
				pathStack.remove(pathStack.size() - 1);
				if (0 != pathStack.size()) {
					getActivity().getSupportLoaderManager().restartLoader(1, null,
							this);
				}
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public final int selectAllItems() {
		// Adds each missing uri of this folder without duplicates. The host receives every entry
		// of the folder, including ones already selected, and the result counts only this folder.
		if (!selectedUris.containsAll(fileUris)) {
			for (Uri u : fileUris) {
				if (!selectedUris.contains(u)) {
					selectedUris.add(u);
				}
			}
			itemSelectedListener.onSelectionChanged(selectedItems, true);
			fileAdapter.setSelectedUris(selectedUris);
			fileAdapter.notifyDataSetChanged();
		}
		return countSelected();
	}

	@Override
	public final void deselectAllItems() {
		// Removes only this folder's uris, so selections elsewhere remain; e.g. 5 selected with 2
		// here leaves 3. The host and adapter are told only if something was removed.
		if (selectedUris.size() != 0) {
			int count = selectedUris.size();
			for (Uri u : fileUris) {
				if (selectedUris.contains(u)) {
					selectedUris.remove(u);
				}
			}
			if(count != selectedUris.size()) {
				itemSelectedListener.onSelectionChanged(selectedItems, false);
				fileAdapter.setSelectedUris(selectedUris);
				fileAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final int countSelected() {
		int count = 0;
		for (Uri u : selectedUris) {
			for (Uri u2 : fileUris) {
				if (u.equals(u2)) {
					count++;
				}
			}
		}
		return count;
	}

	public FilePickerFragment(Context context, int type) {
		super(context, 0);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onActivityCreated(savedInstanceState);
		// Reloads the folder when storage is mounted or unmounted. The file scheme is needed
		// because these broadcasts carry a file uri.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		getActivity().registerReceiver(mediaReceiver, intentFilter);
		removableRoot = getActivity().getApplicationInfo().dataDir
				+ "/Removable";

		// Created before initLoader because onCreateLoader reads its top entry.
		pathStack = new ArrayList<String>();
		pathStack.add("/");

		getActivity().getSupportLoaderManager().initLoader(1,
				null, this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.returnbtn:
			goBack();
			break;
		}
	}

	@Override
	public Loader<List<File>> onCreateLoader(int id, Bundle args) {

		setLoadingVisible(rootView, true);
		Loader<List<File>> result = null;
		String path = pathStack.get(pathStack.size() - 1);
		if (null == path) {
			Log.e(TAG, "path is null, CreateLoader failed !!");
			result = null;
		} else {
			result = new FileListLoader(getActivity().getApplicationContext(),
					path);
		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.multiple_picker_file_listview,
				container, false);
		listView = (ListView) v.findViewById(R.id.listview);
		listView.setEmptyView(v.findViewById(android.R.id.empty));
		listView.setOnTouchListener(new SwipeTouchListener(this, mContext));
		backButton = (ImageButton) v.findViewById(R.id.returnbtn);
		backButton.setOnClickListener(this);
		pathView = (TextView) v.findViewById(R.id.folderpath);
		rootView = v;
		return v;
	}


	@Override
	public void onDestroy() {

		getActivity().getSupportLoaderManager().destroyLoader(1);
		fileAdapter = null;
		pathStack = null;
		getActivity().unregisterReceiver(mediaReceiver);
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<List<File>> loader) {
		if (fileAdapter != null)
			fileAdapter.clear();
	}

	@Override
	public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
		List<File> files = data;
		setLoadingVisible(rootView, false);
		// fileUris and selectedItems are rebuilt for the new folder, while selectedUris is kept.
		fileUris.clear();
		selectedItems.clear();
		if (files != null) {
			Uri tmpUri = null;
			SelectedItemInfo tmpItemInfo;
			synchronized (files) {
				for (int i = 0; i < files.size(); i++) {
					File tmpFile = files.get(i);
					tmpUri = Uri.fromFile(tmpFile);
					fileUris.add(tmpUri);
					if(tmpFile.isDirectory()) {
						tmpItemInfo = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 0, null, null, tmpFile.getName(), tmpUri, null); 
					} else {
						tmpItemInfo = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FILE, 0, null, null, tmpFile.getName(), tmpUri, null);
					}
					selectedItems.add(tmpItemInfo);
				}
			}
		}
        
		fileAdapter = new FileListAdapter(getActivity().getApplicationContext(), new SelectionChangeListener(this));
		fileAdapter.setFiles(files);
		
		fileAdapter.setSelectedUris(selectedUris);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new FileItemClickListener(this));
		String path = pathStack.get(pathStack.size() - 1);
		pathView.setText(convertPath(path));
		// Back is disabled only at the root "/".
		backButton.setEnabled(!path.equalsIgnoreCase("/"));
		SelectState tmpState = fileAdapter.hasAllSelected(fileUris) ? SelectState.STATE_SELECT_ALL: SelectState.STATE_SELECT_ANY;
		updateSelectState(tmpState, countSelected(), 4);
		getActivity().invalidateOptionsMenu();
	}
	
}
