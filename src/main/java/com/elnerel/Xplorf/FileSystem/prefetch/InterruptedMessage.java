/*
 * Supplies the fixed log text a copy thread logs when an interrupt ends its wait for work.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InterruptedMessage extends Lambda<String> implements Function0<String> {
    public static final InterruptedMessage INSTANCE = new InterruptedMessage();

    InterruptedMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "interrupted";
    }
}
