/*
 * Renders popup menu rows from a list of strings, showing a row's check icon only when its
 * position appears in the list given to setCheckedPositions. That list must be set before the
 * first getView call, which reads it without a null check.
 */
package com.teltario.sharerim.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharerim.R;

import java.util.ArrayList;
import java.util.List;

/*
 * Shows a check icon next to the items at the checked positions.
 * */
public final class CheckablePopupAdapter extends ArrayAdapter<String>
{
  /**
   * Positions are compared by value, so their order does not matter and duplicates change nothing.
   */
  ArrayList<Integer> checkedPositions;

  public final void setCheckedPositions(ArrayList<Integer> positions)
  {
    this.checkedPositions = positions;
  }

  public CheckablePopupAdapter(Context context, int resource, List<String> items)
  {
    super(context, R.layout.popup_menu_item_layout, items);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    String text = getItem(position);

    boolean isChecked = false;
    // Linear scan: with positions [0, 3], row 3 gets the icon and row 1 does not.
    for (int i = 0; i < this.checkedPositions.size(); ++i)
    {
      if (this.checkedPositions.get(i).intValue() == position)
      {
        isChecked = true;
        break;
      }
    }

    View v = convertView;

    if (v == null)
    {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      v = inflater.inflate(R.layout.popup_menu_item_layout, parent, false);
    }

    TextView title = (TextView) v.findViewById(R.id.title);
    title.setText(text);

    ImageView icon = (ImageView) v.findViewById(R.id.icon);
    // Both branches set visibility because a recycled view may still carry the last row's state,
    // and GONE leaves no space for the icon.
    if (isChecked)
    {
      icon.setVisibility(View.VISIBLE);
    } else
    {
      icon.setVisibility(View.GONE);
    }

    return v;
  }
}
