/*
 * A runnable that, on whatever thread it runs, posts a RemoveViewRunnable built from itself to the
 * fragment's activity UI thread, so that runnable can reach the fragment and view held here.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;

final class FragmentViewRunnable implements Runnable
{
    final AbstractPickerFragment fragment;
    final View view;
    FragmentViewRunnable(AbstractPickerFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }
    
    @Override
    public void run()
    {
        fragment.getActivity().runOnUiThread(new RemoveViewRunnable(this));
    }
}
