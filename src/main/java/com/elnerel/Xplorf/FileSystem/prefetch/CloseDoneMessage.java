/*
 * Supplies the fixed log text that close logs after all copy threads are closed and joined.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CloseDoneMessage extends Lambda<String> implements Function0<String> {
    /**
     * Shared, stateless instance.
     */
    public static final CloseDoneMessage INSTANCE = new CloseDoneMessage();

    CloseDoneMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "close done";
    }
}
