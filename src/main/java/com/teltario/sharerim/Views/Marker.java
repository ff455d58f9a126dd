/*
 * Declares an empty marker interface with no methods.
 */
package com.teltario.sharerim.Views;

public interface Marker {
}
