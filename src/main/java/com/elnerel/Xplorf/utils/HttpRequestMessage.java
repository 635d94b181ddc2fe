package com.elnerel.Xplorf.utils;

final class HttpRequestMessage extends g.g0.d.l<String> implements g.g0.c.a<String> {
    public static final HttpRequestMessage INSTANCE = new HttpRequestMessage();

    HttpRequestMessage() {
        super(0);
    }

    public final String d() {
        Thread currentThread = Thread.currentThread();
        g.g0.d.k.d(currentThread, "Thread.currentThread()");
        return "HTTP request @" + currentThread.getName();
    }
}
