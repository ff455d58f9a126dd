/*
 * Receives checkbox changes and URI removals from the adapter and applies them to ImageFragment's
 * selection. The fragment is held through a WeakReference, and each event is dropped once that
 * fragment has been collected. onItemChanged hands the toggle to an ItemSelectTask, and
 * onUriRemoved splits a selected folder back into its single images minus the one removed.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;
import android.util.Log;

import com.teltario.sharerim.DataStructure.SelectedItemInfo;
import com.teltario.sharerim.Utils.MySpinnerAdapter;
import com.teltario.sharerim.Utils.ViewAnimationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class SelectionListener implements ItemChangeListener {
    WeakReference<AbstractPickerFragment> listenerRef;
    final ImageFragment owner;

    public SelectionListener(ImageFragment imageFragment, AbstractPickerFragment abstractPickerFragment) {
        owner = imageFragment;
        listenerRef = new WeakReference<>(abstractPickerFragment);
    }

    @Override
    public final void onItemChanged(int position, boolean selected) {
        if (listenerRef != null) {
            AbstractPickerFragment listener = listenerRef.get();
            if (listener != null) {
                Log.i(owner.TAG, "onSelectedItemChanged, bIsFolderLevel = " + owner.isFolder +
                        ", position = " + position + ", checked = " + selected);

                // The task toggles the URI itself, so the selected flag only decides whether the
                // animation below runs.
                owner.startSelectTask(position);

                //Invalidate menu(in order to show 'select all' and so on)
                listener.getActivity().invalidateOptionsMenu();

                //Trigger Animation when selected
                if (selected) {
                    try {
                        // Animates the row's view toward contentView; any failure, such as a row
                        // scrolled out of view, is caught.
                        ViewAnimationHelper.animateViewToTarget(owner.mContext, owner.contentView, owner.gridView.getChildAt(position - owner.gridView.getFirstVisiblePosition()), owner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public final void onUriRemoved(Uri uri, int position) {
        if (listenerRef == null || listenerRef.get() == null) {
            return;
        }

        // Expands the folder selection: with pendingUris [a, b, c], selectedUris [F] and uri a,
        // the list becomes [F, a, b, c], then [a, b, c], then [b, c].
        owner.selectedUris.addAll(owner.pendingUris);
        owner.selectedUris.remove(owner.currentUri);
        owner.selectedUris.remove(uri);
        owner.adapter.setSelectedUris(owner.selectedUris);

        List<SelectedItemInfo> items = new ArrayList<SelectedItemInfo>();
        items.addAll(owner.selectedItems);
        // The remaining images are reported as selected unless none are left, and the folder is
        // reported as deselected either way.
        items.remove(owner.getItemInfo(position));
        if (items.size() != 0){
            owner.itemSelectedListener.onSelectionChanged(items, true);
        }
        owner.itemSelectedListener.onSelectionChanged(owner.currentItemInfo, false);

        owner.adapter.notifyDataSetChanged();

        MySpinnerAdapter.SelectState state = owner.adapter.isAllSelected(owner.pendingUris)
                ? MySpinnerAdapter.SelectState.STATE_SELECT_ALL : MySpinnerAdapter.SelectState.STATE_SELECT_ANY;
        owner.updateSelectState(state, owner.countSelected(), 2);
    }
}
