/*
 * Supplies the fixed log text write logs after its wait for an idle copy thread ends.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MainWaitEndMessage extends Lambda<String> implements Function0<String> {
    public static final MainWaitEndMessage INSTANCE = new MainWaitEndMessage();

    MainWaitEndMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "main: wait end";
    }
}
