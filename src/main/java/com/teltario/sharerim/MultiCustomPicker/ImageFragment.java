/*
 * Shows the device's images as a two-level grid, either a list of folders or the images of one
 * folder, and tracks which URIs the user has picked. loadFolder restarts loader 20 with fresh
 * CursorLoaderCallbacks, which read isFolder and selectedId, fill pendingUris and selectedItems
 * through setCursorData, and build the adapter. Taps and checkbox changes then flow through
 * ItemClickListener, SelectionListener and ItemSelectTask. All of these share selectedUris, which
 * holds the URIs of picked images or folders; once every image of the open folder is picked,
 * applyPendingSelection replaces them with the folder's URI, currentUri.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.FileInfo;
import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.MediaDbUtils;
import com.teltario.sharerim.Utils.MySpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class for showing imagePicker with folders
 */
public class ImageFragment extends AbstractPickerFragment implements View.OnClickListener {
    final String TAG = ImageFragment.class.getSimpleName();

    // (corePoolSize, maxPoolSize, keepAliveTime, queueCache)
    private int corePoolSize = 60;
    private int maxPoolSize = 80;
    private int keepAliveSeconds = 10;
    private BlockingQueue<Runnable> taskQueue;
    private Executor executor;

    GridView gridView;
    /**
     * Replaced on each new loader's first result; its selection is refreshed through
     * setSelectedUris after each change.
     */
    MediaStorePickerAdapter adapter;
    /**
     * Kept so the loader callbacks can show or hide the loading view inside it.
     */
    View rootView;

    // Grid view data
    String folderPath = "";
    TextView folderPathView;
    ImageButton returnButton;
    /**
     * Display width in pixels, read in onActivityCreated and onConfigurationChanged and passed to
     * each new adapter and to the column-width calculation.
     */
    int screenWidth;

    //  a) user's selection after click 'select all'
    //  b) user's selection after selection change with current folder
    List<Uri> selectedUris = new ArrayList<>();
    //  a) current folder images
    //  b) after selection change with folder level selected
    List<Uri> pendingUris = new ArrayList<>();
    /**
     * One entry per cursor row, rebuilt together with pendingUris in setCursorData; this is the
     * list reported on bulk select and deselect.
     */
    List<SelectedItemInfo> selectedItems = new ArrayList<>();

    /**
     * Info and URI of the open folder, set on a folder tap and cleared when the folder list loads
     * again.
     */
    SelectedItemInfo currentItemInfo;
    Uri currentUri;

    public ImageFragment(Context context, int itemType) {
        super(context, 20);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // A loader already registered under id 20 means the activity kept it, so the current
        // folder is reloaded instead of a first load being started.
        if (getActivity().getSupportLoaderManager().getLoader(20) == null) {
            getActivity().getSupportLoaderManager().initLoader(20, null, new CursorLoaderCallbacks(this));
        } else {
            loadFolder(selectedId);
        }

        //Task execute environment
        taskQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
        // With 60 core threads and a queue of 80, the first 60 tasks get threads, the next 80
        // wait, up to 20 more threads start after that, and further tasks are refused by the
        // default policy; idle threads, core ones included, end after 10 seconds.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, taskQueue);
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;

        //Get device size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.multiple_picker_gridview, container, false);

        gridView = (GridView) v.findViewById(R.id.gridview);
        gridView.setEmptyView(v.findViewById(android.R.id.empty));
        gridView.setOnTouchListener(new PickerTouchListener(this, mContext));

        returnButton = (ImageButton) v.findViewById(R.id.returnbtn);
        returnButton.setOnClickListener(this);
        // Disabled at first because the folder list is shown first; onLoadFinished enables it
        // inside a folder.
        returnButton.setEnabled(false);

        folderPathView = (TextView) v.findViewById(R.id.folderpath);

        rootView = v;

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Get device size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Reloading builds a fresh adapter and column width from the new screenWidth.
        loadFolder(selectedId);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        //stop all load thread in adapter & set grid view null
        if (adapter != null) {
            adapter.releaseThreads();
        }
        adapter = null;
        gridView = null;

        selectedUris = null;
        // Destroying loader 20 makes a later instance start a new load.
        getActivity().getSupportLoaderManager().destroyLoader(20);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnbtn:
                if (!isFolder) {
                    // isFolder must be true before loadFolder, since the new loader reads it; "-1"
                    // becomes selectedId, but the folder query applies no bucket filter.
                    isFolder = true;
                    loadFolder("-1");
                }
                break;
        }
    }

    @Override
    public void onEvent(SelectedItemInfo info) {
        if (20 == info.getIndex()) {
            // Drops the reported item's URI from the selection if present, then recomputes the
            // select-all state either way.
            if (selectedUris.contains(info.getUri())) {
                selectedUris.remove(info.getUri());
                adapter.setSelectedUris(selectedUris);
                adapter.notifyDataSetChanged();
            }

            updateSelectState(adapter.isAllSelected(pendingUris)
                            ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL
                            : MySpinnerAdapter.SelectState.STATE_SELECT_ANY,
                    countSelected(), 2);
        }
    }

    public final void loadFolder(String bucketId) {

        // selectedId must be set before initLoader, since onCreateLoader reads it for the bucket
        // filter.
        selectedId = bucketId;
        // Destroying first makes initLoader create a new loader with new callbacks instead of
        // reusing the old one, so their loading flag rebuilds the adapter.
        getActivity().getSupportLoaderManager().destroyLoader(20);
        getActivity().getSupportLoaderManager().initLoader(20, null, new CursorLoaderCallbacks(this));
    }

    @Override
    public final int selectAllItems() {

        // Adds each URI of the current level that is not yet selected, keeping selectedUris free
        // of duplicates, and reports all rows as selected.
        if (!selectedUris.containsAll(pendingUris)) {

            for (Uri uri : pendingUris) {

                if (!selectedUris.contains(uri)) {
                    selectedUris.add(uri);
                }
            }
            itemSelectedListener.onSelectionChanged(selectedItems, true);
            adapter.setSelectedUris(selectedUris);
            adapter.notifyDataSetChanged();
        }

        // Inside a folder this may then replace the folder's image URIs with the folder URI.
        applyPendingSelection();
        return countSelected();
    }

    @Override
    public final void deselectAllItems() {
        // If the whole folder is selected as currentUri, removing that one URI deselects it all,
        // and only the folder is reported.
        if (selectedUris.contains(currentUri)) {

            selectedUris.remove(currentUri);
            adapter.setSelectedUris(selectedUris);
            itemSelectedListener.onSelectionChanged(currentItemInfo, false);
            adapter.notifyDataSetChanged();
        } else if (selectedUris.size() != 0) {

            // Otherwise each current-level URI is removed, and the listener and adapter are
            // updated only if the size shows something went; selectedUris [a, x] with pendingUris
            // [a, b] ends as [x].
            int count = selectedUris.size();
            for (Uri pending : pendingUris) {
                if (selectedUris.contains(pending)) {
                    selectedUris.remove(pending);
                }
            }

            if (count != selectedUris.size()) {
                itemSelectedListener.onSelectionChanged(selectedItems, false);
                adapter.setSelectedUris(selectedUris);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final int countSelected() {
        int isSelected = 0;
        // A selected folder URI counts as all of its pendingUris; otherwise matches are counted,
        // so selectedUris [b, x] with pendingUris [a, b, c] gives 1.
        if (selectedUris.contains(currentUri)) {
            isSelected = pendingUris.size();
        } else {
            for (Uri uri : selectedUris) {
                for (Uri target : pendingUris) {
                    if (uri.equals(target)) {
                        ++isSelected;
                    }
                }
            }
        }
        return isSelected;
    }

    public final void startSelectTask(int position) {
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            // The toggle runs on the fragment's executor, reading the adapter's current cursor at
            // position.
            new ItemSelectTask(this, cursor, isFolder).executeOnExecutor(executor, new Integer[]{position});
        } else {
            Log.e(TAG, "cursor is null !!!");
        }
    }

    // set data and retrieve item info in cursor for later process
    public final void setCursorData(Cursor cursor) {

        // Both lists are rebuilt from scratch for every cursor.
        pendingUris.clear();
        selectedItems.clear();

        if (cursor != null) {
            // Locks the cursor object while the walk moves its position.
            synchronized (cursor) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    FileInfo item = new FileInfo();

                    try {
                        // If reading the row throws NullPointerException, item stays a blank
                        // FileInfo and the steps below still run.
                        item = isFolder
                                ? MediaDbUtils.buildBucketItem(cursor, mContext, 21)
                                : MediaDbUtils.imageItemFromCursor(cursor);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    try {
                        Uri uri;
                        if (isFolder) {
                            String displayName = item.getDisplayName();
                            String path = item.getPath();
                            // The folder URI is the path cut just after the last "<displayName>/":
                            // path "/sd/Pics/a.jpg" with name "Pics" finds index 4 and keeps
                            // substring(0, 8), "/sd/Pics".
                            int index = path.lastIndexOf(displayName + "/");
                            path = path.substring(0, index + displayName.length());
                            uri = Uri.fromFile(new File(path));
                        } else {
                            int itemId = (int) item.getId();
                            // The image URI is the MediaStore external images URI with the id
                            // appended, the id cast to int.
                            uri = Uri.withAppendedPath(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/"), "" + itemId);
                        }

                        if (uri == null) {
                            Log.e(TAG, "the path of sending item is null !!!");
                        } else {
                            item.setUri(uri);
                            pendingUris.add(uri);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // An info is added for every row even when the URI step failed, so
                    // selectedItems can be longer than pendingUris.
                    SelectedItemInfo info;
                    if (isFolder) {
                        info = new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER,
                                20,
                                null, null,
                                item.getDisplayName(),
                                item.getUri(), null);
                        selectedItems.add(info);
                    } else {
                        // Image infos carry the open folder's URI as their last argument; folder
                        // infos carry null.
                        info = new SelectedItemInfo(ConstantValue.ContentType.TYPE_IMAGE,
                                20,
                                null, null,
                                item.getFileName(),
                                item.getUri(), currentUri);
                        selectedItems.add(info);
                    }
                }
            }
        }
    }

    /**
     * Builds the info for one row the same way setCursorData does, but first moves the adapter's
     * cursor to position, and folder names pass through GlobalVariable.getDisplayStorageName.
     */
    final SelectedItemInfo getItemInfo(int position) {
        Cursor cursor = adapter.getCursor();
        FileInfo item = new FileInfo();

        try {
            cursor.moveToPosition(position);

            // get item information
            item = isFolder
                    ? MediaDbUtils.buildBucketItem(cursor, mContext, 21)
                    : MediaDbUtils.imageItemFromCursor(cursor);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            Uri uri;
            if (isFolder) {
                String displayName = item.getDisplayName();
                String path = item.getPath();
                int index = path.lastIndexOf(displayName + "/");
                path = path.substring(0, index + displayName.length());
                uri = Uri.fromFile(new File(path));
            } else {
                int itemId = (int) item.getId();
                uri = Uri.withAppendedPath(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/"), "" + itemId);
            }

            if (uri == null) {
                Log.e(TAG, "the path of sending item is null !!!");
            } else {
                item.setUri(uri);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isFolder
                ? new SelectedItemInfo(ConstantValue.ContentType.TYPE_FOLDER, 20, null, null, ((GlobalVariable) mContext.getApplicationContext()).getDisplayStorageName(item.getDisplayName(), item.getPath()), item.getUri(), null)
                : new SelectedItemInfo(ConstantValue.ContentType.TYPE_IMAGE, 20, null, null, item.getFileName(), item.getUri(), currentUri);
    }

    /**
     * Inside a folder, when pickerType is 20 or 30 and every image URI of the folder is selected,
     * swaps them for the folder URI and reports the images as deselected and the folder as
     * selected. For example, pendingUris [a, b] and selectedUris [a, b, z] become [z, folderUri].
     * With an empty pendingUris, containsAll is true, so the folder URI is added.
     */
    final void applyPendingSelection() {

        if (!isFolder && (pickerType == 20 ||
                pickerType == 30)) {

            if (selectedUris.containsAll(pendingUris)) {

                selectedUris.removeAll(pendingUris);
                if (!selectedUris.contains(currentUri)) {
                    selectedUris.add(currentUri);
                }
                itemSelectedListener.onSelectionChanged(selectedItems, false);
                itemSelectedListener.onSelectionChanged(currentItemInfo, true);
                adapter.setSelectedUris(selectedUris);
            }
        }
    }
}
