/*
 * IOException for out-of-memory failures, always carrying the message "Out of memory" and
 * optionally a cause.
 */
package com.selrevan.util;

import java.io.IOException;

public final class OutOfMemoryIOException extends IOException {
    public OutOfMemoryIOException() {
        super("Out of memory");
    }

    public OutOfMemoryIOException(Throwable t) {
        super("Out of memory", t);
    }
}
