/*
 * Lists audio tracks for picking and sends the checked tracks to the send screen as media-store
 * content URIs. onCreate sets up the list and its empty view, creates AudioLoaderCallbacks for
 * this activity and builds a bounded thread pool. The options menu follows the other pickers: the
 * multi-select actions are inflated only while multiSelect is true, and each one gets its own
 * MenuClickListener bound to this activity. sendMusicFiles turns each checked item's media id into
 * a URI, launches the send activity when at least one URI was built, and finishes in either case.
 */
package com.teltario.sharerim.IndividualCustomPicker;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.MediaItem;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPickerActivity extends BasePickerActivity{
    private final String      TAG           = "MediaStorePickerFragment";
    AudioListAdapter          audioAdapter;
    ListView                  listView;

    boolean                   multiSelect   = false;

    private BlockingQueue<Runnable> taskQueue;
    Executor taskExecutor;
    /**
     * Up to 60 core and 80 maximum threads, with idle threads ending after 10 seconds. The queue
     * holds 80 tasks, so once 80 threads are busy and 80 tasks are waiting, ThreadPoolExecutor's
     * default policy rejects further submissions with RejectedExecutionException.
     */
    private int corePoolSize     = 60;
    private int maxPoolSize      = 80;
    private int keepAliveSeconds = 10;

    /**
     * Only visible rows have child views, so the child index is the adapter position minus the
     * first visible position. For example, position 12 with the first visible row at 10 reads
     * child 2. An off-screen position yields a null view, and the NullPointerException is caught
     * and logged, so no checkbox changes.
     */
    final void toggleItemChecked(int position) {
        View v = listView != null ? listView.getChildAt(position
                    - listView.getFirstVisiblePosition()) : null;
        try {
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            checkbox.setChecked(!checkbox.isChecked());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void sendMusicFiles(ArrayList<MediaItem> checkedItem) {

        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for (MediaItem item : checkedItem) { // get a list of uris from checked
                        // items
            try {
                int id = (int) item.getMediaId();
                if (id > 0) {
                    fileUris.add(Uri.withAppendedPath(
                            Uri.parse("content://media/external/audio/media/"),
                            id + ""));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        /* Send */
        if (fileUris.size() > 0) {
            Intent intent = new Intent("sharerim.action.send.music");
            intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
            // The URI list goes under EXTRA_STREAM as one ArrayList extra.
            intent.putExtra(Intent.EXTRA_STREAM, fileUris);
            intent.putExtra("intent.key.from.main", true);
            intent.putExtra("intent.key.cta.dialog.showed", true);
            startActivity(intent);
        } else {
            Log.e(TAG, "sendMusicFile() did not parse any Uri successfully !");
        }
        // The picker closes whether or not anything was sent.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        /* Set the layout */
        setContentView(R.layout.individual_picker_listview);
        listView = (ListView) findViewById(R.id.listview);
        listView.setEmptyView(findViewById(android.R.id.empty));
        I().a(0, null, new
                AudioLoaderCallbacks(this));

        taskQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
        // allowCoreThreadTimeOut lets even the 60 core threads end after keepAliveSeconds of
        // idleness, so an unused pool drops to zero threads.
        taskExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                keepAliveSeconds, TimeUnit.SECONDS, taskQueue);
        ((ThreadPoolExecutor) taskExecutor).allowCoreThreadTimeOut(true);

        TextView colorfulView = (TextView)findViewById(R.id.textViewColorful);
        colorfulView.setHeight(getStatusBarHeight() + getActionBarHeight());
        colorfulView.setBackgroundColor(Color.TRANSPARENT);

        eventParams = new HashMap<String, String>();
        eventParams.put("Type", "audio");
        GlobalVariable application = (GlobalVariable) getApplicationContext();
        application.logEvent("View picker", eventParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With nothing checked no menu is inflated, so the lookups below return null and no
        // listener is attached.
        if (multiSelect) {
            getMenuInflater().inflate(R.menu.multipicker_menu, menu);
        }
        MenuItem item = menu.findItem(R.id.action_selectall);
        if (item != null) {
            // Each of the three items gets a separate MenuClickListener instance, all bound to
            // this activity.
            item.setOnMenuItemClickListener(new
                    MenuClickListener(this));
        }

        item = menu.findItem(R.id.action_cancel);
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuClickListener(this));
        }

        item = menu.findItem(R.id.action_complete);
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuClickListener(this));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        audioAdapter = null;
        listView = null;

        super.onDestroy();
       }
}
