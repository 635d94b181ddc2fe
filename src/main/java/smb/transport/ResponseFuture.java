/*
 * Hands one result from the reader side, which calls setResponse or setError, to a caller blocked
 * in awaitResponse; all three share lock. An error takes precedence over a response, whichever
 * arrived first.
 */
package smb.transport;

import smb.protocol.smb2.SmbHeader;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class ResponseFuture {
    private SmbHeader response;
    private IOException error;
    private final Object lock;

    public ResponseFuture() {
        this.lock = new Object();
    }

    public final void setResponse(SmbHeader response) {
        Intrinsics.e(response, "p");
        synchronized (this.lock) {
            this.response = response;
            this.lock.notifyAll();
        }
    }

    public final void setError(IOException error) {
        Intrinsics.e(error, "e");
        synchronized (this.lock) {
            this.error = error;
            this.lock.notifyAll();
        }
    }

    /**
     * Waits once for at most timeoutSeconds; a timeout of 0 blocks until notified, since
     * Object.wait(0) has no limit. If nothing has arrived after the wait it throws Timeout
     * expired, and an interrupt is wrapped in an IOException.
     */
    public final SmbHeader awaitResponse(int timeoutSeconds) throws IOException {
        synchronized (this.lock) {
            try {
                if (this.error != null) {
                    throw this.error;
                }

                if (this.response == null) {
                    this.lock.wait(((long) (timeoutSeconds * 1000)));
                    if (this.error != null) {
                        throw this.error;
                    } else if (this.response == null) {
                        throw new IOException("Timeout expired");
                    } else {
                        return this.response;
                    }
                }

                return this.response;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
