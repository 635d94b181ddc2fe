package com.elnerel.Xplorf.FileSystem.prefetch;

import g.g0.c.Function0;
import g.g0.d.Lambda;

/**
 * Logged after every worker has been closed and joined.
 */
final class CloseDoneMessage extends Lambda<String> implements Function0<String> {
    public static final CloseDoneMessage INSTANCE = new CloseDoneMessage();

    CloseDoneMessage() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "close done";
    }
}
