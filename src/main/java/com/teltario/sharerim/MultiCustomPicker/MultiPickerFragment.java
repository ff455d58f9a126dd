/*
 * Lets the user pick videos from MediaStore in a two-level grid: first the folders (buckets), then
 * the items of one folder. loadBucket restarts the loader with id 30. CursorLoaderCallbacks2 feeds
 * each result through populateItems into allUris and selectedItems and into a new
 * MediaStorePickerAdapter. Grid taps go through GridItemClickListener, and toggleItemAsync runs a
 * SelectItemTask on a private thread pool. Selection lives in selectedUris: when every item of the
 * entered folder is selected, applySelectionChange replaces those item Uris with the single folder
 * Uri selectedUri, and countSelected and deselectAllItems recognise that form.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue.ContentType;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter.SelectState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiPickerFragment extends AbstractPickerFragment implements View.OnClickListener {
    final String TAG = MultiPickerFragment.class.getSimpleName();
    GridView gridView;
    /**
     * Rebuilt by CursorLoaderCallbacks2 on the first delivery after each onCreateLoader; null
     * until the first load finishes and again after onDestroy.
     */
    MediaStorePickerAdapter adapter;
    
    /**
     * Pixel width of the default display, read in onActivityCreated and onConfigurationChanged and
     * used for the adapter and the grid column width.
     */
    int screenWidth;

    /**
     * Bounded to maxPoolSize entries. The pool adds threads up to 60, then queues, then grows to
     * 80; with 80 threads busy and 80 tasks queued, a further execute throws
     * RejectedExecutionException.
     */
    private BlockingQueue<Runnable> workQueue;
    private Executor executor;
    private int corePoolSize = 60;
    private int maxPoolSize = 80;
    private int keepAliveSeconds = 10;
    
    // The on-device Uris that the user selects
    List<Uri> selectedUris = new ArrayList<Uri>();
    /**
     * Item for the folder the user entered. applySelectionChange reports it as added when the
     * whole folder becomes selected, and deselectAllItems reports it as removed.
     */
    SelectedItemInfo selectedItem;
    /**
     * Uri of the entered folder, read from the folder cell's checkbox tag. When it is in
     * selectedUris, that single entry stands for every item of the folder. It is cleared at folder
     * level.
     */
    Uri selectedUri;
    /**
     * Uris of every row in the current cursor, rebuilt by populateItems; a row whose Uri could not
     * be built is left out.
     */
    List<Uri> allUris = new ArrayList<Uri>();
    /**
     * One entry per cursor row: folder entries at folder level, video entries inside a folder.
     * Passed as a batch to the selection listener.
     */
    List<SelectedItemInfo> selectedItems = new ArrayList<SelectedItemInfo>();
    
    // Used to get parent/current folder information when the user navigates into folders
    ImageButton returnButton;
    TextView folderPathView;
    /**
     * Bucket name of the entered folder, shown in folderPathView while inside that folder.
     */
    String currentFolderPath = "";
    
    /**
     * Kept so the loader callbacks can show and hide the loading indicator in this view.
     */
    View rootView;

    public MultiPickerFragment(Context c, int type) {
        super(c, 30);
    }

    /**
     * Builds the selection item for one row by moving the adapter's cursor to position. Folder
     * rows get the folder's file Uri; item rows get a MediaStore video Uri and carry selectedUri.
     * If reading the row throws, an empty FileInfo is used.
     */
    final SelectedItemInfo createItemInfo(int position) {
        Cursor c = adapter.getCursor();
        FileInfo mediaInfo = new FileInfo();
        try {
            c.moveToPosition(position);
            if (isFolder) {
                mediaInfo = MediaDbUtils.buildBucketItem(c, mContext, 31);
            } else {
                mediaInfo = MediaDbUtils.videoItemFromCursor(c);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            Uri pathUri = null;
            if (isFolder) {
                String file = mediaInfo.getDisplayName();
                String path = mediaInfo.getPath();
                // Cuts the item path just after the folder name; for example, display name
                // "Camera" and path "/sdcard/DCIM/Camera/a.mp4" give "/sdcard/DCIM/Camera".
                int index = path.lastIndexOf(file + "/");
                String folder_path = path.substring(0, index + file.length());
                File folder_file = new File(folder_path);
                pathUri = Uri.fromFile(folder_file);
            } else {
                int d_int = (int) mediaInfo.getId();
                pathUri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media/"), "" + d_int);
            }
            if (pathUri == null) {
                Log.e(TAG, "the path of sending item is null !!!");
            } else {
                mediaInfo.setUri(pathUri);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return (isFolder) ? new SelectedItemInfo(ContentType.TYPE_FOLDER, 30, null, null, mediaInfo.getDisplayName(), mediaInfo.getUri(), null) : new SelectedItemInfo(ContentType.TYPE_VIDEO, 30, null, null, mediaInfo.getFileName(), mediaInfo.getUri(), selectedUri);
    }

    /**
     * Destroying first matters: initLoader alone would reuse the existing loader and skip
     * onCreateLoader, so the new selectedId and isFolder would never reach the query. The argument
     * is a bucket id.
     */
    public final void loadBucket(String path) {
        selectedId = path;//bucket id
        getActivity().getSupportLoaderManager().destroyLoader(30);
        getActivity().getSupportLoaderManager().initLoader(30, null, new CursorLoaderCallbacks2(this));
    }

    /**
     * The row is read and toggled on the executor, and the task's onPostExecute publishes the
     * change; with no cursor it only logs.
     */
    public final void toggleItemAsync(int index) {
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            new SelectItemTask(this, cursor, isFolder).executeOnExecutor(executor, new Integer[]{index});
        } else {
            Log.e(TAG, "cursor is null !!!");
        }
    }

    /**
     * Walks the whole cursor once, rebuilding allUris and selectedItems with the same Uri rules as
     * createItemInfo. The cursor is locked for the walk and left after its last row. A null or
     * empty cursor leaves both lists empty.
     */
    public final void populateItems(Cursor cursor) {
        allUris.clear();
        selectedItems.clear();
        if (cursor != null) {
            synchronized (cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FileInfo fileInfo = new FileInfo();
                    try {
                        if (isFolder) {
                            fileInfo = MediaDbUtils.buildBucketItem(cursor, mContext, 31);
                        } else {
                            fileInfo = MediaDbUtils.imageItemFromCursor(cursor);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    try {
                        Uri pathUri = null;
                        if (isFolder) {
                            String file = fileInfo.getDisplayName();
                            String path = fileInfo.getPath();
                            int index = path.lastIndexOf(file + "/");
                            String folder_path = path.substring(0, index + file.length());
                            File folder_file = new File(folder_path);
                            pathUri = Uri.fromFile(folder_file);
                        } else {
                            int d_int = (int) fileInfo.getId();
                            pathUri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media/"), "" + d_int);
                        }
                        if (pathUri == null) {
                            Log.e(TAG, "the path of sending item is null !!!");
                        } else {
                            fileInfo.setUri(pathUri);
                            allUris.add(pathUri);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (isFolder) {//means this page is bucket/folder
                        SelectedItemInfo item = new SelectedItemInfo(ContentType.TYPE_FOLDER,
                            30,
                            null,
                            null,
                            fileInfo.getDisplayName(),
                            fileInfo.getUri(),
                            null);
                        selectedItems.add(item);
                    } else {//means this page is items in a bucket/folder
                        SelectedItemInfo item = new SelectedItemInfo(ContentType.TYPE_VIDEO,
                            30,
                            null,
                            null,
                            fileInfo.getFileName(),
                            fileInfo.getUri(),
                            selectedUri);
                        selectedItems.add(item);
                    }
                    cursor.moveToNext();
                }
            }
        }
    }

    /**
     * Adds only the missing Uris, so repeated calls add no duplicates, and the batch is reported
     * only when something changed. applySelectionChange may then fold a complete folder; for
     * example, with 3 items of which 1 is selected, 2 are added, all three collapse into
     * selectedUri, and countSelected returns 3.
     */
    @Override
    public final int selectAllItems() {//return the number of already selected items, it could be number of all items in folders level
        if (!selectedUris.containsAll(allUris)) {
            for (Uri path : allUris) {
                if (!selectedUris.contains(path)) {
                    selectedUris.add(path);
                }
            }
            itemSelectedListener.onSelectionChanged(selectedItems, true);
            adapter.setSelectedUris(selectedUris);
            adapter.notifyDataSetChanged();
        }
        applySelectionChange();
        return countSelected();
    }

    /**
     * If the entered folder is selected as a whole, only its folder Uri is removed and the folder
     * item is reported. Otherwise every Uri of the current grid is removed, and the listener and
     * adapter are updated only when the size shows that something was removed. Uris from other
     * folders stay selected.
     */
    @Override
    public final void deselectAllItems() {
        if (selectedUris.contains(selectedUri)) {
            selectedUris.remove(selectedUri);
            adapter.setSelectedUris(selectedUris);
            itemSelectedListener.onSelectionChanged(selectedItem, false);
            adapter.notifyDataSetChanged();
        } else if (selectedUris.size() != 0) {
            int val = selectedUris.size();
            for (Uri path : allUris) {
                if (selectedUris.contains(path)) {
                    selectedUris.remove(path);
                }
            }
            if (val != selectedUris.size()) {
                itemSelectedListener.onSelectionChanged(selectedItems, false);
                adapter.setSelectedUris(selectedUris);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When the entered folder's Uri is selected, the whole grid counts. Otherwise each selected
     * Uri is matched against allUris, so selections from other folders are not counted. For
     * example, 5 items with the folder Uri selected gives 5, and 2 of the 5 picked individually
     * gives 2.
     */
    @Override
    public final int countSelected() {
        int count = 0;
        if (selectedUris.contains(selectedUri)) {
            count = allUris.size();
        } else {
            for (Uri path : selectedUris) {
                for (Uri innerPath : allUris) {
                    if (path.equals(innerPath)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * An existing loader is not reused as is: loadBucket recreates it so its callbacks point at
     * this fragment. The executor is created here and must exist before toggleItemAsync runs.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(state);

        if (getActivity().getSupportLoaderManager().getLoader(30) == null) {//cursor loader is not exist
            getActivity().getSupportLoaderManager().initLoader(30, null, new CursorLoaderCallbacks2(this));
        } else {//exist
            loadBucket(selectedId);
        }

        workQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        screenWidth = outSize.x;
    }

    /**
     * The return button goes back to folder level; the folder query carries no selection, so the
     * "-1" bucket id is not used in it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.returnbtn:
            if (!isFolder) {
                isFolder = true;
                loadBucket("-1");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Width is refreshed before loadBucket so that the adapter built on the next load uses the new
     * size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        screenWidth = outSize.x;
        loadBucket(selectedId);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View iv = inflater.inflate(R.layout.multiple_picker_gridview, container, false);
        gridView = (GridView) iv.findViewById(R.id.gridview);
        gridView.setEmptyView(iv.findViewById(android.R.id.empty));
        gridView.setOnTouchListener(new GridTouchListener(this, mContext));
        returnButton = (ImageButton) iv.findViewById(R.id.returnbtn);
        returnButton.setOnClickListener(this);
        returnButton.setEnabled(false);
        folderPathView = (TextView) iv.findViewById(R.id.folderpath);
        rootView = iv;
        return iv;
    }

    /**
     * Stops the adapter's threads and the pool; shutdown still lets tasks already queued run.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.releaseThreads();
        }
        if (executor != null) {
            ((ThreadPoolExecutor) executor).shutdown();
        }
        adapter = null;
        gridView = null;
        selectedUris = null;
        getActivity().getSupportLoaderManager().destroyLoader(30);
        super.onDestroy();
    }

    /**
     * For an event item with index 30, drops its Uri if it is selected, redraws the grid, then
     * recomputes the select-all state and the count.
     */
    @Override
    public void onEvent(SelectedItemInfo item) {
    	if (30 == item.getIndex()) {
            if (selectedUris.contains(item.getUri())) {
                selectedUris.remove(item.getUri());
                adapter.setSelectedUris(selectedUris);
                adapter.notifyDataSetChanged();
    		}
    		int state = 3;
    		SelectState selectMode = adapter.isAllSelected(allUris) ? SelectState.STATE_SELECT_ALL : SelectState.STATE_SELECT_ANY;
    		updateSelectState(selectMode, countSelected(), state);
    	}
    }
    
    /**
     * Folds a fully selected folder into one entry. Inside a folder of picker type 20 or 30, if
     * selectedUris holds every Uri in allUris, those Uris are replaced by selectedUri. The
     * listener then gets the batch as removed and the folder item as added. For example, items a,
     * b and c, all selected, become just the folder Uri.
     */
    final void applySelectionChange() {
        if (!isFolder && (pickerType == 20 || pickerType == 30)) {
            if (selectedUris.containsAll(allUris)) {
                selectedUris.removeAll(allUris);
                if (!selectedUris.contains(selectedUri)) {
                    selectedUris.add(selectedUri);
                }
                itemSelectedListener.onSelectionChanged(selectedItems, false);
                itemSelectedListener.onSelectionChanged(selectedItem, true);
                adapter.setSelectedUris(selectedUris);
            }
        }
    }

}
