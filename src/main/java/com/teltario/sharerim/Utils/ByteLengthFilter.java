/*
 * Limits an input field to max bytes (15) in the platform default charset: filter works out how
 * many bytes remain once the bytes of dest outside the replaced range are counted, then rejects
 * the input, accepts it whole by returning null, or keeps the longest prefix of source that fits.
 */
package com.teltario.sharerim.Utils;

import android.text.InputFilter;
import android.text.Spanned;

final class ByteLengthFilter implements InputFilter {
    int max = 15;

    private ByteLengthFilter() {
    }

    ByteLengthFilter(final byte unused) {
        this();
    }

    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart,
            final int dend) {

        final int keep = max - (dest.toString().getBytes().length - dest.subSequence(dstart, dend).toString().getBytes().length);
        if (keep <= 0) {
            return "";
        } else if (keep >= source.subSequence(start, end).toString().getBytes().length) {
            return null; // keep original
        } else {
            int cut = start;
            while (cut < end) {
                // Advances one code point at a time, so surrogate pairs are kept whole.
                final int next = Math.min(end, cut + Character.charCount(Character.codePointAt(source, cut)));
                if (source.subSequence(start, next).toString().getBytes().length > keep) {
                    break;
                }
                cut = next;
            }
            return source.subSequence(start, cut);
        }
    }
}
