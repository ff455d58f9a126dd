/*
 * Shows each AudioInfo as a row with its icon and title, reusing row views through a ViewHolder
 * kept in the view's tag.
 */
package com.teltario.sharerim.Pickers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.DataStructure.AudioInfo;
import com.teltario.sharerim.R;

import java.util.List;

public class BrowseAudioInfoAdapter extends BaseAdapter {

    /**
     * The caller's list, not a copy; getCount and getItem read it live.
     */
    private List<AudioInfo> mlistAudioInfo = null;
    LayoutInflater infater = null;

    public BrowseAudioInfoAdapter(Context context, List<AudioInfo> apps) {
        infater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mlistAudioInfo = apps;
    }

    @Override
    public int getCount() {
        System.out.println("size" + mlistAudioInfo.size());
        return mlistAudioInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mlistAudioInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup arg2) {
        System.out.println("getView at " + position);
        View view;
        ViewHolder holder;
        // A recycled view is reused only if it carries a tag; otherwise a fresh row is inflated
        // and its holder attached.
        if (null == convertview || null == convertview.getTag()) {
            view = infater.inflate(R.layout.listitem_audio_picker, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertview;
            holder = (ViewHolder) convertview.getTag();
        }
        AudioInfo audioInfo = (AudioInfo) getItem(position);
        holder.icon.setImageDrawable(audioInfo.getAppIcon());
        holder.path.setText(audioInfo.getTitle());

        return view;
    }

    /**
     * Caches the two child views so findViewById runs once per inflated row, not on every getView.
     */
    class ViewHolder {
        ImageView icon;
        TextView path;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon_audio);
            path = (TextView) view.findViewById(R.id.textview_path);
        }
    }
}
