/*
 * Checked exception for player failures, built from a message or a cause, either of which must be
 * non-null.
 */
package com.selrevan.exoplayer;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerException extends Exception {
    public PlayerException(String str) {
        super(str);
        Intrinsics.checkNotNullParameter(str, "message");
    }

    public PlayerException(Throwable th) {
        super(th);
        Intrinsics.checkNotNullParameter(th, "cause");
    }
}
