/*
 * Implements an OutputStream that splits each write into chunks and hands them to up to three
 * worker threads. Each worker writes through its own ChunkWriter at the chunk's stream offset.
 * While holding the stream lock, write offers data to the first idle worker, which copies at most
 * its buffer size, takes the current offset and advances it. Workers notify that same lock when
 * they become idle or fail, and a stored failure is rethrown by later write or close calls. close
 * waits up to 15 seconds for the workers to go idle, then interrupts, closes and joins them.
 */
package com.elnerel.Xplorf.FileSystem.prefetch;

import com.selrevan.util.CommonUtilsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ThreadedCopyStream extends OutputStream {
    /**
     * Offset of the next byte handed out; it changes only in offer, which runs while write holds
     * the stream lock, so chunk offsets are contiguous and never overlap.
     */
    private long offset;
    /**
     * Stream lock: write holds it while distributing data, workers notify it, and write and close
     * wait on it.
     */
    private final Object lock = new Object();
    /**
     * Set on a worker thread and read by the writing thread, hence volatile.
     */
    private volatile IOException error;

    public static final Logger LOG = new Logger(null);

    /**
     * Each worker opens its own writer; getBufferSize fixes that worker's buffer size and so the
     * largest chunk passed to writeChunk.
     */
    public interface ChunkWriter extends Closeable {
        int getBufferSize();

         void writeChunk(long offset, byte[] buf, int offs, int len) throws IOException;
    }

    public static final class Logger {
        private Logger() {
        }

        public Logger(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * emit never invokes the supplier, so no message text is built and log has no effect.
         */
        public static final void log(Logger logger, Function0 msg) {
            logger.emit(msg);
        }

        private final void emit(Function0<String> msg) {
            // Debug output is disabled
        }
    }

    /**
     * Called once per worker during this class's constructor, so it runs before a subclass
     * constructor body and cannot rely on fields that body sets.
     */
    protected abstract ChunkWriter openWriter() throws IOException;

    /**
     * pendingLength is -1 until the thread first marks itself free, 0 while idle, and the chunk
     * length while a chunk is queued or being written.
     */
    final class CopyThread extends Thread {
        private final ChunkWriter writer;

        public CopyThread(int id) throws IOException {
            super("Copy thread " + id);
            writer = openWriter();
            buffer = new byte [writer.getBufferSize()];
            pendingLength = -1;
        }

        private final byte[] buffer;
        private volatile int pendingLength;

        private long chunkOffset;
        private final Object lock = new Object();

        /**
         * Needs the stream lock, so a worker can only mark itself free while write is waiting or
         * not running; the notify wakes a waiting write.
         */
        private void markFree() {
            synchronized (ThreadedCopyStream.getLock(ThreadedCopyStream.this)) {
                Logger.log(LOG, MarkFreeMessage.INSTANCE);
                pendingLength = 0;
                ThreadedCopyStream.getLock(ThreadedCopyStream.this).notify();
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // If offer fills the buffer before this thread takes its own lock, the loop
                    // below sees a nonzero length and does not wait.
                    markFree();

                    try {
                        synchronized (lock) {
                            Logger.log(LOG, WaitForWorkMessage.INSTANCE);
                            while (pendingLength == 0) {
                                lock.wait();
                            }

                            class GotMessage extends Lambda<String> implements Function0<String> {
                                GotMessage() {
                                    super(0);
                                }

                                @Override
                                public final String invoke() {
                                    return "got " + getPendingLength(CopyThread.this) + " @offs " + getChunkOffset(CopyThread.this);
                                }
                            }

                            Logger.log(LOG, new GotMessage());
                        }
                    } catch (InterruptedException ignore) {
                        Logger.log(LOG, InterruptedMessage.INSTANCE);
                        break;
                    }

                    try {
                        // Runs outside the worker lock; offer leaves the buffer alone meanwhile
                        // because pendingLength stays nonzero until the next markFree.
                        writer.writeChunk(chunkOffset, buffer, 0, pendingLength);
                    } catch (IOException e) {
                        // Wakes a write waiting on the stream lock so that its next pass rethrows
                        // the error; this worker then ends.
                        error = e;
                        synchronized (ThreadedCopyStream.getLock(ThreadedCopyStream.this)) {
                            ThreadedCopyStream.getLock(ThreadedCopyStream.this).notify();
                        }
                        break;
                    }
                }
            } finally {
                markFree();
                Logger.log(LOG, FinishedMessage.INSTANCE);
            }
        }

        /**
         * Also true for -1, before the thread has first run markFree.
         */
        public final boolean hasPending() {
            return pendingLength != 0;
        }

        /**
         * The interrupt ends the wait in run with InterruptedException, and a worker that is
         * mid-write throws on its next wait; the notify alone would only loop back.
         */
        public final void stopThread() {
            synchronized (lock) {
                interrupt();
                lock.notify();
            }
        }

        public final void closeAndJoin() {
            CommonUtilsKt.closeSliently(writer);
            try {
                join(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public final ChunkWriter getWriter() {
            return this.writer;
        }

        /**
         * Returns the number of bytes taken, or 0 when busy. Example: with a 4096-byte buffer, len
         * 10000 and offset 0, it takes 4096 bytes at offset 0 and sets the offset to 4096.
         */
        public final int offer(byte[] bytes, int off, int len) {
            int free = 0;
            synchronized (lock) {
                if (pendingLength == 0) {
                    pendingLength = Math.min(buffer.length, len);
                    System.arraycopy(bytes, off, buffer, 0, pendingLength);
                    chunkOffset = ThreadedCopyStream.getOffset(ThreadedCopyStream.this);
                    ThreadedCopyStream.setOffset(ThreadedCopyStream.this, ThreadedCopyStream.getOffset(ThreadedCopyStream.this) + pendingLength);
                    lock.notify();
                    free = pendingLength;
                }
            }

            return free;
        }
    }

    private final ArrayList<CopyThread> threads = new ArrayList<>(3);

    public ThreadedCopyStream() throws IOException {
        // A failure on the first worker fails construction, with a non-IOException wrapped using
        // only its message; a later failure keeps the workers already made.
        for (int i = 0; i < 3; i++) {
            try {
                threads.add(new CopyThread(i));
            } catch (Exception e) {
                if (threads.isEmpty()) {
                    throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
                }
                break;
            }
        }

        class ThreadCountMessage extends Lambda<String> implements Function0<String> {
            ThreadCountMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "treads: " + getThreads(ThreadedCopyStream.this).size();
            }
        }

        Logger.log(LOG, new ThreadCountMessage());


        Iterator<CopyThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            Thread t = iterator.next();
            t.start();
        }
    }

    @Override
    public void write(int b) throws IOException {
        fail(b);
    }

    private void checkError() throws IOException {
        IOException e = error;
        if (e != null) throw e;
    }

    public Void fail(int b) throws IOException {
        throw new IOException();
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");

        try {
            synchronized (lock) {
                while (len > 0) {
                    checkError();

                    boolean accepted = false;
                    for (Iterator<CopyThread> iterator = threads.iterator(); iterator.hasNext();) {
                        CopyThread t = iterator.next();
                        int written = t.offer(buffer, off, len);
                        if (written > 0) {
                            Logger.log(LOG, new WorkSetMessage(t));

                            len -= written;
                            off += written;
                            accepted = true;
                            break;
                        }
                    }

                    if (!accepted) {
                        Logger.log(LOG, MainStartWaitMessage.INSTANCE);
                        // No worker is idle, so this releases the stream lock for up to 100 ms to
                        // let workers run markFree, whose notify ends the wait early.
                        lock.wait(100L);
                        Logger.log(LOG, MainWaitEndMessage.INSTANCE);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        flush();
        checkError();

        long timeout = System.currentTimeMillis();
        long endTime = timeout + 15000;

        boolean failed;
        while (true) {
            boolean waitMore = false;
            Iterator<CopyThread> iterator = threads.iterator();
            while (iterator.hasNext()) {
                CopyThread t = iterator.next();
                if (t.hasPending()) {
                    waitMore = true;

                    try {
                        Logger.log(LOG, new CloseWaitMessage(t));
                        synchronized (lock) {
                            // Waits up to 50 ms per busy worker, then rechecks all workers until
                            // none is busy or the 15-second deadline passes.
                            lock.wait(50L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!waitMore) {
                Logger.log(LOG, CloseAllFinishedMessage.INSTANCE);

                failed = false;
                break;
            }

            if (System.currentTimeMillis() > endTime) {
                Logger.log(LOG, CloseTimeoutMessage.INSTANCE);

                failed = true;
                break;
            }
        }

        Iterator<CopyThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            CopyThread t = iterator.next();
            // Workers are stopped even after a timeout, and all are interrupted before any is
            // closed and joined.
            t.stopThread();
        }

        Logger.log(LOG, CloseClosingThreadsMessage.INSTANCE);
        iterator = threads.iterator();
        while (iterator.hasNext()) {
            CopyThread t = iterator.next();
            t.closeAndJoin();
        }

        Logger.log(LOG, CloseDoneMessage.INSTANCE);

        if (failed) {
            throw new IOException("Failed to stop copy threads");
        }
    }

    public final int getBufferSize() {
        // Reads the first worker; the constructor guarantees that one exists.
        return threads.get(0).getWriter().getBufferSize();
    }

    public static final long getOffset(ThreadedCopyStream stream) {
        return stream.offset;
    }

    public static final void setOffset(ThreadedCopyStream stream, long offset) {
        stream.offset = offset;
    }

    public static final Object getLock(ThreadedCopyStream stream) {
        return stream.lock;
    }

    public static final ArrayList getThreads(ThreadedCopyStream stream) {
        return stream.threads;
    }

    public static final void setError(ThreadedCopyStream stream, IOException error) {
        stream.error = error;
    }

    public static final int getPendingLength(CopyThread thread) {
        return thread.pendingLength;
    }

    public static final long getChunkOffset(CopyThread thread) {
        return thread.chunkOffset;
    }
}
