/*
 * Supplies the fixed log text a copy thread logs when its run loop ends, after its final markFree.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FinishedMessage extends Lambda<String> implements Function0<String> {
    public static final FinishedMessage INSTANCE = new FinishedMessage();

    FinishedMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "finished";
    }
}
