/*
 * Lets the user check installed app packages in a list and hands the checked package names to the
 * send screen. onCreate attaches an initially empty adapter to the list, shows the loading state
 * and starts a background thread that is given this activity and mHandler. Tapping a row flips its
 * checked state. updateMultiSelect copies the adapter's "any checked" state into multiSelect and
 * rebuilds the menu, and the select-all, cancel and complete actions exist only while that flag is
 * true. Complete collects the checked package names, launches the send activity and closes the
 * picker.
 */
package com.teltario.sharerim.IndividualCustomPicker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ApkPickerActivity extends BasePickerActivity
                        implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    private final String TAG = "ApkPickerFragment";
    ApkPickerAdapter    apkAdapter;
    boolean             multiSelect = false;
    private Handler     mHandler = new ApkPickerHandler(this);

    private void sendApkPackages(ArrayList<String> packageNames) {
        /* Send */
        if (packageNames != null && packageNames.size() != 0) {
            Intent intent = new Intent("sharerim.action.send.apk");
            intent.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
            // The whole list travels as one string ArrayList extra, and the two boolean extras are
            // set to true on every send.
            intent.putExtra("intent.key.package.name", packageNames);
            intent.putExtra("intent.key.from.main", true);
            intent.putExtra("intent.key.cta.dialog.showed", true);
            startActivity(intent);
        }
    }

    public void updateMultiSelect() {
        // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, so the
        // multi-select actions appear or vanish as soon as this flag changes.
        multiSelect = apkAdapter.hasCheckedItems();
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        /* Set the layout */
        setContentView(R.layout.individual_picker_listview);

        ListView listView = (ListView) findViewById(R.id.listview);
        /* Initial adapter with the source list of app package information. */
        apkAdapter = new ApkPickerAdapter(getApplicationContext(),
                new ArrayList<String>(),
                new ApkItemListener(this));
        listView.setAdapter(apkAdapter);
        listView.setOnItemClickListener(this);
        // The adapter starts with no rows, so the empty view shows until items are added to it.
        listView.setEmptyView(findViewById(android.R.id.empty));

        showLoading(true);
        // Package loading runs on a new thread instead of the UI thread, so onCreate returns
        // without waiting for it.
        new Thread(new ApkLoadRunnable(this, mHandler)).start();

        TextView colorfulView = (TextView)findViewById(R.id.textViewColorful);
        // The spacer view takes the combined height of the status bar and action bar and stays
        // transparent.
        colorfulView.setHeight(getStatusBarHeight() + getActionBarHeight());
        colorfulView.setBackgroundColor(Color.TRANSPARENT);

        eventParams = new HashMap<String, String>();
        eventParams.put("Type", "apk");
        GlobalVariable application = (GlobalVariable) getApplicationContext();
        application.logEvent("View picker", eventParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When nothing is checked no menu is inflated, so each findItem below returns null and no
        // listener is attached.
        if (multiSelect) {
            getMenuInflater().inflate(R.menu.multipicker_menu, menu);
        }

        MenuItem item = menu.findItem(R.id.action_selectall);
        if (item != null) {
            item.setOnMenuItemClickListener(this);
        }

        item = menu.findItem(R.id.action_cancel);
        if (item != null) {
            item.setOnMenuItemClickListener(this);
        }

        item = menu.findItem(R.id.action_complete);
        if (item != null) {
            item.setOnMenuItemClickListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        apkAdapter = null;

        super.onDestroy();
       }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap flips the row's checked state, so tapping the same row twice leaves it unchanged.
        boolean checked = apkAdapter.isChecked( position);
        apkAdapter.setChecked( position, !checked);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean ok = false;
        switch (item.getItemId()) {
            case R.id.action_selectall:
                // Every row is marked, including rows that are not on screen, because the loop
                // runs over the adapter's count and not over the visible views.
                for (int i = 0; i < apkAdapter.getCount(); i++) {
                    apkAdapter.setChecked( i, true);
                }
                ok =true;
                break;
            case R.id.action_cancel:
                for (int i = 0; i < apkAdapter.getCount(); i++) {
                    apkAdapter.setChecked( i, false);
                }
                ok =true;
                break;
            case R.id.action_complete:
                // The picker finishes even when nothing is checked, because sendApkPackages then
                // skips the launch.
                ArrayList<String> list = apkAdapter.getCheckedPackages();
                sendApkPackages(list);
                finish();
                ok = true;
                break;
        }
        // Any other item id returns false, so the framework handles it as usual.
        return ok;
    }
}
