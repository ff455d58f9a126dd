package com.teltario.sharerim.Records;

/**
 * Passed to ShareItem observers to say which part of the item changed.
 */
public enum ShareItem$EventElement {
    THUMBNAIL,
    PROGRESS,
    COMPLETE,
    ERROR
}
