/*
 * Lists past shares from a HistoryDatabase through a loader and a cursor adapter, and swaps
 * between the list and an empty-state message as results arrive. A loader with id 0 is created in
 * onCreate and restarted after a clear from the options menu, while a clear from the popup menu
 * runs ClearHistoryTask on a private thread pool. The database is opened in onCreate or onStart
 * and closed in onStop. Analytics are enabled on first creation and disabled in onPause once the
 * activity is finishing. The options menu also opens the save folder, from either a tree URI or a
 * plain path.
 */
package com.teltario.sharerim;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.storage.DocumentFileWrapper;
import com.teltario.sharerim.history.HistoryCursorAdapter;
import com.teltario.sharerim.history.HistoryDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShareRimHistoryActivity extends android.support.v7.app.AppCompatActivity
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        StatusCallback {
    /**
     * Null between onStop and the next onStart.
     */
    HistoryDatabase historyStore;
    Context mContext;
    HashMap<String, String> params;
    HistoryCursorAdapter historyAdapter = null;

    private ListView historyList;
    private TextView emptyView;

    /**
     * With a queue of capacity 80, tasks start threads up to 60, then wait in the queue until 80
     * are waiting, then start threads up to 80; any further task is rejected by the executor.
     */
    private int corePoolSize = 60;
    private int maxPoolSize = 80;
    private int keepAliveSeconds = 10;
    private BlockingQueue<Runnable> taskQueue;
    private Executor executor;

    @Override
    public final void onStateChanged(boolean isAllowed) {
        // Any status change closes this screen, whatever isAllowed is.
        finish();
    }

    @Override
    public final void onFinished() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.layout_history);

        historyStore = new HistoryDatabase(this);
        // Starts with no cursor; onLoadFinished supplies one once the loader delivers.
        historyAdapter = new HistoryCursorAdapter(mContext, null, true);

        historyList = (ListView) findViewById(R.id.history_list);
        emptyView = (TextView) findViewById(R.id.no_history);

        int statusBarHeight = 0;
        // add the status bar height when a translucent status bar is available
        boolean translucentStatusBar = false;
        int id = getResources().getIdentifier(
                "windowTranslucentStatus", "attr", "android");
        if (id != 0) {
            translucentStatusBar = true;
        } else {
            translucentStatusBar = false;
        }

        if (translucentStatusBar) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        TextView textViewFake = (TextView) findViewById(R.id.textViewColorful);
        int fake_height = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            fake_height = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
                    .getDisplayMetrics());
        }
        // Spacer for the transparent action bar: status bar height (when the platform defines the
        // translucent attribute) plus the action bar size.
        textViewFake.setHeight(statusBarHeight + fake_height);
        textViewFake.setBackgroundColor(0);

        historyList.setOnItemLongClickListener(new HistoryItemLongClickListener(this));
        historyList.setOnItemClickListener(new HistoryItemClickListener(this));
        historyList.setAdapter(historyAdapter);

        // Only on a fresh start, so a recreation after rotation does not enable analytics again;
        // onPause disables them when finishing.
        if (savedInstanceState == null) {
            ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(true, this);
        }
        
        // Id 0 matches the restartLoader call after clearing; onCreateLoader builds the loader
        // from historyStore.
        getLoaderManager().initLoader(0, null, this);

        // Lock to portrait for screen mode 1002
        if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
            actionBar.setTitle(getString(R.string.menu_history));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        taskQueue = new LinkedBlockingQueue<Runnable>(maxPoolSize);
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                keepAliveSeconds, TimeUnit.SECONDS, taskQueue);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);

        ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("ShareRimHistoryActivity - %s", "View History"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle cursor) {
        // The loader is given the HistoryDatabase that exists at the moment it is created.
        return new HistoryCursorLoader(this, historyStore);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.histroy_menu, menu);
        MenuItem item = menu.findItem(R.id.history_menu);
        View v = item.getActionView();
        // The menu item's action view becomes an overflow button whose taps open the popup menu
        // through onClick.
        if (v != null && v instanceof ImageButton) {
            ((ImageButton) v).setImageResource(R.drawable.ic_action_overflow);
            // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT < 16) {
                v.setBackgroundDrawable(null);
            } else {
                v.setBackground(null);
            }
            ((ImageButton) v).setOnClickListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader cursor, Object data) {
        Cursor tempCursor = (Cursor) data;
        if (tempCursor == null || tempCursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's space in the layout while the empty message shows.
            historyList.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            historyList.setVisibility(View.VISIBLE);
        }
        // CursorAdapter.changeCursor also closes the previous cursor.
        historyAdapter.changeCursor(tempCursor);
    }

    @Override
    public void onLoaderReset(Loader cursor) {
        // Drops the adapter's cursor so no data from a reset loader stays on screen.
        historyAdapter.changeCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                params = new HashMap<String, String>();
                params.put("id", "home");
                ((GlobalVariable) getApplicationContext()).logFlurryEventWithParams(String.format("ShareRimHistoryActivity - %s", "Click btn"), params);
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                result = true;
                break;
            case R.id.item_clearhistory:
                params = new HashMap<String, String>();
                params.put("id", "clear_history");
                ((GlobalVariable) getApplicationContext()).logFlurryEventWithParams(String.format("ShareRimHistoryActivity - %s", "Click btn"), params);
                // Popup path: the clear runs on the thread pool instead of on the UI thread.
                new ClearHistoryTask(this).executeOnExecutor(executor);
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                result = true;
                break;
            case R.id.item_clearhistory:
                // Options path: clears synchronously, then restarts loader 0 so the list reloads
                // and, if empty, shows the empty message.
                historyStore.clearAll();
                getLoaderManager().restartLoader(0, null, this);
                result = true;
                break;

            case R.id.action_folder:
                SharedPreferences prefs = getSharedPreferences("ShareRIMPrefsFile",
                        Context.MODE_PRIVATE);
                // If the save location cannot be written, the item is still reported as handled
                // but nothing is opened.
                if (!((GlobalVariable) getApplicationContext())
                        .checkSaveLocationWritable(ShareRimHistoryActivity.this, prefs)) {
                    result = true;
                    break;
                }

                String saveLocation = prefs.getString("save.location", GlobalVariable.DEFAULT_SAVE_LOCATION);
                boolean preferSDCard = prefs.getBoolean("preferSDCard", false);

                // With SD card storage the stored location is parsed as a document tree URI;
                // otherwise it is passed on as a plain path.
                if (preferSDCard) {
                    DocumentFileWrapper directory = DocumentFileWrapper.fromTreeUri(mContext, Uri.parse(saveLocation));
                    ShareUtils2.openItem(ShareRimHistoryActivity.this, ConstantValue.ContentType.TYPE_FOLDER,
                            directory.getUri().toString(), "application/com.teltario.sharelink.folder", preferSDCard);
                } else {
                    ShareUtils2.openItem(ShareRimHistoryActivity.this, ConstantValue.ContentType.TYPE_FOLDER, saveLocation,
                            "application/com.teltario.sharelink.folder", preferSDCard);
                }

                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
            ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(false, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String permissions[], final int[] grantResults) {
        ((GlobalVariable) getApplicationContext()).handlePermissionResult(requestCode,
                permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so permissions withdrawn while in the background are requested
        // again.
        super.onResume();

        ((GlobalVariable) getApplicationContext()).requestPermissionsIfNeeded(this,
                new ArrayList<String>(Arrays.asList(ConstantValue.PERMISSIONS)));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reopens the database closed in onStop; on first start onCreate has already opened it.
        if (historyStore == null) {
            historyStore = new HistoryDatabase(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Set to null so that onStart knows to open a new instance.
        if (historyStore != null) {
            historyStore.close();
            historyStore = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Opens the history sub-menu next to the tapped view; its choices arrive in
        // onMenuItemClick.
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.history_menu_sub);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }
}
