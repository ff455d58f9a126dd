/*
 * Launches a gallery video picker, forwards the picked items to the app's send screen, then closes
 * itself. onCreate reads the installed ePhoto version to choose between the multi-select and the
 * plain picker. It falls back to the gallery package and starts the chosen intent with request
 * code 104. onActivityResult collects either a string list or a single data Uri, turns them into
 * Uris and starts SendActivity. onSaveInstanceState marks that a picker is already open, so a
 * recreated activity does not launch a second one.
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

public class VideoPickerEntry extends Activity {

    private static final String TAG = "VideoPickerEntry";

    /**
     * Set by detectEphotoVersion; it keeps the constructor's false when ePhoto is absent, so
     * onCreate can unbox it safely.
     */
    private Boolean useMultiSelectPicker;
    public VideoPickerEntry() {
        useMultiSelectPicker = useMultiSelectPicker.FALSE;
    }

    // Gallery APP detecting
    private boolean isPackageInstalled(String packageName) {
        PackageInfo info;
        boolean is_pkg_installed;
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, so such a
            // package is reported as not installed through the catch below.
            info = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (info != null) {
                Log.i(TAG, packageName + " is existed !!!");
                is_pkg_installed = true;
            } else {
                Log.w(TAG, packageName + " is not existed !!!");
                is_pkg_installed = false;
            }
        } catch (Exception e) {
            is_pkg_installed = false;
        }
        return is_pkg_installed;
    }

    // Only ePhoto versions above 6000000 provide the multi-select picker
    private void detectEphotoVersion() {
        int code = 0;
        PackageInfo eP2_info = null;
        String ePhotoPkgName = "com.teltario.ephoto";
        try {
            eP2_info = this.getPackageManager().getPackageInfo(ePhotoPkgName, 0);
            code = eP2_info.versionCode;
            // Example: 5500000 gives false and 6000001 gives true; exactly 6000000, and anything
            // up to 5000000, also fall to false.
            if(code>5000000 && code <6000000){
                useMultiSelectPicker = false;
            }else if(code > 6000000){
                useMultiSelectPicker = true;
            }else{
                useMultiSelectPicker = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick skips forwarding but still reaches finish below.
            if (Activity.RESULT_OK == resultCode) {
                switch (requestCode) {
                    // Matches the request code onCreate passes to startActivityForResult.
                    case 104: {
                        ArrayList<String> pickedVideoList = new ArrayList<String>();
                        // The multi-select picker returns strings under this key. The plain picker
                        // returns none, so its single data Uri is used instead. If that is absent
                        // too, an empty list is sent.
                        pickedVideoList = data.getStringArrayListExtra("multi-select-picker");
                        if (pickedVideoList == null) {
                            pickedVideoList = new ArrayList<String>();
                            if (data.getData() != null) {
                                pickedVideoList.add(data.getData().toString());
                            }
                        }

                        Intent it = new Intent("sharerim.action.send.gallery");
                        // An explicit component, so the custom action alone does not decide which
                        // activity receives the items.
                        it.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
                        // SendActivity reads the picked items as Uris
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (String path : pickedVideoList) {
                            uris.add(Uri.parse(path));
                        }
                        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        it.putExtra("intent.key.from.main", true);
                        startActivity(it);
                        break;
                    }
                }
            }
        // Finishing after every result means this activity only lives while the picker is open.
        if(this!=null)finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is written only by onSaveInstanceState, so it is present only when the activity
        // is recreated after a picker was launched.
        if (savedInstanceState != null
                && savedInstanceState
                .getBoolean("picker.choosing.mode")) {
            Log.d(
                    TAG,
                    "recreate because of orientation changed, do not launch picker again");
        } else {
            boolean isAnyPackageInstalled = false;
            Intent intent;
            // Using our own intent to launch EPhoto
            detectEphotoVersion();
            // This GET_CONTENT intent is kept only for the older ePhoto picker; the other
            // installed branches replace it.
            intent = new Intent("android.intent.action.GET_CONTENT");
            if(isPackageInstalled("com.teltario.ephoto")){
                if(useMultiSelectPicker){
                    intent = new Intent("ASUS_MULTI_SELECT_PICKER");
                    intent.setClassName("com.teltario.ephoto","com.teltario.ephoto.app.EPhotoActivity");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                }else{
                    intent.setClassName("com.teltario.ephoto", "com.teltario.ephoto.app.EPhoto");
                }
                isAnyPackageInstalled = true;
            }else if(isPackageInstalled("com.teltario.gallery")){
                intent = new Intent("ASUS_MULTI_SELECT_PICKER");
                intent.setClassName("com.teltario.gallery","com.teltario.gallery.app.EPhotoActivity");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                isAnyPackageInstalled = true;
            }else{
                isAnyPackageInstalled = false;
            }

            if ( isAnyPackageInstalled ) {
                // The type and category apply to whichever intent was chosen above.
                intent.setType("video/*");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("intent.key.cta.dialog.showed",true);
                try{
                    startActivityForResult(intent, 104);
                }catch(ActivityNotFoundException e){
                    Log.e(TAG,"Choose picker failed !!!");
                    finish();
                }
            }
            else {
                Log.e(TAG, "Can not detect Gallery APP !!");
                if(this!=null)finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is always written, so any recreation skips relaunching the picker in onCreate and
        // waits for the result of the one already open.
        outState.putBoolean("picker.choosing.mode", true);
        super.onSaveInstanceState(outState);
    }
}
