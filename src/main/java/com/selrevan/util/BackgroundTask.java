/*
 * Runs doInBackground on an executor and reports its outcome through callbacks. executeOn submits
 * a Callable that, in a finally block, posts postRunnable through postDelayedOnUi. Guarded by
 * finished, that runnable passes the result to onPostExecute or an exception to onError, or calls
 * onCancelled, and then calls onDone. cancel sets the flag read by isCancelled, interrupts the
 * future and may post the same runnable early. A task can be submitted only once, and await
 * requires it to have been submitted.
 */
package com.selrevan.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class BackgroundTask<T> implements Task<T> {
    /**
     * Set only by cancel. doInBackground receives this task as its CancelStatus and can poll it.
     */
    private boolean cancelled;
    private final Function1<CancelStatus, T> doInBackground;
    private final AbstractExecutorService executor;
    /**
     * Lets postRunnable run its callbacks once, even when both cancel and completion post it.
     */
    private boolean finished;
    private Future<T> f;
    private final Function1<Exception, Unit> onError;
    private Function1<? super CancelStatus, Unit> onDone;
    private final Function0<Unit> onCancelled;
    private final Runnable postRunnable;
    private final String threadName;

    /**
     * When execute is true the task is submitted immediately, on executor or on the background
     * executor if executor is null.
     */
    @SuppressWarnings("unchecked")
    public BackgroundTask(Function1<? super CancelStatus, ? extends T> doInBackground, Function0<Unit> onCancelled, Function1<? super Exception, Unit> onError, Function1<? super CancelStatus, Unit> onDone, boolean execute, String threadName, AbstractExecutorService executor, final Function1<? super T, Unit> onPostExecute) {
        this.doInBackground = (Function1<CancelStatus, T>) doInBackground;
        this.onCancelled = onCancelled;
        this.onError = (Function1<Exception, Unit>) onError;
        this.onDone = onDone;
        this.threadName = threadName;
        this.executor = executor;
        this.postRunnable = new Runnable() {
            @Override
            public final void run() {
                if (!finished) {
                    if (!isCancelled()) {
                        try {
                            onPostExecute.invoke(f.get());
                        } catch (ExecutionException e) {
                            Exception error = e;
                            Throwable cause = e.getCause();
                            if (cause instanceof Exception) {
                                error = (Exception) cause;
                            }
                            Function1<Exception, Unit> errorHandler = BackgroundTask.this.onError;
                            if (errorHandler == null || errorHandler.invoke(error) == null) {
                                throw sneakyThrow(error);
                            }
                        } catch (Exception e) {
                            Function1<Exception, Unit> errorHandler = BackgroundTask.this.onError;
                            if (errorHandler == null || errorHandler.invoke(e) == null) {
                                throw sneakyThrow(e);
                            }
                        }
                    } else {
                        Function0<Unit> cancelHandler = BackgroundTask.this.onCancelled;
                        if (cancelHandler != null) {
                            Unit result = cancelHandler.invoke();
                        }
                    }
                    // onDone is invoked with this task and then cleared, so it runs at most once.
                    clearOnDone();
                    finished = true;
                }
            }
        };
        if (execute) {
            execute();
        }
    }

    private final void clearOnDone() {
        Function1<? super CancelStatus, Unit> l = this.onDone;
        if (l != null) {
            l.invoke(this);
        }
        this.onDone = null;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        if (this.f != null && !this.f.isDone()) {
            this.f.cancel(true);
            // Posts only when a cancel or done listener exists; onPostExecute is skipped either
            // way because cancelled is now true.
            if (this.onCancelled != null || this.onDone != null) {
                CommonUtilsKt.postDelayedOnUi(0, this.postRunnable);
            }
        }
    }

    @Override
    public void execute() {
        AbstractExecutorService exec = this.executor;
        if (exec == null) {
            exec = CommonUtilsKt.getBackgroundExecutor();
        }
        executeOn(exec);
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Blocks up to timeout milliseconds for the result. On success, postRunnable is passed to
     * removeUiCallbacks, and a timeout returns null. Interruption or a failed task is rethrown
     * unchecked, without unwrapping the ExecutionException.
     */
    public T await(int timeout) {
        T t;
        if (this.f != null) {
            try {
                t = this.f.get((long) timeout, TimeUnit.MILLISECONDS);
                CommonUtilsKt.removeUiCallbacks(this.postRunnable);
            } catch (TimeoutException unused) {
                t = null;
            } catch (InterruptedException | ExecutionException e) {
                throw sneakyThrow(e);
            }
        } else {
            throw new IllegalStateException(("Task not executed: " + this.threadName).toString());
        }
        return t;
    }

    public final void executeOn(AbstractExecutorService exec) {
        // A non-null future means the task was already submitted, and the method throws
        // IllegalStateException.
        if (this.f == null) {
            synchronized (this) {
                Future<T> submitted = exec.submit(new Callable<T>() {
                    @Override
                    public final T call() {
                        // Renames the worker thread for the run and resets it to "---" afterwards,
                        // but only when threadName is given.
                        if (threadName != null) {
                            Thread currentThread = Thread.currentThread();
                            currentThread.setName(threadName);
                        }
                        try {
                            return doInBackground.invoke(BackgroundTask.this);
                        } finally {
                            if (threadName != null) {
                                Thread currentThread = Thread.currentThread();
                                currentThread.setName("---");
                            }
                            // Because this is in finally, the post happens after success, failure
                            // and interruption alike.
                            synchronized (BackgroundTask.this) {
                                CommonUtilsKt.postDelayedOnUi(0, postRunnable);
                                Unit unit = Unit.INSTANCE;
                            }
                        }
                    }
                });
                this.f = submitted;
                Unit unit = Unit.INSTANCE;
            }
            return;
        }
        throw new IllegalStateException("Already executed".toString());
    }

    // Fills in defaults for the arguments whose bits are set in mask.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BackgroundTask(Function1 doInBackground, Function0 onCancelled, Function1 onError, Function1 onDone, boolean execute, String threadName, AbstractExecutorService executor, Function1 onPostExecute, int mask, DefaultConstructorMarker marker) {
        // Bit 16 forces execute to true, and each other bit nulls its argument. doInBackground and
        // onPostExecute have no bit and are always passed through.
        this(doInBackground, (mask & 2) != 0 ? null : onCancelled, (mask & 4) != 0 ? null : onError, (mask & 8) != 0 ? null : onDone, (mask & 16) != 0 ? true : execute, (mask & 32) != 0 ? null : threadName, (mask & 64) != 0 ? null : executor, onPostExecute);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased, so the throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw.
        throw (E) thrown;
    }
}
