/*
 * Read-only check of cancellation; BackgroundTask passes itself as one to its work.
 */
package com.selrevan.util;

public interface CancelStatus {
    boolean isCancelled();
}
