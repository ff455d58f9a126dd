package com.teltario.sharerim.transfer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.teltario.sharerim.DataStructure.ConstantValue;
import com.teltario.sharerim.DataStructure.ContentItem;
import com.teltario.sharerim.DataStructure.SendManifest;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Records.ShareItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import link.io.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sending side of a transfer. It sends the manifest file first, then every SendManifest item in
 * the manifest's order, and reports to the handler: 200 and 202 on connect, 205 with a ShareItem
 * on each state change, 203 at the end.
 *
 * Wire format, per item: the sender writes a UTF header {name, mime, length}; the receiver answers
 * an int, 0 to take the item or an error code (107 no space, 108 canceled) to skip it. A taken
 * item follows as chunks (int length + bytes), each answered by an int: 0 goes on, another code
 * drops the item. A chunk of length 0 ends the item, and its answer is the item's result.
 */
public final class FileSender implements Runnable {
    private static final String TAG = "FileSender";
    private static final String FOLDER_MIME = "application/com.teltario.sharelink.folder";

    private final Context context;
    private final Connection connection;
    private Handler handler;
    private String senderInfo;
    private FileInfo manifestFile;
    private SendManifest manifest;
    private volatile boolean stopped = false;

    public FileSender(Context context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    public final void setSenderInfo(String senderInfo) {
        this.senderInfo = senderInfo;
    }

    public final void prepare(Handler handler, int totalFiles) {
        this.handler = handler;
        Log.d(TAG, "files to send: " + totalFiles);
    }

    public final void send(FileInfo manifestFile, SendManifest manifest) {
        this.manifestFile = manifestFile;
        this.manifest = manifest;
        new Thread(this, TAG).start();
    }

    /**
     * Ends the transfer by closing the connection; the item being sent is reported canceled.
     */
    public final void stop() {
        stopped = true;
        try {
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        ShareItem current = null;
        // open folders, so a ".." entry completes the folder it closes
        ArrayList<ShareItem> folders = new ArrayList<ShareItem>();
        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            handler.obtainMessage(200).sendToTarget();
            handler.obtainMessage(202, Long.valueOf(System.currentTimeMillis())).sendToTarget();

            byte[] json = readAll(manifestFile.stream);
            JSONObject root = new JSONObject(new String(json, "UTF-8"));
            String session = root.optString("sessionUUID");
            ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
            flatten(root.optJSONArray("items"), "", "", entries);

            current = new ShareItem();
            current.setId(session + ":list");
            current.setName(manifestFile.name);
            current.setMimeType(manifestFile.mimeType);
            current.setTotalSize(json.length);
            JSONObject header = new JSONObject();
            header.put("sender", ((GlobalVariable) context.getApplicationContext()).deviceModel);
            header.put("info", senderInfo);
            header.put("backup", manifest.cancelled);
            sendItem(in, out, current, header, new ByteArrayInputStream(json));

            for (int k = 0; k < entries.size(); k++) {
                ContentItem content = manifest.nextItem();
                if (content == null || stopped) {
                    break;
                }
                JSONObject entry = entries.get(k);
                current = new ShareItem();
                current.setId(session + ":" + entry.getString("id"));
                current.setRootId(entry.getString("rootId").length() == 0 ? "" : session + ":" + entry.getString("rootId"));
                current.setParentId(entry.getString("parentId").length() == 0 ? "" : session + ":" + entry.getString("parentId"));
                current.setIndex(k);
                // the picked item's URI, so its history row opens it
                current.setUriString(content.mUri.toString());
                current.setName(entry.optString("name"));
                current.setContentType(ConstantValue.ContentType.fromValue(entry.optInt("SLType")));
                current.setTotalSize(entry.optLong("length"));
                InputStream stream = null;
                if (current.getContentType() == ConstantValue.ContentType.TYPE_FOLDER) {
                    current.setMimeType(FOLDER_MIME);
                    // a folder's bytes are counted by its files; its size goes to history through
                    // the base offset
                    current.setBaseOffset(current.getTotalSize());
                    current.setTotalSize(0);
                } else {
                    FileInfo info = FileInfo.create(context, content.mUri, content.type, "");
                    current.setMimeType(info.mimeType);
                    stream = info.stream;
                }
                header = new JSONObject();
                if ("..".equals(current.getName())) {
                    sendItem(in, out, null, header, null);
                    if (folders.size() > 0) {
                        ShareItem folder = folders.remove(folders.size() - 1);
                        if (folder.getState() == ShareItem.ShareItemState.PROCESSING) {
                            folder.setState(ShareItem.ShareItemState.COMPLETED);
                            post(folder);
                        }
                    }
                    continue;
                }
                sendItem(in, out, current, header, stream);
                if (current.getContentType() == ConstantValue.ContentType.TYPE_FOLDER) {
                    folders.add(current);
                }
            }
            current = null;
        } catch (IOException e) {
            Log.d(TAG, "transfer ended: " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (current != null && current.getState() != ShareItem.ShareItemState.COMPLETED) {
                if (stopped) {
                    current.setState(ShareItem.ShareItemState.CANCELED);
                } else {
                    current.setError(false, 108);
                }
                post(current);
            }
            for (int i = folders.size() - 1; i >= 0; i--) {
                ShareItem folder = folders.get(i);
                if (folder.getState() == ShareItem.ShareItemState.PROCESSING) {
                    if (stopped) {
                        folder.setState(ShareItem.ShareItemState.CANCELED);
                    } else {
                        folder.setError(false, 108);
                    }
                    post(folder);
                }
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
     * Sends one item and reports its states; item is null for a ".." entry, which is not
     * reported. A folder stays PROCESSING until its ".." entry is sent.
     */
    private void sendItem(DataInputStream in, DataOutputStream out, ShareItem item, JSONObject header,
            InputStream stream) throws IOException, JSONException {
        try {
            if (item != null) {
                header.put("name", item.getName());
                header.put("mime", item.getMimeType());
                header.put("length", item.getTotalSize());
                post(item);
            }
            out.writeUTF(header.toString());
            out.flush();
            int code = in.readInt();
            if (code == 0) {
                byte[] buffer = new byte[65536];
                long done = 0;
                int n;
                while (stream != null && (n = stream.read(buffer)) > 0) {
                    out.writeInt(n);
                    out.write(buffer, 0, n);
                    out.flush();
                    code = in.readInt();
                    if (code != 0) {
                        break;
                    }
                    done += n;
                    if (item != null) {
                        item.setProgress(done);
                        item.setState(ShareItem.ShareItemState.PROCESSING);
                        post(item);
                    }
                }
                if (code == 0) {
                    out.writeInt(0);
                    out.flush();
                    code = in.readInt();
                }
            }
            if (item == null) {
                return;
            }
            if (code == 108) {
                item.setState(ShareItem.ShareItemState.CANCELED);
            } else if (code != 0) {
                item.setError(false, code);
            } else if (item.getContentType() == ConstantValue.ContentType.TYPE_FOLDER) {
                item.setState(ShareItem.ShareItemState.PROCESSING);
                return;
            } else {
                item.setState(ShareItem.ShareItemState.COMPLETED);
            }
            post(item);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    private void post(ShareItem item) {
        handler.obtainMessage(205, new ShareItem(item)).sendToTarget();
    }

    /**
     * Lists the manifest's entries depth first, the order SendManifest hands its items out in,
     * each with the ids of its top-level item and of its folder.
     */
    static void flatten(JSONArray items, String rootId, String parentId, ArrayList<JSONObject> out)
            throws JSONException {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            String id = entry.getString("id");
            entry.put("rootId", rootId);
            entry.put("parentId", parentId);
            out.add(entry);
            flatten(entry.optJSONArray("items"), rootId.length() == 0 ? id : rootId, id, out);
        }
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        stream.close();
        return bytes.toByteArray();
    }
}
