/*
 * Opens the file manager for picking files, passes the result to SendActivity as a list of Uris,
 * and then finishes. checkFileManagerVersion sets supportsMultiSelect. That flag picks both the
 * launch intent in onCreate and how onActivityResult reads the result, so the check must run
 * before either.
 */
package com.teltario.sharerim.Pickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class FilePickerEntry extends Activity {

    /**
     * Stays true when the file manager package is not found, since the lookup then changes
     * nothing.
     */
    private boolean supportsMultiSelect = true;

    private void checkFileManagerVersion() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo("com.teltario.filemanager", 0);
            int versionCode = pInfo.versionCode;

            // Versions above 1406300 get multiple selection. Version 1406300 itself and anything
            // below fall back to single selection.
            if (versionCode > 1406300) {
                supportsMultiSelect = true;
            } else {
                supportsMultiSelect = false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            ArrayList<Uri> uris;
            switch (requestCode) {
                case 101:
                    uris = new ArrayList<Uri>();

                    // Multi-select results carry a Uri list in EXTRA_STREAM, which replaces the
                    // empty list. Single results give one data Uri.
                    if (supportsMultiSelect) {
                        uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    } else {
                        uris.add(data.getData());
                    }

                    Log.i("FilePickerEntry", "After picking, the uri list = " + uris);

                    Intent intentFile;

                    intentFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intentFile.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
                    intentFile.putExtra(Intent.EXTRA_STREAM, uris);
                    intentFile.putExtra("intent.key.from.main", true);
                    startActivity(intentFile);
              break;
            }
        }

        if(this != null)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs before the early return because the flag is not saved, and a recreated
        // instance still needs it when the result arrives.
        checkFileManagerVersion();

        if (savedInstanceState != null) {
            return;
        }

        Intent intent = new Intent();
        // This action sets no class or type, so the system resolves the handler from the action
        // alone.
        if (supportsMultiSelect) {
            // newer FileManager has its own multiple selection action
            intent.setAction("com.teltario.filemanager.action.MULTIPLE_SELECTION");
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.setClassName("com.teltario.filemanager", "com.teltario.filemanager.activity.FileManagerActivity");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra("intent.key.cta.dialog.showed", true);
        }

        try {
            startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            Log.e("FilePickerEntry", "Choose picker failed !!!");
            finish();
        }
    }

}
