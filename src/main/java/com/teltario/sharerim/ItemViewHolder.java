/*
 * Holds the title, single-line title and summary text views of one About list item, found once
 * from its layout, together with the AboutAdapter that made it.
 */
package com.teltario.sharerim;

import android.view.View;
import android.widget.TextView;

final class ItemViewHolder {

    final AboutAdapter owner;
    TextView title;
    TextView singleLineTitle;
    TextView summary;

    public ItemViewHolder(AboutAdapter send,
                          View v) {
        owner = send;
        title = (TextView) v.findViewById(R.id.title);
        singleLineTitle = (TextView) v.findViewById(R.id.singlelineTitle);
        summary = (TextView) v.findViewById(R.id.about_summary);
    }
}
