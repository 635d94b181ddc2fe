/*
 * Creates worker threads that all share the fixed name AsyncTask.
 */
package com.selrevan.util

import java.util.concurrent.ThreadFactory

internal object AsyncThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable?): Thread = Thread(r, "AsyncTask")
}
