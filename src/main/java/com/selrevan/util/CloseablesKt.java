package com.selrevan.util;

public final class CloseablesKt {
    /**
     * Closes closeable; if original is non-null, a failure in close is passed with original to
     * addSuppressed instead of being thrown.
     */
    public static final void closeWith(AutoCloseable closeable, Throwable original) throws Exception {
        if (closeable != null) {
            if (original == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable e) {
                kotlin.ExceptionsKt.addSuppressed(original, e);
            }
        }
    }
}
