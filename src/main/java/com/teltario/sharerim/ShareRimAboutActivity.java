/*
 * Shows the About screen: a list backed by AboutAdapter with click and long-click listeners, a
 * colored strip sized to cover the status bar and action bar, and an action bar whose home button
 * goes back. It also turns on analytics observing on first creation and logs a view event. As
 * ChangelogListener, it records the change log as seen on accept or reject and opens links when
 * asked.
 */
package com.teltario.sharerim;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.Utils.ChangeLog;
import com.teltario.sharerim.Utils.ChangelogListener;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.ShareUtils;

import java.util.List;

public class ShareRimAboutActivity extends android.support.v7.app.AppCompatActivity implements ChangelogListener {

    private ListView mList;
    public static final boolean isUserBuild = Build.TYPE.equals("user");
    private AboutAdapter mAdapter;
    private GlobalVariable mGlobalVariable;
    /**
     * Reads the theme's actionBarSize attribute and converts it to pixels; returns 0 when the
     * theme does not resolve it.
     */
    private int getActionBarHeight(){
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		boolean ret = this.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
		if (ret) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

    /**
     * Non-zero only on the default display (or when the display is unknown) on platforms that
     * define windowTranslucentStatus. It then reads the system status_bar_height dimension and
     * stays 0 if that resource is missing.
     */
    private int getStatusBarHeight(){
    	int statusBarHeight = 0;
    	int resourceId = 0;
    	boolean hasTransparentBar = false;
    	final Display display = getWindowManager().getDefaultDisplay();
    	if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            if (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0){
				hasTransparentBar = true;
            }
        }
    	if (hasTransparentBar){
    		resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    		if(resourceId>0) statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    	}
    	return statusBarHeight;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_about);

        mGlobalVariable = (GlobalVariable) getApplicationContext();

        mList = (ListView) findViewById(R.id.about_list);
        mAdapter = new AboutAdapter(getApplicationContext());
        mList.setAdapter(mAdapter);
        mList.setOnItemLongClickListener(new AboutLongClickListener(this));
        mList.setOnItemClickListener(new AboutItemClickListener(this));

        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
		// The strip height is the sum of both bar heights, so the color fills the area behind
		// them.
		textViewColorful.setHeight(getStatusBarHeight() + getActionBarHeight());
		textViewColorful.setBackgroundColor(getResources().getColor(R.color.record_title_bg));
		Log.d("AboutActivity", "init() statusH= " + getStatusBarHeight() + ", actionH= "+getActionBarHeight());

        // Skipped when the activity is recreated from saved state, so observing is enabled only on
        // a fresh start.
        if (savedInstanceState == null) {
            ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(true, this);
        }

        // Screen mode 1002 from LayoutUtils locks the screen to portrait; any other mode lets the
        // system choose.
        if (LayoutUtils.getScreenMode(this.getApplicationContext()) == 1002){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
            actionBar.setTitle(getString(R.string.about));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((GlobalVariable) getApplicationContext()).logFlurryEvent(String.format("AboutActivity - %s","View About Activity"));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean showMenu = false;
		switch (item.getItemId()){
		case android.R.id.home:
			// Home first pops a fragment back-stack entry if one exists and finishes only when
			// none remain. The method returns true only for home, so other items are reported as
			// unhandled.
			if (getFragmentManager().getBackStackEntryCount() > 0){
				getFragmentManager().popBackStack();
			} else {
				Log.d("AboutActivity","onOptionsItemSelected()");
				finish();
			}
			showMenu = true;
			break;
		}
		return showMenu;
	}

    @Override
    public final void onAccept() {
        // Accept and reject both record the change log as seen.
        ChangeLog cl = new ChangeLog(this);
        cl.markAsSeen();
    }

    @Override
    public final void onReject() {
        ChangeLog cl = new ChangeLog(this);
        cl.markAsSeen();
    }

    @Override
    public final void onLinkClicked() {
        ShareUtils.openLink(this, GlobalVariable.emptyString());
    }

    @Override
    public final void onClose() {
        // Started only if queryIntentActivities finds a handler for the fixed URI, which avoids
        // ActivityNotFoundException; NEW_TASK starts it in a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = Uri.parse("http://app.example");
        intent.setData(uri);
        PackageManager packageManager = getPackageManager();
        List<android.content.pm.ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() == 0) {
            Log.d("AboutActivity", "No activity can handle this intent:" + intent.toString());
        } else {
            startActivity(intent);
        }
    }
}
