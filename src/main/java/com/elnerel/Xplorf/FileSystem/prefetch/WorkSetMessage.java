/*
 * Supplies the log text that write logs after a copy thread accepts a chunk, naming that thread;
 * the name is read only when invoke runs.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WorkSetMessage extends Lambda<String> implements Function0<String> {
    final ThreadedCopyStream.CopyThread thread;

    WorkSetMessage(ThreadedCopyStream.CopyThread t) {
        super(0);
        this.thread = t;
    }

    @Override
    public final String invoke() {
        StringBuilder builder = (new StringBuilder()).append("work set to thread ");
        Thread t = this.thread;
        // Throws if the thread is null.
        Intrinsics.checkNotNullExpressionValue(t, "t");
        return builder.append(t.getName()).toString();
    }
}
