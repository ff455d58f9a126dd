/*
 * Lets the user pick videos from a grid that shows either folders or one folder's items, as set by
 * the inherited useFilePaths flag. onCreate requests the loader that matches the mode, creates a
 * bounded thread pool, sizes the header and logs a "View picker" event of type video. Pressing
 * Back while browsing items goes back to the folders. sendSelectedVideos builds Uris for the
 * chosen entries, starts SendActivity with them and finishes. The selection menu is inflated only
 * while selectionController has selection enabled.
 */
package com.teltario.sharerim.IndividualCustomPicker;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.MediaEntry;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoPickerActivity extends BasePickerActivity {

    private final String TAG = "MediaStorePickerFragment";

    GridView gridView;
    int screenWidth;

    /**
     * The pool has 60 core threads, a cap of 80, and a queue sized to maxPoolSize. Up to 160 tasks
     * can be in flight (80 running, 80 queued) before submissions are rejected, and idle threads
     * end after 10 seconds.
     */
    private int corePoolSize = 60;
    private int maxPoolSize = 80;
    private int keepAliveSeconds = 10;
    private BlockingQueue workQueue;
    Executor threadPool;

    AudioListAdapter selectionController;

    /**
     * GridView keeps child views only for visible cells, so the adapter position is made relative
     * to the first visible one: position 20 with first visible 18 is child 2. If that cell is not
     * on screen, or onDestroy already cleared the grid, the caught NullPointerException leaves the
     * checkbox unchanged.
     */
    void toggleItemCheckbox(int position) {
        View v;
        if (gridView != null) {
            v = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        } else {
            v = null;
        }

        try {
            CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
            cb.setChecked(!cb.isChecked());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only NullPointerException is caught per entry, so such an entry is dropped while the rest
     * are still sent. finish runs whether or not SendActivity was started.
     */
    void sendSelectedVideos(ArrayList entries) {
        ArrayList<Uri> mSendingFiles = new ArrayList<Uri>();

        for (Object object : entries) {

            try {
                MediaEntry entry = (MediaEntry) object;
                Uri uri = null;
                if (useFilePaths) {
                    // Share the bucket folder that contains the entry
                    String bucketName = entry.getBucketName();
                    String totalPath = entry.getPath();

                    // The folder path ends right after the bucket name. For
                    // "/sdcard/Movies/Trip/v.mp4" with bucket "Trip", the match is at 15, giving
                    // substring(0, 19) = "/sdcard/Movies/Trip". Entries from the same folder
                    // therefore give equal Uris.
                    int targetIndex = totalPath.lastIndexOf(bucketName + "/");
                    String path = totalPath.substring(0, bucketName.length() + targetIndex);
                    File shareFile = new File(path);
                    uri = Uri.fromFile(shareFile);
                } else {
                    int value = (int) entry.getId();
                    uri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media/"), "" + value);
                }

                if (uri == null) {
                    Log.e(TAG, "the path of sending item is null !!!");
                }
                mSendingFiles.add(uri);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if (mSendingFiles.size() > 0) {
            Intent intent = new Intent();
            // The action differs by the kind of Uri in the list: folder file Uris or media content
            // Uris. Picker type 30 marks videos.
            if (useFilePaths) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            } else {
                intent.setAction("sharerim.action.send.gallery");
            }
            intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
            intent.putExtra(Intent.EXTRA_STREAM, mSendingFiles);
            intent.putExtra("intent.key.from.main", true);
            intent.putExtra("intent.key.picker.type", 30);
            intent.putExtra("intent.key.cta.dialog.showed", true);
            startActivity(intent);
        } else {
            Log.e(TAG, "sendGalleryFile() did not parse any Uri successfully !");
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.individual_picker_gridview);

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setEmptyView(findViewById(android.R.id.empty));

        // loader 0 lists folders, loader 1 lists media store items
        int loaderId = (useFilePaths) ? 0 : 1;
        getSupportLoaderManager().a(loaderId, null, new VideoLoaderCallbacks(VideoPickerActivity.this));

        // Core threads are allowed to time out as well, so every thread goes away after 10 idle
        // seconds.
        workQueue = new LinkedBlockingQueue(maxPoolSize);
        threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue);
        ((ThreadPoolExecutor) threadPool).allowCoreThreadTimeOut(true);

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        TextView viewColorful = (TextView) findViewById(R.id.textViewColorful);
        viewColorful.setHeight(getStatusBarHeight() + getActionBarHeight());
        viewColorful.setBackgroundColor(Color.TRANSPARENT);

        eventParams = new HashMap<String, String>();
        eventParams.put("Type", "video");
        ((GlobalVariable) getApplicationContext()).trackEvent("View picker", eventParams);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the menu is not inflated, the three findItem calls return null and no
        // VideoMenuItemListener is attached.
        if (selectionController != null && selectionController.isSelectionEnabled()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.multipicker_menu, menu);
        }

        MenuItem menuItem = menu.findItem(R.id.action_selectall);
        if (menuItem != null) {
            menuItem.setOnMenuItemClickListener(new VideoMenuItemListener(this));
        }
        MenuItem menuItemCancel = menu.findItem(R.id.action_cancel);
        if (menuItemCancel != null) {
            menuItemCancel.setOnMenuItemClickListener(new VideoMenuItemListener(this));
        }
        MenuItem menuItemComplete = menu.findItem(R.id.action_complete);
        if (menuItemComplete != null) {
            menuItemComplete.setOnMenuItemClickListener(new VideoMenuItemListener(this));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // After this, toggleItemCheckbox only reaches its caught exception instead of touching a
        // destroyed grid.
        selectionController = null;
        gridView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In folder mode, Back is passed on to the inherited handler.
                if (!useFilePaths) {
                    // Go back from a folder's content to the folder list
                    useFilePaths = true;
                    selectedFolder = null;
                    // Clearing the selection comes before invalidateOptionsMenu, so the menu is
                    // rebuilt from the cleared state.
                    selectionController.clearSelection();
                    invalidateOptionsMenu();

                    // Loader 1 is destroyed before loader 0 is requested, so the old folder's
                    // results no longer arrive.
                    getSupportLoaderManager().destroyLoader(1);
                    getSupportLoaderManager().a(0, null, new VideoLoaderCallbacks(VideoPickerActivity.this));
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
