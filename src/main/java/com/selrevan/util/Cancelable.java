/*
 * Adds a request to cancel on top of the CancelStatus query.
 */
package com.selrevan.util;

public interface Cancelable extends CancelStatus {
    void cancel();
}
