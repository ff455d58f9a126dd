/*
 * Shows installed apps that are not flagged as system apps, sorted by display name, in a list that
 * supports modal multiple selection. onCreate fills the apps list, hands that same list to
 * ApkListAdapter, and wires item clicks and the multi-choice listener. It then sizes two header
 * views from the status bar and action bar heights. Finally it fixes the orientation according to
 * the device type.
 */
package com.teltario.sharerim.Pickers;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.e;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.AppItem;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApkMultiPickerActivity extends e {

    List apps = null;

    ListView listView;

    /**
     * Created with the instance as its argument during construction, before onCreate runs.
     * onCreate attaches it to the list.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new ApkMultiChoiceListener(ApkMultiPickerActivity.this);

    /**
     * Resolves the theme's actionBarSize attribute to pixels using the current display metrics.
     * Returns 0 if the theme does not resolve it.
     */
    final int getActionBarHeight() {
        int actionBarHeight = 0;

        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Returns the status bar dimension only when the platform declares the windowTranslucentStatus
     * attribute and the status_bar_height dimension exists. Otherwise it returns 0.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("windowTranslucentStatus", "attr", "android");
        boolean hasTranslucentStatusBar = resourceId != 0;

        int height = 0;
        if (hasTranslucentStatusBar) {
            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Queries all installed applications, sorts them by label, and rebuilds apps from scratch, so
     * repeated calls do not add duplicates. Labels and icons are loaded on the calling thread for
     * every app. If apps is null nothing is loaded, which is why onCreate creates the list first.
     */
    public void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

        if (apps != null) {
            apps.clear();

            for (ApplicationInfo appInfo : packages) {

                // FLAG_SYSTEM has the value 1, so comparing with 1 is true exactly when the flag
                // is set.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) { // system apps
                    continue; // filter it
                }

                String apkName = appInfo.packageName;
                String apkLabelName = String.valueOf(appInfo.loadLabel(pm));
                Drawable apkIcon = appInfo.loadIcon(pm);

                AppItem appItem = new AppItem();
                appItem.setAppName(apkLabelName);
                appItem.setPackageName(apkName);
                appItem.setIcon(apkIcon);

                apps.add(appItem);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_picker);

        apps = new ArrayList<>();
        loadInstalledApps();

        listView = (ListView) findViewById(R.id.listview_apk_picker);
        ApkListAdapter adapter = new ApkListAdapter(this, apps);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Modal multiple choice starts an action mode on long press, driven by
        // multiChoiceListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new ApkItemClickListener(ApkMultiPickerActivity.this));
        listView.setMultiChoiceModeListener(multiChoiceListener);

        // action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The first header gets only the status bar height and the second only the action bar
        // height, both in the record_title_bg color.
        TextView viewColorful = (TextView) findViewById(R.id.textViewColorful);
        int statusBarHeight = getStatusBarHeight();
        getActionBarHeight();
        viewColorful.setHeight(statusBarHeight);
        viewColorful.setBackgroundColor(getResources().getColor(R.color.record_title_bg));

        TextView actionBarTextView = (TextView) findViewById(R.id.textViewColorfulActionBar);
        actionBarTextView.setHeight(getActionBarHeight());
        actionBarTextView.setBackgroundColor(getResources().getColor(R.color.record_title_bg));

        // UI rotation
        if (DeviceUtils.getDeviceType(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    protected void onDestroy() {
        listView = null;
        super.onDestroy();
    }

}
