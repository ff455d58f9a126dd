/*
 * Callbacks a picker adapter raises when a row's selection changes or a URI is removed.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;

public interface ItemChangeListener {
	void onItemChanged(int position, boolean selected);
	void onUriRemoved(Uri uri, int orientation);
}
