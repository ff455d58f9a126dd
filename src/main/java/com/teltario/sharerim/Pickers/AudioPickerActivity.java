/*
 * Lists audio files from external storage and forwards the tapped one to the send screen. onCreate
 * fills mlistAudioInfo from MediaStore through queryAudioList, then gives that same list to a
 * BrowseAudioInfoAdapter, so row positions index it directly. onItemClick starts SendActivity with
 * the chosen file path and finishes the picker.
 */
package com.teltario.sharerim.Pickers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.AudioInfo;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioPickerActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Filled once in onCreate and shared by reference with the adapter; it is not refreshed
     * afterwards.
     */
    private List<AudioInfo> mlistAudioInfo = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);
        mlistAudioInfo = new ArrayList<AudioInfo>();

        // Must run before the adapter is built, since the adapter reads this list and nothing here
        // calls notifyDataSetChanged.
        queryAudioList();
        ListView lv = (ListView) findViewById(R.id.listview_audio_picker);
        BrowseAudioInfoAdapter browseAudioAdapter = new BrowseAudioInfoAdapter(this, mlistAudioInfo);
        lv.setAdapter(browseAudioAdapter);
        lv.setOnItemClickListener(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // With the action bar hidden, this view becomes a coloured strip as tall as the status
        // bar.
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        int statusH = getStatusBarHeight();
        textViewColorful.setHeight(statusH);
        textViewColorful.setBackgroundColor(getResources().getColor(R.color.soft_green));

        // When LayoutUtils reports mode 1002 the screen is locked to portrait; any other mode lets
        // the system choose.
        if (LayoutUtils.getScreenMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension; an identifier of 0 means it was not
        // found, and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // get the audio file list
    public void queryAudioList() {

        final String[] mMusicCols = new String[] {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME
        };
        // Rows come back sorted by display name in ascending order, and only the path and display
        // name columns are read.
        final String sortby = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
        Cursor c = getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mMusicCols, null, null, sortby);
        c.moveToFirst();
        int DataIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int DisplayNameIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        // Walks the cursor once per row, so an empty result adds nothing; each AudioInfo gets the
        // file path and display name.
        for (int i = 0; i < c.getCount(); i++) {
            AudioInfo ai = new AudioInfo(this);
            ai.setPath(c.getString(DataIdx));
            ai.setTitle(c.getString(DisplayNameIdx));
            mlistAudioInfo.add(ai);
            c.moveToNext();
        }
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent("sharerim.action.send.audio");
        // The action string plus the class name target SendActivity, and the path travels in the
        // "intent.key.file.path" extra; finish removes the picker from the back stack.
        i.setClassName("com.teltario.sharerim", "com.teltario.sharerim.Send.SendActivity");
        i.putExtra("intent.key.file.path", mlistAudioInfo.get(position).getPath());
        startActivity(i);
        finish();
    }
}
