/*
 * Supplies the fixed log text a copy thread logs before waiting for a chunk to write.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class WaitForWorkMessage extends Lambda<String> implements Function0<String> {
    public static final WaitForWorkMessage INSTANCE = new WaitForWorkMessage();

    WaitForWorkMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "wait for work";
    }
}
