/*
 * Receives a transfer on its own thread and stores it. run takes the manifest item first, flattens
 * its entries depth first with FileSender.flatten, then for each entry reads a header, picks an
 * answer code (0 take, 107 no space or no target, 108 canceled) and either pulls the chunks
 * through receive or skips the item. cancel and stop can be called from other threads; run reads
 * canceledIds and stopped on the transfer thread. Each state change is posted as a copy of the
 * ShareItem, and finish turns the final code into CANCELED, an error or COMPLETED.
 */
package com.teltario.sharerim.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Utils.SafStorageHelper;
import com.teltario.sharerim.ccf.CCFManager;
import com.teltario.sharerim.storage.DocumentFileWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import link.io.Connection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiving side of a transfer (the peer of FileSender, whose class comment gives the wire
 * format). It reads the manifest, then writes each file and folder into the storage location:
 * the folder of save.location, or the SAF tree it names when preferSDCard is set. It reports to
 * the handler: 200 and 202 on connect, 218 for a backup session, 204 with the sender's name,
 * 205 with a ShareItem on each state change, 203 at the end.
 */
public final class SendingTask implements Runnable {
    private static final String TAG = "SendingTask";
    private static final String FOLDER_MIME = "application/com.teltario.sharelink.folder";

    private final CCFManager manager;
    private final Connection connection;
    private Handler handler;
    private int fileCount = 0;
    /**
     * Synchronized because cancel adds ids on the caller's thread while run and receive test them
     * on the transfer thread; ids are the session-prefixed ShareItem ids.
     */
    private final Set<String> canceledIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set by stop so the final report says CANCELED rather than error 108.
     */
    private volatile boolean stopped = false;

    public SendingTask(CCFManager manager, Connection connection) {
        this.manager = manager;
        this.connection = connection;
    }

    public final void prepare(Handler handler, int count) {
        // The handler is stored before the thread starts, so run sees it.
        this.handler = handler;
        Log.d(TAG, "items received before: " + count);
        new Thread(this, TAG).start();
    }

    /**
     * Cancels an item: it is skipped if not started, dropped if being received. A canceled
     * folder takes its contents with it.
     */
    public final void cancel(String id) {
        // Takes effect only where run and receive check the set: before an item is answered, and
        // after each chunk has been read.
        canceledIds.add(id);
    }

    public final void stop() {
        stopped = true;
        try {
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of top-level items of the session, known once the manifest has arrived.
     */
    public final int getFileCount() {
        // Stays 0 until the manifest is parsed, and counts only top-level entries: one folder
        // holding three files gives 1.
        return fileCount;
    }

    @Override
    public final void run() {
        ShareItem current = null;
        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            handler.obtainMessage(200).sendToTarget();

            // Header of the manifest item, carrying the sender and backup fields used below; the 0
            // accepts it.
            JSONObject header = new JSONObject(in.readUTF());
            out.writeInt(0);
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            // No ShareItem, so no progress is posted for the manifest itself.
            receive(in, out, null, json);
            JSONObject manifest = new JSONObject(new String(json.toByteArray(), "UTF-8"));
            ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
            FileSender.flatten(manifest.optJSONArray("items"), "", "", entries);
            fileCount = manifest.optJSONArray("items") == null ? 0 : manifest.optJSONArray("items").length();
            handler.obtainMessage(202, Long.valueOf(System.currentTimeMillis())).sendToTarget();
            if (header.optBoolean("backup")) {
                handler.obtainMessage(218).sendToTarget();
            }
            // A missing sender field gives null.
            handler.obtainMessage(204, header.optString("sender", null)).sendToTarget();

            SharedPreferences prefs = manager.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
            String location = prefs.getString("save.location", GlobalVariable.DEFAULT_SAVE_LOCATION);
            boolean saf = prefs.getBoolean("preferSDCard", false);
            DocumentFileWrapper root;
            if (saf) {
                // fromTreeUri can return null; then every top-level entry is refused with 107, and
                // nested ones too, since no folder is ever recorded.
                root = DocumentFileWrapper.fromTreeUri(manager, Uri.parse(location));
            } else {
                // The result is ignored; a folder that cannot be made shows up later as a null
                // root or failed writes.
                new File(location).mkdirs();
                root = DocumentFileWrapper.fromUri(manager, Uri.fromFile(new File(location)));
            }

            // ids of this side are its own, so a session never replaces another's records
            String session = UUID.randomUUID().toString();
            // Keyed by the sender's raw ids, because parentId below comes unprefixed from the
            // manifest.
            HashMap<String, DocumentFileWrapper> folders = new HashMap<String, DocumentFileWrapper>();
            for (JSONObject entry : entries) {
                // One header per manifest entry, in the same depth-first order the sender uses,
                // ".." entries included.
                header = new JSONObject(in.readUTF());
                String id = entry.getString("id");
                String rootId = entry.getString("rootId");
                String parentId = entry.getString("parentId");
                current = new ShareItem();
                current.setId(session + ":" + id);
                current.setRootId(rootId.length() == 0 ? "" : session + ":" + rootId);
                current.setParentId(parentId.length() == 0 ? "" : session + ":" + parentId);
                current.setName(entry.optString("name"));
                current.setContentType(ConstantValue.ContentType.fromValue(entry.optInt("SLType")));
                current.setMimeType(header.optString("mime"));
                current.setTotalSize(entry.optLong("length"));
                current.setBaseOffset(current.getTotalSize());
                current.setThumbnail(saf);
                post(current);

                // A parent that was refused or skipped is absent from the map, so its children get
                // 107.
                DocumentFileWrapper parent = parentId.length() == 0 ? root : folders.get(parentId);
                int code = 0;
                // Checking the root and parent ids catches items whose top-level item or folder
                // was canceled.
                if (canceledIds.contains(current.getId()) || canceledIds.contains(current.getRootId())
                        || canceledIds.contains(current.getParentId())) {
                    code = 108;
                    // Recording the skipped id passes the cancel one level further down, since
                    // children follow their folder in the list.
                    canceledIds.add(current.getId());
                } else if (parent == null) {
                    code = 107;
                } else if (current.getContentType() == ConstantValue.ContentType.TYPE_FOLDER) {
                    // A ".." entry makes no folder and adds nothing to the map, but is still
                    // accepted and answered below.
                    if (!"..".equals(current.getName())) {
                        DocumentFileWrapper folder = parent.findFile(current.getName());
                        // An existing directory of the same name is reused; a plain file of that
                        // name does not stop a new directory.
                        if (folder == null || !folder.isDirectory()) {
                            folder = parent.createDirectory(current.getName());
                        }
                        if (folder == null) {
                            code = 107;
                        } else {
                            folders.put(id, folder);
                            current.setUriString(folder.getUri().toString());
                        }
                    }
                } else if (!saf && new File(location).getUsableSpace() < header.optLong("length")) {
                    code = 107;
                }
                // A nonzero answer tells the sender to send no chunks for this item.
                if (code != 0) {
                    out.writeInt(code);
                    finish(current, code);
                    continue;
                }

                // The sender sends no data for a folder, so receive reads only the end chunk; on
                // this side a folder completes here, not at its ".." entry.
                if (current.getContentType() == ConstantValue.ContentType.TYPE_FOLDER) {
                    out.writeInt(0);
                    receive(in, out, current, null);
                    finish(current, 0);
                    continue;
                }
                Uri uri = CCFManager.getUniqueFileUri(parent, current.getName(), saf ? current.getMimeType() : null);
                OutputStream file = null;
                if (uri != null) {
                    file = saf ? SafStorageHelper.getInstance(manager).openOutputStream(DocumentFileWrapper.fromUri(manager, uri))
                            : new FileOutputStream(uri.getPath());
                }
                // Both a null URI and a stream that could not be opened end as 107.
                if (file == null) {
                    out.writeInt(107);
                    finish(current, 107);
                    continue;
                }
                out.writeInt(0);
                current.setUriString(uri.toString());
                // Stays false if receive throws, so the finally deletes a partial file as well as
                // a dropped one.
                boolean whole = false;
                try {
                    code = receive(in, out, current, file);
                    whole = code == 0;
                } finally {
                    file.close();
                    if (!whole) {
                        DocumentFileWrapper.fromUri(manager, uri).delete();
                    }
                }
                finish(current, code);
            }
            current = null;
        } catch (IOException e) {
            Log.d(TAG, "transfer ended: " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Non-null only when the loop was left mid-item; after a normal end current was
            // cleared.
            if (current != null) {
                if (stopped) {
                    current.setState(ShareItem.ShareItemState.CANCELED);
                } else {
                    current.setError(false, 108);
                }
                post(current);
            }
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(203).sendToTarget();
        }
    }

    /**
     * Reads an item's chunks into target, answering each one, and returns the item's result code.
     * The item, if given, is PROCESSING once data has come, and ends PROCESSING when all arrived.
     */
    private int receive(DataInputStream in, DataOutputStream out, ShareItem item, OutputStream target)
            throws IOException {
        byte[] buffer = new byte[65536];
        long done = 0;
        int n;
        // A zero length ends the item; each longer chunk is answered by one int.
        while ((n = in.readInt()) > 0) {
            if (buffer.length < n) {
                // Grows past 64 KiB only for a larger chunk, and the buffer is then kept at that
                // size.
                buffer = new byte[n];
            }
            // The whole chunk is read before the cancel check, so the stream stays in step when
            // the item is dropped.
            in.readFully(buffer, 0, n);
            if (item != null && (canceledIds.contains(item.getId()) || canceledIds.contains(item.getRootId())
                    || canceledIds.contains(item.getParentId()))) {
                // The sender stops on this answer and sends no end chunk, so nothing more is read
                // for the item.
                out.writeInt(108);
                return 108;
            }
            target.write(buffer, 0, n);
            done += n;
            out.writeInt(0);
            if (item != null) {
                // Progress is cumulative: chunks of 65536, 65536 and 1000 bytes post 65536, 131072
                // and 132072.
                item.setProgress(done);
                item.setState(ShareItem.ShareItemState.PROCESSING);
                post(item);
            }
        }
        if (item != null) {
            // Not posted here; the caller's finish posts the final state.
            item.setState(ShareItem.ShareItemState.PROCESSING);
        }
        // Answers the end chunk; the sender takes this as the item's result.
        out.writeInt(0);
        return 0;
    }

    private void finish(ShareItem item, int code) {
        if (code == 108) {
            item.setState(ShareItem.ShareItemState.CANCELED);
        } else if (code != 0) {
            item.setError(false, code);
        } else {
            item.setState(ShareItem.ShareItemState.COMPLETED);
        }
        post(item);
    }

    private void post(ShareItem item) {
        // A copy is posted, so later changes on this thread do not alter a message already queued.
        handler.obtainMessage(205, new ShareItem(item)).sendToTarget();
    }
}
