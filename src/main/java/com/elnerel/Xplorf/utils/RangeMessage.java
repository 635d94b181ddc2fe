package com.elnerel.Xplorf.utils;

final class RangeMessage extends g.g0.d.l<String> implements g.g0.c.a<String> {
    final String $range;

    RangeMessage(String range) {
        super(0);
        this.$range = range;
    }

    public final String d() {
        return "Range: " + this.$range;
    }
}
