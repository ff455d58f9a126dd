/*
 * Lets RecordFragment pull the current transfer records from its host activity.
 */
package com.teltario.sharerim.Records;

import java.util.ArrayList;

public interface RecordFragmentListener {

    public ArrayList<ShareItem> getShareItems();

}
