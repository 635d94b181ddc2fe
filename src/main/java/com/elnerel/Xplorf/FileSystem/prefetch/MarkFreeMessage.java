/*
 * Supplies the fixed log text a copy thread logs while marking itself free under the stream lock.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MarkFreeMessage extends Lambda<String> implements Function0<String> {
    public static final MarkFreeMessage INSTANCE = new MarkFreeMessage();

    MarkFreeMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "mark as free";
    }
}
