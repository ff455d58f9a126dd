/*
 * Turns a checkbox toggle in the picker grid into a selection change. It reads the Uri and
 * position that bindItem tagged onto the box, then either asks the listener to remove the single
 * item or updates the adapter's selection and reports the change.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;

import com.teltario.sharerim.R;

final class ItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final MediaStorePickerAdapter adapter;
    
    ItemCheckedChangeListener(MediaStorePickerAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean checked)
    {
        Uri uri = (Uri)buttonView.getTag(R.id.tag_uri);
        int position = (Integer)buttonView.getTag(R.id.tag_position);
        // bindItem attaches this listener before calling setChecked(isSelected(uri)), so a rebind
        // fires this method with matching values; this check turns that call into a no-op.
        if(adapter.isSelected(uri)!=checked) {
            // In single-item state isSelected is true for every Uri, so reaching here means an
            // uncheck. The selection list is not touched here; removal is left to onUriRemoved.
            if (adapter.isSingleItemSelected()) {
                if (adapter.mOnSelectedItemChangedListener != null) {
                    adapter.mOnSelectedItemChangedListener.onUriRemoved(uri, position);
                } else {
                    Log.e("MediaStorePickerAdapter", "mOnSelectedItemChangedListener is NULL !!!");
                }
            } else {
                adapter.setSelected(uri, checked);
                if (adapter.mOnSelectedItemChangedListener != null) {
                    adapter.mOnSelectedItemChangedListener.onItemChanged(position, checked);
                } else {
                    Log.e("MediaStorePickerAdapter", "mOnSelectedItemChangedListener is NULL !!!");
                }
            }
        }
    }
}
