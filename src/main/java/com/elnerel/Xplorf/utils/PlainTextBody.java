/*
 * HTTP response body of fixed bytes served as text/plain; each openStream call returns a new
 * stream that starts at the beginning of the same array.
 */
package com.elnerel.Xplorf.utils;

import java.io.ByteArrayInputStream;

public final class PlainTextBody extends HttpServer.HttpResponse {
    final byte[] bytes;
    private final String contentType = "text/plain";

    PlainTextBody(byte[] bytes) {
        super();
        this.bytes = bytes;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public ByteArrayInputStream openStream() {
        return new ByteArrayInputStream(this.bytes);
    }
}
