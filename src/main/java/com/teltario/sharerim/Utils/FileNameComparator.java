/*
 * Orders files by lower-cased name, so case is ignored and "apple" sorts before "Banana".
 */
package com.teltario.sharerim.Utils;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator<File> {
    FileNameComparator() {
    }

    @Override
    public final int compare(File object1, File object2) {
        return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
    }
}
