/*
 * Hosts the settings list and handles the save folder the user chooses. onPathSelected either
 * saves a folder directly or, for a folder that needs a document tree grant, remembers the path
 * and starts the SD tutorial or the tree picker. onActivityResult then chains the tutorial's OK
 * result to the picker and stores the picker's grant. An openCustomDialog extra opens the custom
 * storage dialog once, after the fragments have resumed.
 */
package com.teltario.sharerim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.Utils.CustomStorageDialogFragment;
import com.teltario.sharerim.Utils.FolderPickListener;
import com.teltario.sharerim.Utils.LayoutUtils;
import com.teltario.sharerim.Utils.SafStorageHelper;
import com.teltario.sharerim.Utils.SafTutorialActivity;
import com.teltario.sharerim.Utils.ShareUtils2;

/**
 * Settings list: storage location and the analytics opt-in. A folder on removable storage is
 * saved through a document tree grant, asked for after the SD tutorial.
 */
public class ShareRimSettingsActivity extends AppCompatActivity implements FolderPickListener {
    /**
     * These are request codes that onActivityResult tells apart. An OK result from the tutorial
     * leads on to the tree request.
     */
    static final int REQUEST_SAF_TUTORIAL = 1;
    static final int REQUEST_OPEN_TREE = 2;

    boolean inspireHidden;
    SettingsAdapter settingsAdapter;
    /**
     * This is the path waiting for a tree grant. onPathSelected sets it, and it is cleared after
     * every picker result.
     */
    private String pendingPath;
    /**
     * Read only on a fresh start, so a recreated screen does not open the dialog again. It is
     * cleared once the dialog is shown.
     */
    private boolean openCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);

        inspireHidden = ShareUtils2.isAnalyticsEnabled(this);
        settingsAdapter = new SettingsAdapter(this);
        ListView list = (ListView) findViewById(R.id.settings_list);
        list.setAdapter(settingsAdapter);
        list.setOnItemClickListener(new SettingsItemClickListener(this));
        list.setOnItemLongClickListener(new SettingsItemLongClickListener(this));

        // The top strip covers both the status bar and the action bar. For example, a 63 px status
        // bar and a 147 px action bar give a 210 px strip; a missing value counts as 0.
        int statusBarHeight = 0;
        if (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful.setHeight(statusBarHeight + actionBarHeight);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.record_title_bg));

        // Analytics and the dialog extra are handled only on a fresh start. onPause turns
        // analytics off only when the screen is finishing.
        if (savedInstanceState == null) {
            ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(true, this);
            openCustomDialog = getIntent().getBooleanExtra("openCustomDialog", false);
        }

        if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeAsUpIndicator(R.drawable.asus_ic_ab_back_light);
            actionBar.setTitle(getString(R.string.menu_settings));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The dialog is shown here, once the fragments have resumed, rather than in onCreate. The
        // flag is cleared first so the dialog opens once.
        if (openCustomDialog) {
            openCustomDialog = false;
            CustomStorageDialogFragment.newInstance(true).show(getSupportFragmentManager(), "customStorage");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            ((GlobalVariable) getApplicationContext()).setAnalyticsEnabled(false, this);
        }
    }

    @Override
    public void onPathSelected(String path) {
        SafStorageHelper helper = SafStorageHelper.getInstance(this);
        // A path that needs a document tree grant goes through the tutorial or the picker. Any
        // other path is saved directly, and a failed save shows the no-write dialog.
        if (helper.needsSafWrite(path)) {
            // When needsSafDialog is false, nothing is asked for and nothing is saved here.
            if (helper.needsSafDialog(path)) {
                pendingPath = path;
                // The tutorial comes first when SafStorageHelper asks for it. Its OK result then
                // opens the picker from onActivityResult.
                if (SafStorageHelper.shouldAskSdPermission(this)) {
                    startActivityForResult(new Intent(this, SafTutorialActivity.class), REQUEST_SAF_TUTORIAL);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_OPEN_TREE);
                }
            }
        } else if (!helper.saveDirectoryLocation(path)) {
            showNoWritePermissionDialog();
        }
        // The list rows are rebound after every choice, whichever branch ran.
        settingsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A tutorial that does not return OK opens nothing. pendingPath then stays set until the
        // next choice or picker result.
        if (requestCode == REQUEST_SAF_TUTORIAL && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_OPEN_TREE);
        } else if (requestCode == REQUEST_OPEN_TREE) {
            // The grant is taken only when the picker returned a tree and a path is waiting.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && pendingPath != null) {
                Uri treeUri = data.getData();
                // Taking the persistable read and write permission keeps access to the tree after
                // the app restarts.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A path that still needs the dialog after the grant is reported with the no-write
                // dialog.
                if (SafStorageHelper.getInstance(this).needsSafDialog(pendingPath)) {
                    showNoWritePermissionDialog();
                }
            }
            // Cleared for every picker result, so a cancelled picker drops the waiting path.
            pendingPath = null;
            settingsAdapter.notifyDataSetChanged();
        }
    }

    private void showNoWritePermissionDialog() {
        new AlertDialog.Builder(this, R.style.ShareLinkAlertDialogTheme)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(R.string.no_write_permission)
                .setPositiveButton(android.R.string.ok, new StorageDialogClickListener(this))
                .show();
    }
}
