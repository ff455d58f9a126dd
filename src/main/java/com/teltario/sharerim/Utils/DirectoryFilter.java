/*
 * Accepts only directories whose names do not start with a dot, leaving hidden folders out.
 */
package com.teltario.sharerim.Utils;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
    DirectoryFilter() {
    }

    @Override
    public final boolean accept(File pathName) {
        String fName = pathName.getName();
        return pathName.isDirectory() && !fName.startsWith(".");
    }
}
