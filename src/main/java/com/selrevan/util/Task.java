/*
 * A cancellable unit of work that starts when execute is called.
 */
package com.selrevan.util;

public interface Task<T> extends Cancelable {
    void execute();
}
