/*
 * Tests whether a character is a hex digit: '0' to '9', or 'a' to 'f' in either case.
 */
package com.elnerel.Xplorf.storage;

public final class Hex {
    public static final boolean isHexDigit(char ch) {
        return isHexChar(ch);
    }

    private static final boolean isHexChar(char c) {
        if ('0' <= c && '9' >= c) {
            return true;
        }
        char lower = Character.toLowerCase(c);
        return 'a' <= lower && 'f' >= lower;
    }
}
