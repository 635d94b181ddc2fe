/*
 * Zero-argument callback that always calls the wrapped callback with null.
 */
package com.elnerel.Xplorf.context

internal class NullResultCallback(private val callback: (String?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        callback(null)
    }
}
