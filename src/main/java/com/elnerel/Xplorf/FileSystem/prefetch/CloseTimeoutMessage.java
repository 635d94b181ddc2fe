package com.elnerel.Xplorf.FileSystem.prefetch;

import g.g0.c.Function0;
import g.g0.d.Lambda;

/**
 * Logged when close gives up after its 15 second limit, which then makes close throw.
 */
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
