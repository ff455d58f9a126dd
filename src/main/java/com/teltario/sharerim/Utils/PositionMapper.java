/*
 * Callback that maps one int position to another int position.
 */
package com.teltario.sharerim.Utils;

public interface PositionMapper {
    int remapPosition(int position);
}
