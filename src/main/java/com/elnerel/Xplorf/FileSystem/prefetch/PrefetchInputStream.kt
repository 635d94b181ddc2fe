/*
 * Reads a stream through a pool of worker threads, each with its own Source and a buffer sized by
 * that source, so several consecutive blocks are fetched ahead in parallel. requestRead gives each
 * thread the next unclaimed block by advancing a shared position one buffer length. read drains
 * the current thread's buffer, re-arms that thread for a later block and moves round-robin to the
 * next thread. Each thread and the consumer hand off through a per-thread lock and workReady flag.
 * An IOException in any worker is stored in a shared field and rethrown by the consumer.
 */
package com.elnerel.Xplorf.FileSystem.prefetch

import com.selrevan.util.closeSliently
import com.selrevan.util.messageOrClassName
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

abstract class PrefetchInputStream(threadCount: Int, startPos: Long = 0) : InputStream() {
    private var position = startPos

    companion object LOG {
        // Debug logging is switched off; the message lambda is never invoked.
        private fun log(msg: () -> String) {}
    }

    interface Source : Closeable {
        fun bufferSize(): Int

        /**
         * Returns the number of bytes placed in buffer, or -1 at end of data; the worker keeps
         * calling it until its buffer is full or -1 arrives.
         */
        @Throws(IOException::class)
        fun read(position: Long, buffer: ByteArray, offset: Int, maxLength: Int): Int
    }

    @Throws(IOException::class)
    protected abstract fun openSource(): Source

    /**
     * The source is opened in the constructor, so creating a thread can throw.
     */
    private inner class ReaderThread(index: Int) : Thread("Copy thread " + index) {
        private val source = openSource()
        val buffer = ByteArray(source.bufferSize())
        /**
         * Written by the worker and read by the consumer; a value of 0 after awaitFree means end
         * of stream.
         */
        @Volatile var filled = 0

        private val lock = Object()
        private var workReady = false
        private var position = 0L

        fun closeAndJoin() {
            source.closeSliently()
            try {
                join(2000L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Claims the next block: with a 64 KiB buffer and a shared position of 128 KiB, this
         * thread reads from 128 KiB and the shared position becomes 192 KiB.
         */
        fun requestRead() {
            synchronized(lock) {
                workReady = true
                position = this@PrefetchInputStream.position
                this@PrefetchInputStream.position += buffer.size
                lock.notify()
            }
        }

        fun cancel() {
            synchronized(lock) {
                interrupt()
                lock.notify()
            }
        }

        /**
         * Rechecks the stored error after each wakeup, because a failing worker notifies without
         * clearing workReady.
         */
        fun awaitFree() {
            synchronized(lock) {
                while (workReady) {
                    lock.wait()
                    throwStoredError()
                }
            }
        }

        override fun run() {
            try {
                while (true) {
                    try {
                        LOG.log { "reading" }
                        filled = 0
                        do {
                            val read = source.read(position, buffer, filled, buffer.size - filled)
                            if (read == -1) {
                                // Marks end of stream, so read stops re-arming threads.
                                closed = true
                                LOG.log {"EOF"}
                                break
                            }
                            filled += read
                            position += read
                        } while (filled < buffer.size)
                        LOG.log { "read $filled" }
                    } catch (e: IOException) {
                        // Stored before the notify so the woken consumer finds it.
                        this@PrefetchInputStream.error = e
                        synchronized(lock) {
                            lock.notify()
                        }
                        break
                    }
                    try {
                        synchronized(lock) {
                            LOG.log { "mark as free" }
                            workReady = false
                            lock.notify()

                            LOG.log { "wait for work" }
                            // The loop tolerates spurious wakeups.
                            while (!workReady)
                                lock.wait()
                            LOG.log { "got work @offs $position" }
                        }
                    } catch (e: InterruptedException) {
                        LOG.log { "interrupted" }
                        break
                    }
                }
            } finally {
                LOG.log { "finished" }
            }
        }
    }

    /**
     * Keeps as many threads as could be created; a failure is rethrown only when no thread exists
     * yet, and an Exception other than IOException is wrapped in one.
     */
    private val threads: Array<ReaderThread> = ArrayList<ReaderThread>(threadCount).run {
        while (size < threadCount) {
            try {
                add(ReaderThread(size))
            } catch (t: Throwable) {
                if (isEmpty())
                    throw if (t is IOException) t
                        else (if (t is Exception) IOException(t.message) else (t as Error))
                break
            }
        }
        toTypedArray()
    }

    @Volatile private var error: IOException? = null
    @Volatile private var closed = false

    private var current = 0
    private var offset = 0

    init {
        // Blocks are claimed in index order, which matches the order read consumes them.
        threads.forEach {
            it.requestRead()
            it.start()
        }
    }

    private fun throwStoredError() {
        error?.let { throw it }
    }

    override fun available(): Int = if (!closed) 1 else 0

    /**
     * Interrupts workers that are waiting for work, closes their sources and waits up to two
     * seconds for each thread.
     */
    override fun close() {
        threads.forEach { it.cancel() }
        LOG.log { "close: closing threads" }
        threads.forEach { it.closeAndJoin() }
        LOG.log { "close done" }
    }

    override fun read(): Int {
        throw IOException()
    }

    override fun read(buf: ByteArray, off: Int, len: Int): Int {
        try {
            throwStoredError()
            val thread = threads[current]
            thread.awaitFree()
            val bufFilled = thread.filled
            if (bufFilled == 0) {
                LOG.log { "Stream EOF" }
                return -1
            }
            // With filled 100, offset 40 and len 100, cnt is 60, offset reaches 100 and the buffer
            // counts as exhausted.
            val cnt = min(bufFilled - offset, len)
            System.arraycopy(thread.buffer, offset, buf, off, cnt)
            offset += cnt
            if (offset==thread.filled) {
                thread.filled = 0
                offset = 0
                LOG.log { "thread exhausted $current" }
                // The re-armed thread claims the block after the one held by the last thread in
                // the pool.
                if (!closed)
                    thread.requestRead()
                current = (current + 1) % threads.size
            }
            return cnt
        } catch (e: InterruptedException) {
            e.printStackTrace()
            throw IOException(e.messageOrClassName)
        }
    }
}
