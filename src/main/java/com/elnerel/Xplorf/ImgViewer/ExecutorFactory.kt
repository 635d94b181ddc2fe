/*
 * Builds a new pool with no core threads and at most 12 threads, which stop after 30 idle seconds.
 * It queues up to 30 tasks, and a rejected task runs on the caller's thread.
 */
package com.elnerel.Xplorf.ImgViewer

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object ExecutorFactory : () -> ThreadPoolExecutor {
    override fun invoke() = ThreadPoolExecutor(
        0, 12, 30, TimeUnit.SECONDS,
        LinkedBlockingQueue(30),
        ThreadPoolExecutor.CallerRunsPolicy()
    ).also { it.allowCoreThreadTimeOut(true) }
}
