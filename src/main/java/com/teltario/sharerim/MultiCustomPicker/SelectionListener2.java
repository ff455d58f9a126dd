/*
 * Receives the Uri of an item whose cancel button was tapped.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.net.Uri;

public interface SelectionListener2 {
    void onItemRemoved(Uri path);
}
