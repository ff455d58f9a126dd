/*
 * Backs the APK ListView with DisplayItem rows and a list of selected package names. Each row's
 * checkbox is tagged with its position and its item's label, which holds the package name. The
 * checkbox is bound to an ApkCheckedChangeListener, which writes back through setPackageSelected
 * and then notifies onItemChangedListener. The fragment then overwrites the whole selection with
 * setSelectedPackages.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.DataStructure.DisplayItem;
import com.teltario.sharerim.R;

import java.util.ArrayList;
import java.util.List;

public final class ApkPickerAdapter extends BaseAdapter {
    private final String TAG = "ApkPickerAdapter";
    private List<DisplayItem> items = null;
    LayoutInflater inflater = null;
    /**
     * Called by ApkCheckedChangeListener after a selection changes; when null, only an error is
     * logged.
     */
    ItemChangeListener onItemChangedListener;
    /**
     * add does not check for an existing entry, and remove(Object) drops only the first match, so
     * the fragment's setSelectedPackages is what keeps this list in step.
     */
    private List<String> selectedPackages;

    public ApkPickerAdapter(Context context, List<DisplayItem> items,
            ItemChangeListener listener) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.onItemChangedListener = listener;
        selectedPackages = new ArrayList<String>();
    }

    public final boolean isPackageSelected(String packageName) {
        return selectedPackages.contains(packageName);
    }

    public final void setPackageSelected(String packageName, boolean selected) {

        if (selected) {
            selectedPackages.add(packageName);
        } else {
            selectedPackages.remove(packageName);
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ApkViewHolder holder;

        // A recycled view that carries no holder tag is inflated afresh, as if there were no view
        // to reuse.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.picker_list_item_apk, null);
            holder = new ApkViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ApkViewHolder) convertView.getTag();
        }

        final DisplayItem info = (DisplayItem) getItem(position);
            
        holder.thumbnail.setImageDrawable(info.getIcon());
        holder.filename.setText(info.getName());

        holder.checkbox.setTag(R.id.tag_position, position);
        holder.checkbox.setTag(R.id.tag_pkgname, info.getLabel());
        // The new tags and listener are set before setChecked, so a change fired by setChecked
        // reports this row's position and package. It finds the adapter already matching and sends
        // nothing further.
        holder.checkbox.setOnCheckedChangeListener(
				new ApkCheckedChangeListener(this));
        holder.checkbox.setChecked(isPackageSelected(info.getLabel()));
        
        return convertView;
    }

    public final boolean containsAllSelected(List<String> packages) {
        return selectedPackages.containsAll(packages);
    }

    /**
     * Replaces the selection by copying the given names, without notifying; callers that need the
     * rows redrawn call notifyDataSetChanged themselves.
     */
    public final void setSelectedPackages(List<String> packages) {
        selectedPackages.clear();
        selectedPackages.addAll(packages);
    }

    /**
     * Clears and refills the adapter's own list, so the list passed to the constructor is changed
     * in place. With null, the list is left empty and no redraw is requested.
     */
    public final void setItems(List<DisplayItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
    
}
