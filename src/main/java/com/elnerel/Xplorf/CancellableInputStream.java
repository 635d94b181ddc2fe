/*
 * Wraps an input stream so that array reads fail once the shared CancelStatus reports
 * cancellation, which lets long image decodes abandon their source partway.
 */
package com.elnerel.Xplorf;

import com.selrevan.util.CancelStatus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CancellableInputStream extends FilterInputStream {
    final CancelStatus cancelStatus;

    CancellableInputStream(CancelStatus cancelStatus, InputStream is, InputStream source) {
        super(source);
        this.cancelStatus = cancelStatus;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A plain Exception, not an IOException, escapes undeclared, so callers catching only
        // IOException let it pass.
        if (cancelStatus.isCancelled()) throw sneakyThrow(new Exception("Cancel signal"));
        return super.read(b, off, len);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
