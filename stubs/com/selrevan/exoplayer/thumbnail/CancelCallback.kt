// Stands in for the missing player engine (com.selrevan.exoplayer): the base of the app's
// CancelSignal, which thumbnail extraction polls.
package com.selrevan.exoplayer.thumbnail

abstract class CancelCallback {
    abstract var isCancelled: Boolean
}
