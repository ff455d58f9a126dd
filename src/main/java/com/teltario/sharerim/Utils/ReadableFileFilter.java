/*
 * Accepts regular files the process can read, rejecting directories and unreadable files.
 */
package com.teltario.sharerim.Utils;

import java.io.File;
import java.io.FileFilter;

final class ReadableFileFilter implements FileFilter {
    ReadableFileFilter() {
    }

    @Override
    public final boolean accept(File pathName) {
        return pathName.isFile() && pathName.canRead();
    }
}
