/*
 * Starts an external music picker for a result and forwards whatever the user chose to
 * SendActivity, then finishes itself. onSaveInstanceState marks that the picker is already open,
 * so onCreate on a recreated instance skips launching it a second time. onActivityResult always
 * ends in finish, whether the pick succeeded, was cancelled or came with another request code.
 */
package com.teltario.sharerim.Pickers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class AudioPickerEntry extends Activity {

    /**
     * getClipData needs API level 16, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            Uri uri;
            ClipData clip;
            switch (requestCode) {
                case 102:  // music
                    uri = data.getData();
                    clip = data.getClipData();
                    Log.i("AudioPickerEntry", "After picking, the uri choosed = " + uri);

                    Intent intent_music = new Intent("sharerim.action.send.music");
                    intent_music.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
                    // Multiple picks arrive as ClipData and are passed on as they are. A single
                    // pick comes only as the data Uri and is wrapped in a one-element list.
                    if (clip != null) {

                        intent_music.putExtra(Intent.EXTRA_STREAM, clip);
                    } else {
                        // SendActivity reads a list of Uris when the intent comes from main
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        uris.add(uri);
                        intent_music.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    intent_music.putExtra("intent.key.from.main", true);
                    startActivity(intent_music);
                  break;
            }

        }
        if(this != null)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onSaveInstanceState sets this flag, so it is true only on a recreated instance whose
        // picker is still showing.
        if (savedInstanceState != null && savedInstanceState.getBoolean("picker.choosing.mode")) {
            Log.d("AudioPickerEntry", "recreate because of orientation changed, do not launch picker again");

        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("audio/*");
            intent.setClassName("com.teltario.music", "com.teltario.music.MusicPicker");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra("intent.key.cta.dialog.showed", true);
            try {
                startActivityForResult(intent, 102);
            } catch (ActivityNotFoundException e) {
                Log.e("AudioPickerEntry", "Choose picker failed !!!");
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
