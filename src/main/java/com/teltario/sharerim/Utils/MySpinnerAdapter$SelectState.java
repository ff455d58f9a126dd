package com.teltario.sharerim.Utils;

/**
 * ANY is the adapter's initial state; ALL switches the drop-down to deselect all.
 */
public enum MySpinnerAdapter$SelectState {
    STATE_SELECT_ANY,
    STATE_SELECT_ALL;
}
