/*
 * Supplies the fixed log text that close logs when copy threads are still busy after its 15-second
 * deadline.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CloseTimeoutMessage extends Lambda<String> implements Function0<String> {
    public static final CloseTimeoutMessage INSTANCE = new CloseTimeoutMessage();

    CloseTimeoutMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "close: time-out waiting, stop";
    }
}
