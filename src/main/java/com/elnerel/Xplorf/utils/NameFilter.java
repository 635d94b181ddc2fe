/*
 * Replaces reserved characters in file names with '_'. As an InputFilter it rewrites text being
 * typed or pasted into an edit field. It uses a given character set or, through the mask
 * constructor, the default set. Companion.sanitize applies the default set to a whole string.
 */
package com.elnerel.Xplorf.utils;

import android.text.InputFilter;
import android.text.Spanned;

public final class NameFilter implements InputFilter {
    public static final Companion Companion = new Companion(null);
    private static final char[] RESERVED_CHARS = new char[]{'/', '?', '*', ':', '<', '>'};
    private final char[] reservedChars;

    public NameFilter(char[] reservedChars) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reservedChars, "reservedChars");
        this.reservedChars = reservedChars;
    }

    /**
     * Returns null, which InputFilter treats as accepting the source unchanged, unless a reserved
     * character occurs from start up to end. In that case it returns that range with each reserved
     * character replaced.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
        StringBuilder sb = null;
        for (int pos = start; pos < end; pos++) {
            char charAt = source.charAt(pos);
            if (kotlin.collections.ArraysKt.contains(this.reservedChars, charAt)) {
                // The builder is created only at the first reserved character and seeded with the
                // clean prefix. E.g. for source "a:b" it starts as "a" at pos 1, then gets "_",
                // then "b", giving "a_b".
                if (sb == null) {
                    sb = new StringBuilder(source.subSequence(start, pos));
                }
                charAt = '_';
            }
            if (sb != null) {
                sb.append(charAt);
            }
        }
        return sb;
    }

    public NameFilter(char[] reservedChars, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 0 of mask set selects the default set RESERVED_CHARS.
        this((mask & 1) != 0 ? RESERVED_CHARS : reservedChars);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Applies the same lazy replacement to the whole string with the default set. A string
         * without reserved characters is returned as the same object, and "x/y*z" becomes "x_y_z".
         */
        public final String sanitize(String str) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "s");
            int length = str.length();
            StringBuilder sb = null;
            for (int i = 0; i < length; i++) {
                char charAt = str.charAt(i);
                if (kotlin.collections.ArraysKt.contains(NameFilter.RESERVED_CHARS, charAt)) {
                    if (sb == null) {
                        String substring = str.substring(0, i);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(substring, "(this as java.lang.Strin…ing(startIndex, endIndex)");
                        sb = new StringBuilder(substring);
                    }
                    charAt = '_';
                }
                if (sb != null) {
                    sb.append(charAt);
                }
            }
            if (sb != null) {
                String result = sb.toString();
                if (result != null) {
                    return result;
                }
            }
            return str;
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
