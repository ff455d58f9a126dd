/*
 * Browses directories one level at a time and sends the checked files to the send screen.
 * pathStack records the folders entered, starting from "/", and its last entry is the current
 * folder. onCreateLoader hands that folder to a FileLoader, and onLoadFinished passes the loaded
 * list to onFilesLoaded, which rebuilds the adapter, the path label and the menu. The return
 * button and the back key both call goUpDirectory to pop one level, and back falls through to
 * default handling only at the root. A mount receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.teltario.sharerim.IndividualCustomPicker;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilePickerActivity extends BasePickerActivity
                        implements LoaderManager.LoaderCallbacks,
                                    View.OnClickListener {

    private final String    TAG = "FilePickerActivity";
    FileListAdapter         fileAdapter;
    /**
     * goUpDirectory stops when one entry is left, so it never removes the "/" pushed in onCreate.
     */
    ArrayList               pathStack;
    boolean                 multiSelect = false;
    private String          removablePath;
    private TextView        folderPathView;
    private ImageButton     returnButton;
    private ListView        listView;

    /**
     * Read once when the class is initialised, not on each lookup.
     */
    public static final String externalRootPath = Environment.getExternalStorageDirectory()
                                                .getAbsolutePath();

    /**
     * Maps a real path to a display label. The checks run in order and the first match wins: the
     * external root becomes /sdcard, the app's Removable folder becomes /Removable, and a path
     * containing MicroSD is cut to start there under /Removable/. For example, /mnt/MicroSD/a.mp3
     * becomes /Removable/MicroSD/a.mp3. replace swaps every occurrence of the prefix text, not
     * only the leading one. Any exception, such as a null path, returns the input unchanged.
     */
    private String convertPath(String path) {
        try {
            Log.d(TAG, "convertPath, path = " + path);

            if (path.startsWith(externalRootPath)) {
                path = path.replace(externalRootPath, "/sdcard");
            } else if (path.startsWith(removablePath)) {
                path = path.replace(removablePath, "/Removable");
            } else if (path.contains("MicroSD")) {
                path = "/Removable/" + path.substring(path.indexOf("MicroSD"));
            }
            Log.d(TAG, "convertPath, newPath = " + path);
        } catch(Exception e) {}

        return path;
    }
    /**
     * @param files
     *            send files to sendActivity.
     */
    private void sendFiles(ArrayList files) {
        /* Send */
        if (files != null) {
            // Only null is filtered out, so an empty list still launches the send screen with
            // ACTION_SEND_MULTIPLE.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");

            intent.putExtra(Intent.EXTRA_STREAM, files);
            intent.putExtra("intent.key.from.main", true);
            intent.putExtra("intent.key.cta.dialog.showed", true);
            startActivity(intent);
        }
    }

    /**
     * show the current path and enable the return button below the root.
     */
    private void updatePathView() {
        String currentPath = (String) pathStack.get(pathStack.size() - 1);
        folderPathView.setText(convertPath(currentPath));
        // The button is disabled only at "/", which is the bottom of pathStack.
        returnButton.setEnabled(currentPath.equalsIgnoreCase("/") ? false : true);
    }
    private boolean goUpDirectory() {
        boolean ok = false;

        try {
            // At the root, returning false lets onKeyDown fall back to the default back handling.
            if (1 == pathStack.size()) {

                return false;
            }

            // After the pop the parent is the top of the stack, and onCreateLoader reads the
            // folder to load from there. The comment below says the view refreshes in
            // onFilesLoaded, not here.
            pathStack.remove(pathStack.size() - 1);
            ok = true;

            if (pathStack.size() != 0) {
                I().b(1, null, this);
            }
            /* update triggered at onFilesLoaded() */
        } catch(Exception e) {
            ok = false;
        }

        return ok;
    }

    /**
     * defined broadcast receiver when there are mount actions happened.
     */
    private BroadcastReceiver mountReceiver = new MountReceiver(this);
    /**
     * register mountReceiver if files on new devices happened something.
     */
    private void registerMountReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI, so the filter has to name that scheme for
        // them to match.
        f.addDataScheme("file");
        registerReceiver(mountReceiver, f);
    }
    /**
     * unregister mountReceiver.
     */
    private void unregisterMountReceiver() {
        unregisterReceiver(mountReceiver);
    }

    /**
     * Each load builds a fresh adapter and click listener, so checks made in the previous folder
     * are dropped. multiSelect is reset and the menu rebuilt, which removes the multi-select
     * actions.
     */
    public void onFilesLoaded(Loader loader, List files) {
        showLoading(false);
        /* Initial adapter with the source list of file information. */
        fileAdapter = new FileListAdapter(getApplicationContext(),
                new FileAdapterListener(this));
        fileAdapter.setFiles(files);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new FileItemClickListener(this));
        updatePathView();

        multiSelect = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.returnbtn:
                goUpDirectory();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        /* Set the layout */
        setContentView(R.layout.individual_picker_file_listview);

        listView = (ListView) findViewById(R.id.listview);
        listView.setEmptyView(findViewById(android.R.id.empty));
        returnButton = (ImageButton) findViewById(R.id.returnbtn);
        returnButton.setOnClickListener(this);
        folderPathView = (TextView) findViewById(R.id.folderpath);

        TextView colorfulView = (TextView)findViewById(R.id.textViewColorful);
        colorfulView.setHeight(getStatusBarHeight() + getActionBarHeight());
        colorfulView.setBackgroundColor(Color.TRANSPARENT);

        registerMountReceiver();
        // This is the folder under the app's data directory that convertPath shows as /Removable.
        removablePath = getApplicationInfo().dataDir + "/Removable";

        // "/" must be on the stack before the first load, because onCreateLoader reads the last
        // entry.
        pathStack = new ArrayList();
        pathStack.add("/");
        I().a(1, null, this);

        eventParams = new HashMap<String, String>();
        eventParams.put("Type", "file");
        GlobalVariable application = (GlobalVariable) getApplicationContext();
        application.logEvent("View picker", eventParams);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loading state shown here stays until onFilesLoaded hides it, and a null top entry
        // returns no loader.
        showLoading(true);
        String currentPath = (String) pathStack.get(pathStack.size() - 1);

        if (currentPath == null) {
            Log.e(TAG, "path is null, CreateLoader failed !!");
            return null;
        }

        return new FileLoader(getApplicationContext(), currentPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The multi-select actions appear only while multiSelect is true, and each one gets its
        // own FileMenuClickListener.
        if (multiSelect) {
            getMenuInflater().inflate(R.menu.multipicker_menu, menu);
        }
        MenuItem item = menu.findItem(R.id.action_selectall);
        if (item != null) {
            item.setOnMenuItemClickListener(new FileMenuClickListener(this));
        }

        item = menu.findItem(R.id.action_cancel);
        if (item != null) {
            item.setOnMenuItemClickListener(new FileMenuClickListener(this));
        }

        item = menu.findItem(R.id.action_complete);
        if (item != null) {
            item.setOnMenuItemClickListener(new FileMenuClickListener(this));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        fileAdapter = null;
        pathStack = null;

        // This pairs with the registration in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterMountReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK ) {
            // Back moves up one folder while below the root, and leaves the screen only when
            // goUpDirectory refuses.
            if(goUpDirectory()) {
                 return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onFilesLoaded(loader, (List) data);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // fileAdapter is null until the first load finishes and after onDestroy.
        if (fileAdapter != null) {
            fileAdapter.clear();
        }
    }
}
