/*
 * Builds, only when invoked, a text naming the captured response and its size, e.g. "Response: OK,
 * size: 42".
 */
package com.elnerel.Xplorf.utils;

final class ResponseMessage extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    final String $response;
    final long $size;

    ResponseMessage(String response, long size) {
        super(0);
        this.$response = response;
        this.$size = size;
    }

    public final String invoke() {
        return "Response: " + this.$response + ", size: " + this.$size;
    }
}
