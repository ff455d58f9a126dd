/*
 * Fills each popup list row with the string at its position, inflating the listitem_popup layout
 * only when no recycled view is supplied.
 */
package com.teltario.sharerim.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.sharerim.R;

public final class PopupAdapter extends ArrayAdapter<String>
{
  public PopupAdapter(Context context, int resource, String[] strings)
  {
    super(context, R.layout.listitem_popup, strings);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    String text = getItem(position);

    View v = convertView;

    if (v == null)
    {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      v = inflater.inflate(R.layout.listitem_popup, parent, false);
    }

    // The layout must contain a TextView with id tv_popupitem; the lookup runs on every call,
    // recycled views included.
    TextView tvPopup = (TextView) v.findViewById(R.id.tv_popupitem);
    tvPopup.setText(text);

    return v;
  }
}
