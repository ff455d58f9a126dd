/*
 * Backs the records ListView with ShareItems keyed by id. The ids are kept in first-insertion
 * order, so positions stay stable when an item is replaced. Each access to the map and the order
 * list locks itemMap. getView binds a RecordView to the item at a position, moves that view's
 * observer registration from its previous item to the new one, and picks a placeholder set for
 * image, video or other content.
 */
package com.teltario.sharerim.Records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.R;
import com.teltario.sharerim.Utils.ThumbnailUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareItemAdapter extends BaseAdapter {

    /**
     * itemMap and itemOrder hold the same ids, because addItem appends to itemOrder only for a new
     * id; this is why getCount can use the map size.
     */
    private HashMap<String, ShareItem> itemMap;
    private ArrayList<String> itemOrder;
    private DisplayImageOptions photoOptions;
    private DisplayImageOptions videoOptions;
    private DisplayImageOptions unknownOptions;

    public ShareItemAdapter(Context context) {
        super();
        this.itemMap = new HashMap<String, ShareItem>();
        this.itemOrder = new ArrayList<String>();
        ThumbnailUtils.initImageLoader(context.getApplicationContext());
        // The three option sets differ only in the placeholder drawable shown while loading, for
        // an empty URI and on failure; all of them cache in memory and on disk.
        this.photoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_bg_photo)
                .showImageForEmptyUri(R.drawable.item_bg_photo)
                .showImageOnFail(R.drawable.item_bg_photo).cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.displayConfig)
                .considerExifParams(true)
                .build();
        this.videoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_bg_video)
                .showImageForEmptyUri(R.drawable.item_bg_video)
                .showImageOnFail(R.drawable.item_bg_video).cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.displayConfig)
                .considerExifParams(true)
                .build();
        this.unknownOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_bg_unknown)
                .showImageForEmptyUri(R.drawable.item_bg_unknown)
                .showImageOnFail(R.drawable.item_bg_unknown).cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(ThumbnailUtils.displayConfig)
                .considerExifParams(true)
                .build();
    }

    private ShareItem getShareItemAt(int position) {
        synchronized (itemMap) {
            String key = this.itemOrder.get(position);
            return itemMap.get(key);
        }
    }

    public final ShareItem findItem(String id) {
        ShareItem shareItem = null;
        synchronized (itemMap) {
            if (itemMap.containsKey(id)) {
                shareItem = itemMap.get(id);
            }
            return shareItem;
        }
    }

    /**
     * A duplicate id replaces the stored object but keeps its position: adding A, B, then a new A
     * gives the order [A, B], with the new A at position 0.
     */
    public final void addItem(ShareItem item) {
        synchronized (itemMap) {
            if (!itemMap.containsKey(item.getId())) {
                itemMap.put(item.getId(), item);
                itemOrder.add(item.getId());
            } else {
                /*update element without create a new array*/
                itemMap.put(item.getId(), item);
            }

        }
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        synchronized (itemMap) {
            return this.itemMap.size();
        }
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getShareItemAt(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int arg0) {
        // The row id is simply the position.
        return arg0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        synchronized (itemMap) {
            String key = this.itemOrder.get(position);
            ShareItem item = this.itemMap.get(key);
            assert (item != null);
            RecordView view;
            // A recycled view still observes the item it showed before. Detaching it first stops
            // that item's updates from redrawing a row that now shows another record.
            if (null == convertView) {
                view = new RecordView(parent.getContext());
                convertView = view;
            } else {
                view = (RecordView) convertView;
                view.getShareItem().deleteObserver(view);
            }

            item.addObserver(view);

            if (ConstantValue.ContentType.TYPE_IMAGE == item.getContentType()) {
                view.bindItem(item, photoOptions);
            } else if (ConstantValue.ContentType.TYPE_VIDEO == item.getContentType()) {
                view.bindItem(item, videoOptions);
            } else {
                view.bindItem(item, unknownOptions);
            }
            convertView.setTag(position);
            return convertView;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {

        return true;
    }

}
