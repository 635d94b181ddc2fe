/*
 * Supplies the fixed log text that close logs once no copy thread has pending work.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CloseAllFinishedMessage extends Lambda<String> implements Function0<String> {
    /**
     * Shared stateless instance passed to Logger.log.
     */
    public static final CloseAllFinishedMessage INSTANCE = new CloseAllFinishedMessage();

    CloseAllFinishedMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "close: all threads finished";
    }
}
