package com.elnerel.Xplorf.utils;

import android.text.InputFilter;
import android.text.Spanned;

public final class NameFilter implements InputFilter {
    public static final Companion Companion = new Companion(null);
    private static final char[] RESERVED_CHARS = new char[]{'/', '?', '*', ':', '<', '>'};
    private final char[] reservedChars;

    public NameFilter(char[] reservedChars) {
        g.g0.d.k.e(reservedChars, "reservedChars");
        this.reservedChars = reservedChars;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        g.g0.d.k.e(source, "source");
        StringBuilder sb = null;
        for (int pos = start; pos < end; pos++) {
            char charAt = source.charAt(pos);
            if (g.a0.h_2.y(this.reservedChars, charAt)) {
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

    public NameFilter(char[] reservedChars, int mask, g.g0.d.g_2 marker) {
        this((mask & 1) != 0 ? RESERVED_CHARS : reservedChars);
    }

    public static final class Companion {
        private Companion() {
        }

        public final String sanitize(String str) {
            g.g0.d.k.e(str, "s");
            int length = str.length();
            StringBuilder sb = null;
            for (int i = 0; i < length; i++) {
                char charAt = str.charAt(i);
                if (g.a0.h_2.y(NameFilter.RESERVED_CHARS, charAt)) {
                    if (sb == null) {
                        String substring = str.substring(0, i);
                        g.g0.d.k.d(substring, "(this as java.lang.Strin…ing(startIndex, endIndex)");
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

        public Companion(g.g0.d.g_2 marker) {
            this();
        }
    }
}
