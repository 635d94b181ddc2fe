/*
 * Tests whether any bit of a mask is set in a flags value.
 */
package com.selrevan.unrar;

public final class BitFlags {
    public static final boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }
}
