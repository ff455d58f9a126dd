package com.teltario.sharerim;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class PopupItemClickListener implements AdapterView.OnItemClickListener {
   final Main main;
   final ArrayList items;

    PopupItemClickListener(Main main, ArrayList items) {
      this.main = main;
      this.items = items;
   }

    /**
     * items maps each row position to an Integer that is passed to Main.onMoreMenuItemSelected; a null entry
     * throws on unboxing.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      this.main.moreMenuPopup.dismiss();
      int selected = Integer.valueOf(((Integer)
      items.get(position)).intValue());
      this.main.onMoreMenuItemSelected(selected);
   }
}
