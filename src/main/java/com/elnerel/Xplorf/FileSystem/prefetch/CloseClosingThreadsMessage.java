/*
 * Supplies the fixed log text that close logs before it closes and joins the copy threads.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CloseClosingThreadsMessage extends Lambda<String> implements Function0<String> {
    /**
     * Shared stateless instance passed to Logger.log.
     */
    public static final CloseClosingThreadsMessage INSTANCE = new CloseClosingThreadsMessage();

    CloseClosingThreadsMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "close: closing threads";
    }
}
