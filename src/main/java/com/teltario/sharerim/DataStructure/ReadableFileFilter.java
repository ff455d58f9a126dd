package com.teltario.sharerim.DataStructure;

import java.io.File;
import java.io.FileFilter;

/**
 * Only readable files and folders are listed, so unreadable ones never reach the manifest.
 */
final class ReadableFileFilter implements FileFilter {

    /**
     * Only accept files/folders which we can access.
     */
    @Override
    public final boolean accept(File file) {
        return file.canRead();
    }
}
