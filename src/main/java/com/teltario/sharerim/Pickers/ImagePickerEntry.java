/*
 * Chooses a photo picker among installed packages, launches it for a result, and forwards the
 * picked items to SendActivity as Uris before finishing. The first photo package is preferred, and
 * its version decides between a multi-select action and a plain GET_CONTENT request. Without it, a
 * gallery package with the multi-select action is used, and with neither the entry finishes at
 * once. onSaveInstanceState marks the picker as open, so a recreated instance does not launch it
 * again.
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

public class ImagePickerEntry extends Activity {

    private Boolean useEPhotoMultiSelect = false ;

    /**
     * Any exception from the lookup, including a missing package, counts as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            if(info != null) {
                installed = true;
                Log.i("ImagePickerEntry", packageName+" is existed !!!");
            } else {
                installed = false;
                Log.w("ImagePickerEntry", packageName+" is not existed !!!");
            }
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Version codes above 6000000 enable the multi-select picker. Exactly 6000000, anything up to
     * 5000000, and the range 5000001 to 5999999 keep it off: 6000001 gives true and 5500000 gives
     * false. A missing package leaves the flag at false.
     */
    private void checkEPhotoVersion() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo("com.teltario.ephoto", 0);
            int versionCode = pInfo.versionCode;

            if (versionCode > 5000000 && versionCode < 6000000){
                useEPhotoMultiSelect = false ;
            } else if (versionCode > 6000000){
                useEPhotoMultiSelect = true;
            } else {
                useEPhotoMultiSelect = false ;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            ArrayList<String> paths;
            Intent intent_gallery;

            switch (requestCode) {
                case 103:  // gallery
                    paths = new ArrayList<String>();
                    // Multi-select results carry a string list under "multi-select-picker". When
                    // that extra is absent the single data Uri is used instead, and with neither
                    // an empty list is still sent.
                    paths = data.getStringArrayListExtra("multi-select-picker");
                    if (paths == null) {
                        paths = new ArrayList<String>();
                        if (data.getData() != null) {
                            paths.add(data.getData().toString());
                        }
                    }

                        intent_gallery = new Intent("sharerim.action.send.gallery");
                        intent_gallery.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
                        // SendActivity reads the picked items as Uris
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (String path : paths) {
                            uris.add(Uri.parse(path));
                        }
                        intent_gallery.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        intent_gallery.putExtra("intent.key.from.main", true);
                        startActivity(intent_gallery);
                    break;
            }
        }
        if(this != null)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("picker.choosing.mode")) {
            Log.d("ImagePickerEntry", "recreate because of orientation changed, do not launch picker again");

        }else{
            // The version is read before the install check, so useEPhotoMultiSelect is ready for
            // the branch below.
            checkEPhotoVersion();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            if(isPackageInstalled("com.teltario.ephoto")){
                if(useEPhotoMultiSelect) {
                    // A new intent replaces the GET_CONTENT one here and in the gallery branch,
                    // and both restrict results to local items.
                    intent =  new Intent("ASUS_MULTI_SELECT_PICKER");
                    intent.setClassName("com.teltario.ephoto", "com.teltario.ephoto.app.EPhotoActivity");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                }else{
                    // Older versions keep GET_CONTENT and are only pointed at a different activity
                    // of the same package.
                    intent.setClassName("com.teltario.ephoto", "com.teltario.ephoto.app.EPhoto");
                }
            }else if(isPackageInstalled("com.teltario.gallery")) {
                intent =  new Intent("ASUS_MULTI_SELECT_PICKER");
                intent.setClassName("com.teltario.gallery", "com.teltario.gallery.app.EPhotoActivity");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }else{
                Log.e("ImagePickerEntry", "Can not detect Gallery APP !!");
                if(this != null)
                    finish();
                return;
            }

            // Type, categories and the dialog extra are added after the branch, so every chosen
            // intent gets them.
            intent.setType("image/*");  // Specify that you want the picker activity to display pictures that the user can select.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("intent.key.cta.dialog.showed", true);
            try {
                startActivityForResult(intent, 103);
            } catch (ActivityNotFoundException e) {
                Log.e("ImagePickerEntry", "Choose picker failed !!!");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("picker.choosing.mode", true);
        super.onSaveInstanceState(outState);
    }
}
