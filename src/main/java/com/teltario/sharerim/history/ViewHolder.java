/*
 * Holds one history row's child views, found once in newView, so bindView can fill the row without
 * searching its view tree again.
 */
package com.teltario.sharerim.history;

import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder
{
  final HistoryCursorAdapter adapter;

  /*package*/ ImageView        thumbnail;
  /*package*/ ImageView        transferType;
  /*package*/ TextView         title;
  /*package*/ TextView         progressInfo;
  /*package*/ TextView         progressPercentage;

  public ViewHolder(HistoryCursorAdapter adapter)
  {
    this.adapter = adapter;
  }
}
