/*
 * Builds, only when invoked, a label made of "HTTP request @" and the current thread's name. It
 * captures no state, so the single INSTANCE serves every caller.
 */
package com.elnerel.Xplorf.utils;

final class HttpRequestMessage extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    public static final HttpRequestMessage INSTANCE = new HttpRequestMessage();

    HttpRequestMessage() {
        super(0);
    }

    public final String invoke() {
        Thread currentThread = Thread.currentThread();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(currentThread, "Thread.currentThread()");
        return "HTTP request @" + currentThread.getName();
    }
}
