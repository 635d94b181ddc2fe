package com.elnerel.Xplorf.utils;

final class ResponseMessage extends g.g0.d.l<String> implements g.g0.c.a<String> {
    final String $response;
    final long $size;

    ResponseMessage(String response, long size) {
        super(0);
        this.$response = response;
        this.$size = size;
    }

    public final String d() {
        return "Response: " + this.$response + ", size: " + this.$size;
    }
}
