package com.teltario.sharerim.DataStructure;

import android.util.Log;

import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Records.ShareItem.ShareItemState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
*
* a unique data structure used to store the items we currently receiving.
* synchronize methods is needed because granularity of data races we have, like LinkedHashMap
* and LinkedHashSet, Collections.synchroniedList(List) only provides atomic access for each operation
*
* such operations like get, put, size are all atomic to each other. but the compound operations like
* "if (!lhs.contains(something)) lhs.put(other);" is not guarantee to be atomic between threads.
*/
public final class ReceivingItemsManager
{

	private static final String TAG = "ReceivingItems";

	/**
	 * total size of the root items added
	 */
	private long totalBytes = 0;
  private long receivedBytes = 0;

	/**
	 * mainly used to provide a fast random access for updating items.
	 * keys was item id and values was items themselves.
	 */
	private LinkedHashMap<String, ShareItem> items = new LinkedHashMap<String, ShareItem>();

	/**
	 * mainly used to provide a fast access for accessing recently received items
	 * to user.
	 */
	private LinkedHashMap<String, ShareItem> rootItems = new LinkedHashMap<String, ShareItem>();

	/**
	 * mainly used to record items which were finished transferring.
	 * manager uses this data to check if cancel actions were needed.
	 * 
	 */
	private LinkedHashSet<String> finishedIds = new LinkedHashSet<String>();
	
	/**
	 * a mapping id, which maps ids of children into a root item id
	 */
	private LinkedHashMap<String, ArrayList<String>> childIds = new LinkedHashMap<String, ArrayList<String>>();

	/**
	 * Null when no child with that root id has been added; otherwise the held list itself.
	 */
	public synchronized ArrayList<String> getChildIds(String rootId) {
	  return childIds.get(rootId);
	}

	public synchronized ShareItem getItem(String id) {
		return items.get(id);
	}

	/**
	 * An item with an empty root id is a root; only roots add to totalBytes, so children are not
	 * counted twice.
	 */
	public synchronized void addItem(ShareItem it) {
		items.put(it.getId(), it);
		// Any state other than STATE_INIT or PROCESSING counts as finished; no method here removes
		// an id from finishedIds.
		if (ShareItem.ShareItemState.STATE_INIT != it.getState()
				&& ShareItem.ShareItemState.PROCESSING != it.getState()) {
			finishedIds.add(it.getId());
		}
		if (it.getRootId().length() == 0) {
			rootItems.put(it.getId(), it);
			totalBytes += it.getTotalSize();
		} else {
		  ArrayList<String> rootList = childIds.get(it.getRootId());
		  if (null == rootList) {
		    // The child list for a root is created when its first child arrives.
		    rootList = new ArrayList<String>();
		    childIds.put(it.getRootId(), rootList);
		  }
		  rootList.add(it.getId());
		}
	}

	/**
	 * The new item takes content type, root id and parent id from the stored one, so an update
	 * need not carry them. An unknown id is stored but not added to rootItems or childIds.
	 */
	public synchronized void updateItem(ShareItem it) {
	  ShareItem shareItem = items.put(it.getId(), it);
	  if(shareItem != null) {
	  	it.setContentType(shareItem.getContentType());
	  	it.setRootId(new String(shareItem.getRootId()));
	  	it.setParentId(new String(shareItem.getParentId()));
	  }
		// Only replaces an existing root entry; an update never creates a new root.
		if (null != rootItems.get(it.getId())) {
			rootItems.put(it.getId(), it);
		}
		if (ShareItem.ShareItemState.STATE_INIT != it.getState()
				&& ShareItem.ShareItemState.PROCESSING != it.getState()) {
			finishedIds.add(it.getId());
		}
	}

	/**
	 * marks every unfinished item as canceled and posts a copy of each canceled root item.
	 * @return true if any item was unfinished
	 */
	public synchronized boolean cancelUnfinished() {
		boolean hasUnfinishedNow = false;
		Log.d(TAG, "-markUnfinishedToCancel receiving items size = " + items.size());
		
		// Works on a copy of the key set, so removing finished ids leaves the map untouched.
		Set<String> unfinishedItemIds = new LinkedHashSet<String>(items.keySet());
		unfinishedItemIds.removeAll(finishedIds);
		
		Log.d(TAG, "--markUnfinishedToCancel receiving items size = " + items.size());
		
		for (String id : unfinishedItemIds) {
			ShareItem item = items.get(id);
			// Canceled ids are not added to finishedIds, so a later call finds them again and
			// returns true again.
			item.setState(ShareItem.ShareItemState.CANCELED);
			// Only root items are passed on; children are only marked.
			if(0 == item.getRootId().compareTo(""))
			{
				ShareItem mediaItem = new ShareItem(items.get(id));
				EventBus.getDefault().post(mediaItem);
			}
			hasUnfinishedNow = true;
		}
		
		return hasUnfinishedNow;
	}

	/**
	 * Returns a new list in insertion order; changing it does not change the manager.
	 */
	public synchronized ArrayList<ShareItem> getRootItems() {
		ArrayList<ShareItem> rootItemList = new ArrayList<ShareItem>();
		rootItemList.addAll(rootItems.values());
		return rootItemList;
	}
	
	/**
	 * get total bytes of received items
	 */
	public long getTotalBytes() {
	  return totalBytes;
	}
	
	/**
	 * get received bytes of received items
	 */
	public long getReceivedBytes() {
	  return receivedBytes;
	}
	
	/**
	 * reset the count of both total and received bytes.
	 */
	public synchronized void resetBytes() {
	  totalBytes = 0;
	  receivedBytes = 0;
	}
	
	/**
	 * get the count of all received item that it been requested to received.
	 */
	public synchronized int getCount() {
	  // Counts root items only, not their children.
	  return rootItems.size();
	}
	
	/**
	 * when one item update its received bytes, it should notify this manager
	 * to update its record of received bytes.
	 * 
	 * @param bytes Received bytes among ALL of items that have been requested to receive.
	 */
	public synchronized void addReceivedBytes(long bytes) {
	  receivedBytes += bytes;
	}
}
