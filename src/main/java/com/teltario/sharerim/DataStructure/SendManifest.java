/*
 * Turns queued content items into a JSON send manifest and a flat, ordered list of items to
 * transfer. Callers queue items with addItem or addItems. buildManifest then rebuilds sendItems
 * and itemIndices from that queue, expanding file-scheme folders recursively through
 * addFolderItems, sets totalSize and returns the manifest text. Afterwards nextItem hands out
 * sendItems one at a time, and indexAt maps a sendItems position back to the queued item it came
 * from. The queue, build and read methods lock on the instance; indexAt does not.
 */
package com.teltario.sharerim.DataStructure;

import android.content.Context;
import android.net.Uri;

import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.Utils.FileUtils;
import com.teltario.sharerim.transfer.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SendManifest {
	
    public String senderName;
    /**
     * Send order made by buildManifest: each queued item, then, for a folder, its contents
     * depth-first, each listed folder closed by a ".." entry.
     */
    private ArrayList<ContentItem> sendItems;
    private ArrayList<ContentItem> pendingItems;
    /**
     * Runs parallel to sendItems and holds, for each entry, the index of the queued item it came
     * from, so both lists have equal size after a build.
     */
    private ArrayList<Integer> itemIndices = new ArrayList<Integer>();
    /**
     * Read position into sendItems for nextItem; in this class only the constructor sets it to 0.
     */
    public int nextIndex = 0;
    /**
     * Index of the queued item being expanded; addFolderItems reads it to tag every nested entry
     * with that item.
     */
    public int currentIndex = 0;
    /**
     * Sum of lengths from the last completed buildManifest; bytesDone, bytesLeft and cancelled are
     * not changed in this class.
     */
    public double totalSize = 0;
    public double bytesDone = 0;
    public double bytesLeft = 0;
    public boolean cancelled = false;
    private HashMap<String, String> sizeInfo;
    
    public SendManifest() {
        this.sendItems = new ArrayList();
        this.pendingItems = new ArrayList();
        this.nextIndex = 0;
    }
    
    /**
     * Returns the manifest JSON text, or an empty string if a JSON put throws, and leaves
     * pendingItems unchanged. The sennderName argument fills the header's senderName, not the
     * senderName field.
     */
    public final synchronized String buildManifest(Context context, UUID sessionId, String sennderName) {
        try {
            // Build the send list anew
            sendItems = new ArrayList();
            itemIndices = new ArrayList<Integer>();
            JSONObject object = new JSONObject();
            
            // Fill in header
            object.put("version", "1.0");
            object.put("senderID", ShareUtils2.getUniqueId(context));
            object.put("senderName", sennderName);
            object.put("sessionUUID", sessionId.toString());
            
            // Fill in the individual items
            JSONArray itemsArray = new JSONArray();
            double totalSize = 0;
            // Top-level items get the numeric id i; children of item 1 get string ids "1-0", "1-1"
            // and so on, grandchildren "1-0-0".
            for (int i = 0; i < pendingItems.size(); i++) {
                currentIndex = i;
                ContentItem contentItem = pendingItems.get(i);
                // The copy gets an empty folder path because top-level items sit at the manifest
                // root.
                ContentItem contentItemCopy = new ContentItem(contentItem.type, contentItem.mUri, "");
                sendItems.add(contentItemCopy);
                itemIndices.add(currentIndex);
                FileInfo fileInfo = FileInfo.create(context.getApplicationContext(), contentItem.mUri, contentItem.type, "");
                String filename = fileInfo.name;
                
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", i);
				jsonObject.put("SLType", contentItem.type.getValue());
				jsonObject.put("name", filename);
				jsonObject.put("folder", "");
				itemsArray.put(jsonObject);
				
				long size;
                // Folders are recognised by this mime type; their length is the recursive sum of
                // the accepted files under them, which also becomes the copy's size.
                if ("application/com.teltario.sharelink.folder".equals(fileInfo.mimeType)) {
                	JSONArray fileArray = new JSONArray();
                    jsonObject.put("items", fileArray);
					// contentItem.index selects the filter: 20 keeps only image files and 30 only
					// video files, both without subfolders, while other values keep every readable
					// child.
					size = addFolderItems(context, contentItem.mUri, fileArray, String.valueOf(i), "/" + filename, contentItem.index);
					contentItemCopy.size = size;
					totalSize += size;
				}
				else {
	                size = fileInfo.length;
	                totalSize += size;
	                
	                sizeInfo = new HashMap<String, String>();
	                sizeInfo.put("File size", ShareUtils2.getSizeRange(size));
	                ((GlobalVariable) context).logFlurryEventWithParams("Send file size", sizeInfo);
	            }
				// Written after the branch so a folder's entry carries its recursive sum.
				jsonObject.put("length", size);

				if (fileInfo != null && fileInfo.stream != null) {
					try {
						fileInfo.stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }
            
            // Stored only after all items are processed; a JSONException partway keeps the
            // previous total, while sendItems and itemIndices hold the partial list.
            this.totalSize = totalSize;
            
            object.put("totalSize", totalSize);
            object.put("items", itemsArray);
            
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * Adds a JSON entry and a sendItems entry for each accepted child of a file-scheme directory,
     * recursing into subfolders, and returns the summed length of accepted files below it. Other
     * schemes, and paths that are not existing directories, add nothing and return 0. For ids "3"
     * and folder "/Photos", a first kept subfolder Trips recurses with ids "3-0" and folder
     * "/Photos/Trips".
     */
    private long addFolderItems(Context context, Uri uri, JSONArray itemsArray, String ids, String folder, int selectImage) throws JSONException {
    	long totalSize = 0;
    	if (!"file".equals(uri.getScheme())) {
			return totalSize;
    	}
    	
    	File fromFolder = new File(uri.getPath());
    	if (fromFolder.isDirectory() && fromFolder.exists()) {
	    	// Only readable children are listed; a null result from listFiles is handled as an
	    	// empty folder.
	    	final File fileList[] = fromFolder.listFiles(new ReadableFileFilter());
	    	// i counts only kept children, because skipped ones continue before the increment, so
	    	// ids have no gaps.
	    	int i = 0;
	        for (File file : fileList != null ? fileList : new File[0]) {
	        	if (file.isDirectory()) {
	        		// Image and video selections leave sub folders out
	        		if (selectImage == 20 || selectImage == 30) {
	        			continue;
	        		}
	        		// Folder
	        		ConstantValue.ContentType folderType = ConstantValue.ContentType.TYPE_FOLDER;
	        		ContentItem contentItemCopy = new ContentItem(folderType, Uri.fromFile(file), folder);
	    	        sendItems.add(contentItemCopy);
	    	        itemIndices.add(currentIndex);
	    	        String filename = file.getName();
	    	        JSONObject jsonObject = new JSONObject();
	    	        jsonObject.put("id", ids + "-" + i);
	    	    	jsonObject.put("SLType", folderType.getValue());
	    	    	jsonObject.put("name", filename);
	    	    	jsonObject.put("folder", folder);
	    	    	itemsArray.put(jsonObject);
	    	    	JSONArray fileArray = new JSONArray();
	                jsonObject.put("items", fileArray);
	    	    	// The subfolder's own sendItems entry is already added, so it precedes its
	    	    	// contents in send order.
	    	    	long size = addFolderItems(context, Uri.fromFile(file), fileArray, ids + "-" + i, folder + "/" + filename, selectImage);
	    	    	jsonObject.put("length", size);
	    	    	totalSize += size;
	        	}
	        	else {
	        		if (selectImage == 20 &&
	        				!FileUtils.getMimeTypeByName(file.getPath()).startsWith("image")) {
	        			continue;
	        		}
	        		if (selectImage == 30 &&
        					!FileUtils.getMimeTypeByName(file.getPath()).startsWith("video")) {
	        			continue;
	        		}
	        		ConstantValue.ContentType fileType = ConstantValue.ContentType.TYPE_FILE;
			        // Fill in the individual items
	        		ContentItem contentItemCopy = new ContentItem(fileType, Uri.fromFile(file), folder);
		            sendItems.add(contentItemCopy);
		            itemIndices.add(currentIndex);
		            String filename = file.getName();
		            long size = file.length();
		            sizeInfo = new HashMap<String, String>();
		    		sizeInfo.put("File size", ShareUtils2.getSizeRange(size));
		    		((GlobalVariable) context).logFlurryEventWithParams("Send file size", sizeInfo);
		            
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", ids + "-" + i);
					jsonObject.put("SLType", fileType.getValue());
					jsonObject.put("name", filename);
					jsonObject.put("folder", folder);
					jsonObject.put("length", size);
					itemsArray.put(jsonObject);
					
					totalSize += size;
	        		
	        	}
	        	i ++;
	        }
	        // Each listed folder ends with a ".." folder entry of length 0 that takes the next id,
	        // e.g. "3-2" after "3-0" and "3-1"; it is added even when every child was filtered
	        // out.
	        ConstantValue.ContentType PtrType = ConstantValue.ContentType.TYPE_FOLDER;
        	File parent = new File("..");
        	ContentItem contentItemCopy = new ContentItem(PtrType, Uri.fromFile(parent), folder);
            sendItems.add(contentItemCopy);
            itemIndices.add(currentIndex);
            JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", ids + "-" + i);
			jsonObject.put("SLType", PtrType.getValue());
			jsonObject.put("name", "..");
			jsonObject.put("folder", folder);
			jsonObject.put("length", 0);
			itemsArray.put(jsonObject);
    	}
    	
        return totalSize;
    }
    
    public final synchronized void addItem(ContentItem item) {
        pendingItems.add(item);
    }
    
    public final synchronized void addItems(List<ContentItem> items) {
    	pendingItems.addAll(items);
    }

    /**
     * Negative positions clamp to 0, and an empty list or a position past the end returns 0, so a
     * result of 0 can also mean out of range.
     */
    public final int indexAt(int sendItemsIndex) {
        if (sendItemsIndex < 0) {
            sendItemsIndex = 0;
        }
        if (itemIndices.size() == 0 || sendItemsIndex >= itemIndices.size()) {
        	return 0;
        }
        return itemIndices.get(sendItemsIndex);
    }
    
    /**
     * Returns null once every entry has been handed out; buildManifest replaces sendItems but not
     * nextIndex.
     */
    public final synchronized ContentItem nextItem() {
        ContentItem result = null;
        
        if (nextIndex < sendItems.size()) {
            result = sendItems.get(nextIndex);
            nextIndex++;
        }
        
        return result;
    }
    
    /**
     * Counts queued items, not the expanded send entries.
     */
    public final synchronized int getPendingCount() {
        return pendingItems.size();
    }
    
    public final synchronized int getSendItemCount() {
        return sendItems.size();
    }
    
}
