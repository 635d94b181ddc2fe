package com.selrevan.exoplayer.util;

import com.selrevan.exoplayer.Assertions;

import java.util.Arrays;

public final class PlayerUtil {

    /**
     * Compares two objects for equality, allowing one or both to be null.
     */
    public static boolean objectEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Returns the largest index in a sorted long array that corresponds to a value
     * less than {@code value}, or equal to it if {@code inclusive} is set.
     *
     * @see Arrays#binarySearch(long[], long)
     */
    public static int binarySearchFloor(long[] a, long value, boolean inclusive,
                                        boolean stayInBounds) {
        int index = Arrays.binarySearch(a, value);
        // A miss returns -(insertion point) - 1, so -(index + 2) is the element just below value.
        // For {10, 20, 30} and 25: -3 becomes 1 (the 20). A value below every element gives -1.
        index = index < 0 ? -(index + 2) : (inclusive ? index : index - 1);
        return stayInBounds ? Math.max(0, index) : index;
    }

    /**
     * Returns the smallest index in a sorted long array that corresponds to a value
     * greater than {@code value}, or equal to it if {@code inclusive} is set.
     */
    public static int binarySearchCeil(long[] a, long value, boolean inclusive,
                                       boolean stayInBounds) {
        int index = Arrays.binarySearch(a, value);
        // ~index is the insertion point, which is a.length when value exceeds every element. For
        // {10, 20, 30} and 25: ~(-3) = 2 (the 30).
        index = index < 0 ? ~index : (inclusive ? index : index + 1);
        return stayInBounds ? Math.min(a.length - 1, index) : index;
    }

    /**
     * Packs up to four characters into an integer, taking the low byte of each.
     *
     * @param chars The characters to be packed.
     * @return The packed integer value.
     */
    public static int packChars(CharSequence chars) {
        int length = chars.length();
        // Four 8-bit shifts fill the 32-bit int; a fifth would push out the first character.
        Assertions.checkArgument(length <= 4);
        int result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            result |= chars.charAt(i);
        }
        return result;
    }

    /**
     * Scales a timestamp by {@code multiplier / divisor}.
     */
    public static long scaleLongTimestamp(long timestamp, long multiplier, long divisor) {
        // A zero multiplier throws ArithmeticException here before any branch returns.
        if (divisor >= multiplier && divisor % multiplier == 0) {
            // The divisor is a multiple of the multiplier, so a single integer division
            // is enough.
            return timestamp / (divisor / multiplier);
        }
        if (divisor < multiplier && multiplier % divisor == 0) {
            // The multiplier is a multiple of the divisor, so a single integer
            // multiplication is enough.
            return timestamp * (multiplier / divisor);
        }
        // The ratio goes through double and the result truncates toward zero: 100 * 4 / 6 gives
        // 66.
        return (long) (timestamp * ((double) multiplier / divisor));
    }
}
