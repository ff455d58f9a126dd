/*
 * Watches one path and, on each event, flags the owning FilePickerLoader's content as changed so
 * it reloads; the superclass always gets mask 4034.
 */
package com.teltario.sharerim.Utils;

import android.os.FileObserver;

final class FileChangeObserver extends FileObserver {
    final FilePickerLoader loader;

    FileChangeObserver(FilePickerLoader filePickerLoader, String path, int mask) {
        super(path, 4034);
        this.loader = filePickerLoader;
    }

    @Override
    public final void onEvent(int event, String path) {
        this.loader.onContentChanged();
    }
}
