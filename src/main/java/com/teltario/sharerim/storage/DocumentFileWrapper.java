package com.teltario.sharerim.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * A file or folder in a plain path or in a granted SAF tree (support DocumentFile).
 */
public final class DocumentFileWrapper {

    private final DocumentFile file;

    private DocumentFileWrapper(DocumentFile file) {
        this.file = file;
    }

    private static DocumentFileWrapper wrap(DocumentFile file) {
        return file == null ? null : new DocumentFileWrapper(file);
    }

    /**
     * The document a tree URI names: the tree's root, or the document inside the tree that the
     * URI's document part names ("content://.../tree/primary%3A/document/primary%3ADCIM%2Fa").
     * Null when that document is not found.
     */
    public static DocumentFileWrapper fromTreeUri(Context context, Uri uri) {
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);
        if (root == null) {
            return null;
        }
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        String docId = null;
        try {
            docId = DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            // a tree URI without a document part names the root
        }
        if (docId == null || docId.equals(treeId)) {
            return new DocumentFileWrapper(root);
        }
        if (!docId.startsWith(treeId)) {
            return null;
        }
        // walk down from the root, one path name at a time
        DocumentFile current = root;
        for (String name : docId.substring(treeId.length()).split("/")) {
            if (name.length() == 0) {
                continue;
            }
            current = current.findFile(name);
            if (current == null) {
                return null;
            }
        }
        return new DocumentFileWrapper(current);
    }

    public static DocumentFileWrapper fromDocumentUri(Context context, Uri uri) {
        return fromUri(context, uri);
    }

    /**
     * A file URI or a tree URI; any other content URI is one single document.
     */
    public static DocumentFileWrapper fromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return wrap(DocumentFile.fromFile(new File(uri.getPath())));
        }
        if (uri.getPathSegments().size() >= 2 && "tree".equals(uri.getPathSegments().get(0))) {
            return fromTreeUri(context, uri);
        }
        return wrap(DocumentFile.fromSingleUri(context, uri));
    }

    public DocumentFileWrapper findFile(String name) {
        return wrap(file.findFile(name));
    }

    public DocumentFileWrapper createDirectory(String name) {
        return wrap(file.createDirectory(name));
    }

    public DocumentFileWrapper createFile(String mimeType, String name) {
        return wrap(file.createFile(mimeType, name));
    }

    public DocumentFileWrapper[] listFiles() {
        DocumentFile[] children = file.listFiles();
        DocumentFileWrapper[] result = new DocumentFileWrapper[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = new DocumentFileWrapper(children[i]);
        }
        return result;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean delete() {
        return file.delete();
    }

    public String getName() {
        return file.getName();
    }

    public Uri getUri() {
        return file.getUri();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }
}
