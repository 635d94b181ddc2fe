/*
 * Builds, only when invoked, "Range: " followed by the captured range string, e.g. "Range:
 * bytes=0-99".
 */
package com.elnerel.Xplorf.utils;

final class RangeMessage extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    final String $range;

    RangeMessage(String range) {
        super(0);
        this.$range = range;
    }

    public final String invoke() {
        return "Range: " + this.$range;
    }
}
