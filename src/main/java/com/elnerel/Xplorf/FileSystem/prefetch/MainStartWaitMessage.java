/*
 * Supplies the fixed log text write logs before waiting up to 100 ms for an idle copy thread.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MainStartWaitMessage extends Lambda<String> implements Function0<String> {
    public static final MainStartWaitMessage INSTANCE = new MainStartWaitMessage();

    MainStartWaitMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "main: start wait";
    }
}
