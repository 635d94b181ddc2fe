/*
 * Supplies the log text that close logs for each busy copy thread, naming that thread; the name is
 * read only when invoke runs.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CloseWaitMessage extends Lambda<String> implements Function0<String> {
    final ThreadedCopyStream.CopyThread thread;

    CloseWaitMessage(ThreadedCopyStream.CopyThread thread) {
        super(0);
        this.thread = thread;
    }

    @Override
    public final String invoke() {
        return "close: wait thread " + this.thread.getName() + " to finish";
    }
}
