/*
 * List adapter over a list of File objects that keeps its own list of selected file URIs. Each row
 * shows the file name, a rounded folder-or-file icon and a checkbox whose checked state comes from
 * that list. Checkbox changes go through a FileItemCheckListener bound to the row's URI. Selection
 * can be changed one URI at a time with setSelected, or replaced as a whole with setSelectedUris.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ThumbnailUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileListAdapter extends BaseAdapter{
    private List<File> files = new ArrayList<File>();
    /**
     * Selection is keyed by file URI, not row position, so setFiles replacing the list leaves the
     * picks untouched.
     */
    private List<Uri> selectedUris = new ArrayList<Uri>();
    private final String TAG = "FileListAdapter";
    /**
     * Absolute path of the external storage root; a row whose path equals it shows the internal
     * storage label instead of its folder name.
     */
    public static final String externalStoragePath = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    private final LayoutInflater mInflater;
    private Context mContext;
    ItemChangeListener listener;

    public FileListAdapter(Context context,ItemChangeListener listener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public final void setSelected(Uri fileUri, boolean selected) {
        if (selected) {
            // Adding does not check for duplicates, so the same URI can appear twice, and one
            // later deselect removes only one copy.
            selectedUris.add(fileUri);
        } else {
            if (selectedUris.contains(fileUri)) {
                selectedUris.remove(fileUri);
            }
        }
        this.notifyDataSetChanged();
    }

    public final File getFile(int index) {
        return files.get(index);
    }

    @Override
    public final int getCount() {
        if (files == null) {
            return 0;
        }
        return files.size();
    }

    @Override
    public final Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public final void clear() {
        files.clear();
        this.notifyDataSetChanged();
    }

    public final void setFiles(List<File> filesIn) {
        // The caller's list object itself is kept, so later changes to that list show up here
        // after the next notifyDataSetChanged.
        files = filesIn;
        this.notifyDataSetChanged();
    }

    public final boolean isSelected(Uri uri) {
        return selectedUris.contains(uri);
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder viewHolder;
        View v = convertView;
        // A new row is inflated and gets a FileViewHolder stored in its tag, while a recycled row
        // gets its holder back from the tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.picker_list_item_file, parent, false);
            viewHolder = new FileViewHolder(this,v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder) v.getTag();
        }

        File file = getFile(position);
        Uri uri = Uri.fromFile(files.get(position));

        viewHolder.fileNameView
                .setText((file.getPath().compareTo(externalStoragePath) == 0) ? mContext
                        .getString(R.string.internalstorage) : file.getName());
        
        // Directories get the folder drawable and everything else the generic file drawable; the
        // icon is decoded from resources on every bind.
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                file.isDirectory() ? R.drawable.asus_ep_ic_folder
                        : R.drawable.asus_otherfiles);
        
        Bitmap roundIcon = ThumbnailUtils.getRoundedCornerBitmap(icon, mContext.getResources()
                            .getDimension(R.dimen.item_icon_rounded_corner));

        viewHolder.thumbnailView.setImageBitmap(roundIcon);
        viewHolder.checkBox.setTag(position);
        viewHolder.checkBox
                .setOnCheckedChangeListener(new FileItemCheckListener(this, uri));
        
        viewHolder.checkBox.setChecked(selectedUris.contains(uri));
        
        return v;
    }

    public final boolean hasAllSelected(List<Uri> selectedUris) {
        // True when every URI in the given list is already selected here; an empty list gives
        // true.
        return this.selectedUris.containsAll(selectedUris);
    }
    
    public final void setSelectedUris(List<Uri> selectedUris) {
        // The existing list object is cleared and refilled; no redraw is triggered here, so
        // callers notify the adapter themselves.
        if (this.selectedUris == null) {
            this.selectedUris = new ArrayList<Uri>();
        } else {
            this.selectedUris.clear();
        }
        this.selectedUris.addAll(selectedUris);
    }

}
