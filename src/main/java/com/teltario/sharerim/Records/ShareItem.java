/*
 * Holds the state of one shared file: its identity (id, rootId, parentId, index), content and MIME
 * type, location URI, byte counts, error code and a ShareItemState lifecycle. Transfer code moves
 * an item along through setError, onProgress and onCompleted. Views registered as observers redraw
 * from the EventElement they receive.
 */
package com.teltario.sharerim.Records;

import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue;

import java.util.Observable;

/**
 * Observable record of one transfer. Observers get an EventElement argument, sent only
 * from setError, onProgress and onCompleted. All other setters change fields without notifying.
 */
public class ShareItem extends Observable {
    public static enum EventElement {
        THUMBNAIL,
        PROGRESS,
        COMPLETE,
        ERROR
    }

    public static enum ShareItemState {
        STATE_INIT(0),
        PROCESSING(1),
        COMPLETED(2),
        CANCELED(3),
        ERRORS(4);

        private final int value;

        private ShareItemState(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to a state; any value outside 0 to 4, such as 7 or -1, becomes
         * STATE_INIT.
         */
        public static ShareItemState fromValue(int value) {
            switch(value) {
                case 0:
                    return STATE_INIT;
                case 1:
                    return PROCESSING;
                case 2:
                    return COMPLETED;
                case 3:
                    return CANCELED;
                case 4:
                    return ERRORS;
                default:
                    return STATE_INIT;
            }
        }

        public final int getValue() {
            return this.value;
        }
    }

    private ShareItemState state;
    private ConstantValue.ContentType contentType;
    private String uriString;
    private String mimeType;
    private long progress;
    private long baseOffset;
    private long totalSize;
    private int errorCode;
    private String id;
    private String rootId;      /*id for hierarchy*/
    private String parentId;
    private int index;
    private String mName;
    private boolean thumbnail = false;


    public ShareItem() {
        this.errorCode = 0;
        this.uriString = "";
        this.progress = 0;
        this.baseOffset = 0;
        // totalSize starts at Long.MAX_VALUE, so getProgressFraction stays near zero until
        // onProgress or setTotalSize gives a real size, and addProgress never clamps before then.
        this.totalSize = Long.MAX_VALUE;
        this.mimeType = "";
        this.state = ShareItemState.STATE_INIT;
        this.id = "";
        this.rootId = "";
        this.parentId = "";
        this.contentType = ConstantValue.ContentType.TYPE_FILE;
        this.index = 0;
        this.thumbnail = false;
    }

    /**
     * The String fields are copied into new instances while mName is shared; being a new
     * Observable, the copy starts with no observers.
     */
    public ShareItem(ShareItem o) {
        this.errorCode = o.errorCode;
        this.state = o.state;
        this.uriString = new String(o.uriString);
        this.mName = o.mName;
        this.mimeType = new String(o.mimeType);
        this.progress = o.progress;
        this.baseOffset = o.baseOffset;
        this.totalSize = o.totalSize;
        this.id = new String(o.id);
        this.rootId = new String(o.rootId);
        this.parentId = new String(o.parentId);
        this.contentType = o.contentType;
        this.index = o.index;
        this.thumbnail = o.thumbnail;
    }

    public final void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public final void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The state becomes ERRORS whatever it was before, including CANCELED, and observers receive
     * ERROR.
     */
    public final void setError(boolean cancelJobId, int error) {
        this.state = ShareItemState.ERRORS;
        errorCode = error;
        setChanged();
        notifyObservers(EventElement.ERROR);
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Setting a URI this way resets the state to STATE_INIT, whereas onCompleted sets the URI and
     * marks the item COMPLETED.
     */
    public final void setUriString(String uri) {
        this.uriString = uri;
        this.state = ShareItemState.STATE_INIT;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setContentType(ConstantValue.ContentType contentType) {
        this.contentType = contentType;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setBaseOffset(long baseOffset) {
        this.baseOffset = baseOffset;
    }

    /**
     * Clamped at totalSize: with progress 90, totalSize 100 and a delta of 20, the result is 100.
     */
    public final void addProgress(long progressDelta) {
        this.progress += progressDelta;
        if (this.progress > this.totalSize) {
            this.progress = this.totalSize;
        }
    }

    /**
     * Only CANCELED sets an error code (108); other states keep the current code. No observers are
     * notified.
     */
    public final void setState(ShareItemState state) {
        this.state = state;
        if (state == ShareItemState.CANCELED) {
            errorCode = 108;
        }
    }

    public final void setName(String name) {
        this.mName = name;
    }

    public final void setThumbnail(boolean isThumb) {
        this.thumbnail = isThumb;
    }

    /**
     * The first argument is stored as totalSize, and the state is forced to PROCESSING.
     */
    public final void onProgress(long bitrate, long progress) {
        this.progress = progress;
        totalSize = bitrate;
        this.state = ShareItemState.PROCESSING;
        setChanged();
        notifyObservers(EventElement.PROGRESS);
    }

    /**
     * The thumb argument is only logged; the thumbnail flag changes only through setThumbnail.
     */
    public final void onCompleted(String uriStr, boolean thumb) {
        uriString = new String(uriStr);
        this.state = ShareItemState.COMPLETED;
        setChanged();
        Log.e("TAG", "isThumbnail=" + thumb);
        notifyObservers(EventElement.COMPLETE);
    }

    public final ShareItemState getState() {
        return state;
    }

    public final ConstantValue.ContentType getContentType() {
        return contentType;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final int getIndex() {
        return index;
    }

    public final long getBaseOffset() {
        return baseOffset;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    public final long getProgress() {
        return progress;
    }

    /**
     * A totalSize of 0 counts as finished and gives 1.0 instead of dividing by zero. Progress 250
     * with totalSize 1000 gives 0.25.
     */
    public final double getProgressFraction() {
        if (0 != totalSize) {
            return ((double) progress / (double) (totalSize));
        } else {
            return 1.0;
        }
    }

    public final String getName() {
        return mName;
    }

    public final String getUriString() {
        return uriString;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getId() {
        return id;
    }

    public final String getRootId() {
        return rootId;
    }

    public final String getParentId() {
        return parentId;
    }

    public final boolean isThumbnail() {
        return thumbnail;
    }

}
