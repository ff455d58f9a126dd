/*
 * Switches the picker's bottom panels as the sheet slides. Above an offset of 0.2 it hides bk()
 * and shows the expanded panel, showing send and the divider only when something is selected; at
 * 0.2 or below it shows bk() and the collapsed panel.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.SlideOffsetListener;

final class SheetSlideListener implements SlideOffsetListener
{
    final PickerActivity activity;
    SheetSlideListener(PickerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onSlide(float slideOffset)
    {
        if(slideOffset > 0.2)
        {
            // The isShowing checks make each switch happen once per threshold crossing: offsets of
            // 0.1, 0.3 and 0.5 switch only at 0.3.
            if(activity.bk().isShowing())
            {
                activity.bk().hide();
                activity.collapsedPanel.setVisibility(View.GONE);
                activity.expandedPanel.setVisibility(View.VISIBLE);
                ((ImageView)activity.findViewById(R.id.btn_divider)).setVisibility(activity.selectedAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                ((Button)activity.findViewById(R.id.btn_send)).setVisibility(activity.selectedAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            }
        }
        else
        {
            // Going back to collapsed leaves the send and divider visibility as it was.
            if(!activity.bk().isShowing())
            {
                activity.bk().show();
                activity.collapsedPanel.setVisibility(View.VISIBLE);
                activity.expandedPanel.setVisibility(View.GONE);
            }
        }
    }
}
