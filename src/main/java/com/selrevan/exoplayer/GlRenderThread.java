/*
 * Runs an OpenGL ES 2 context on a dedicated thread that draws to a given Surface and executes
 * tasks queued by other threads. run() first sets up EGL, then loops: it takes immediate tasks
 * from a FIFO queue first, then delayed tasks whose nanoTime deadline has nearly passed, and
 * otherwise waits on the thread's own monitor. queueTask and queueDelayedTask add tasks and notify
 * that monitor. runSyncTask blocks the caller until a SyncTask signals completion. shutdown
 * interrupts the loop, and the finally block of run() tears down the EGL objects.
 */
package com.selrevan.exoplayer;

import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

abstract class GlRenderThread extends Thread {
    private final Surface surface;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    /**
     * Immediate tasks; they are guarded by this thread object's monitor and always run before any
     * delayed task.
     */
    private final Queue<GlTask> pendingTasks = new ArrayDeque<>(5);
    /**
     * Delayed tasks are scanned linearly in insertion order; the first one that is due wins, not
     * the one with the earliest deadline.
     */
    private final List<DelayedTask> delayedTasks = new ArrayList<>(5);
    private int width;
    private int height;

    GlRenderThread(Surface surface) {
        super("GL renderer");
        this.surface = surface;
    }

    private EGLConfig chooseEglConfig() {
        int[] configsCount = new int[]{0};
        EGLConfig[] configs = new EGLConfig[1];
        // RGB565, no alpha, depth or stencil, OpenGL ES 2 renderable
        int[] configSpec = new int[]{12324, 5, 12323, 6, 12322, 5, 12321, 0, 12352, 4, 12325, 0, 12326, 0, 12344};
        // The call must succeed and return exactly one config; anything else throws.
        if (!this.egl.eglChooseConfig(this.eglDisplay, configSpec, configs, 1, configsCount) || configsCount[0] != 1) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        } else {
            return configs[0];
        }
    }

    private static EGLSurface createWindowSurface(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig, Object surface) {
        EGLSurface result = null;

        try {
            // A rejected surface is returned as null, and initEgl treats null as a failure.
            result = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, (int[]) null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void drawQuad() {
        GLES20.glDrawArrays(5, 0, 4);
    }

    private static String formatErrorMessage(String error, int value) {
        return error + " failed: " + value;
    }

    private void initEgl() {
        this.egl = (EGL10) EGLContext.getEGL();
        this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        } else {
            int[] version = new int[2];
            if (!this.egl.eglInitialize(this.eglDisplay, version)) {
                throw new RuntimeException("eglInitialize failed");
            } else {
                EGLConfig eglConfig = this.chooseEglConfig();
                // EGL_CONTEXT_CLIENT_VERSION 2
                int[] attr_list = new int[]{12440, 2, 12344};
                this.eglContext = this.egl.eglCreateContext(this.eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attr_list);
                // EGL_NO_CONTEXT is mapped to null so that a single null check covers both kinds
                // of failure; failWithEglError always throws, so the code below runs only with a
                // valid context.
                if (this.eglContext == EGL10.EGL_NO_CONTEXT) {
                    this.eglContext = null;
                }

                if (this.eglContext == null) {
                    this.failWithEglError("createContext");

                    assert false;
                }

                this.eglSurface = createWindowSurface(this.egl, this.eglDisplay, eglConfig, this.surface);
                if (this.eglSurface == EGL10.EGL_NO_SURFACE) {
                    this.eglSurface = null;
                }

                if (this.eglSurface == null) {
                    SampleSource.log(GLUtils.getEGLErrorString(this.egl.eglGetError()));
                    this.failWithEglError("createWindowSurface failed");

                    assert false;
                }

                // The context must be current on this thread before any GLES20 call inside a task.
                if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                    logEglError("EGLHelper", "eglMakeCurrent", this.egl.eglGetError());
                    this.failWithEglError("makeCurrent failed");

                    assert false;
                }

            }
        }
    }

    private static void logEglError(String tag, String func, int error) {
        Log.w(tag, formatErrorMessage(func, error));
    }

    private void failWithEglError(String func) {
        throwEglException(func, this.egl.eglGetError());
    }

    private static void throwEglException(String func, int error) {
        String errorMsg = formatErrorMessage(func, error);
        throw new RuntimeException(errorMsg);
    }

    final void swapBuffers() {
        // Each swap draws the quad first, so callers only need to have set up state such as the
        // viewport.
        drawQuad();
        if (!this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
            int error = this.egl.eglGetError();
            switch (error) {
                // EGL_SUCCESS
                case 12288:
                    break;
                default:
                    logEglError("GLThread", "eglSwapBuffers", error);
                    break;
            }
        }

    }

    /**
     * join waits on this same monitor, which releases the lock so the render thread can leave its
     * synchronized block; the notify wakes a thread blocked in wait(), and the interrupt ends the
     * loop.
     */
    public synchronized void shutdown() {
        this.clearQueues();

        try {
            this.interrupt();
            this.notify();
            this.join(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    synchronized void clearQueues() {
        this.pendingTasks.clear();
        this.delayedTasks.clear();
    }

    /**
     * The lock on the task is taken before queueing, so the render thread's synchronized execute
     * cannot signal before this thread is waiting. The loop rechecks done and stops if the render
     * thread has died, so the caller does not wait forever.
     */
    void runSyncTask(SyncTask task) throws InterruptedException {
        synchronized (task) {
            task.done = false;
            this.queueTask(task);

            do {
                task.wait(0L, 1000);
            } while (!task.done && this.isAlive());

        }
    }

    synchronized void queueTask(GlTask task) {
        this.pendingTasks.add(task);
        this.notify();
    }

    synchronized void queueDelayedTask(DelayedTask task) {
        this.delayedTasks.add(task);
        this.notify();
    }

    void resize(int width, int height) {
        // A redraw happens only after an earlier nonzero size and only when the size actually
        // changes; the very first resize just sets the viewport.
        boolean redraw = this.height != 0 && (this.width != width || this.height != height);
        this.width = width;
        this.height = height;

        try {
            this.runSyncTask(new SyncTask() {
                @Override
                public void execute(GlRenderThread glThread) {
                    GLES20.glViewport(0, 0, width, height);
                    // Completion is signalled before the redraw swaps, so the caller of resize may
                    // resume while both swaps are still running.
                    super.execute(glThread);
                    if (redraw) {
                        // Two swaps are issued so that both buffers of a double-buffered surface
                        // are redrawn at the new size.
                        for (int i = 0; i < 2; ++i) {
                            GlRenderThread.this.swapBuffers();
                        }
                    }

                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        try {
            try {
                this.initEgl();

                while (!this.isInterrupted()) {
                    GlTask task = null;
                    synchronized (this) {
                        while (true) {
                            if (!this.isInterrupted()) {
                                // An interrupt found inside the wait loop leads to the break below
                                // with task still null, and the outer loop then exits.
                                if (null != (task = this.pendingTasks.poll())) {
                                    break;
                                }

                                if (!this.delayedTasks.isEmpty()) {
                                    long time = System.nanoTime();
                                    int waitDuration = 2147483647;

                                    for (int i = 0; i < this.delayedTasks.size(); ++i) {
                                        DelayedTask t = this.delayedTasks.get(i);
                                        long dt = t.deadline - time;
                                        // A delayed task counts as due when its deadline is at
                                        // most 1000 ns away, so it can run up to one microsecond
                                        // early.
                                        if (dt <= 1000L) {
                                            task = t;
                                            break;
                                        }

                                        // The wait is capped at one second, which also keeps the
                                        // value inside int range. For example, a deadline 2.5 ms
                                        // away gives 2500000 ns, which becomes wait(2, 500000).
                                        waitDuration = Math.min(waitDuration, (int) Math.min(dt, 1000000000L));
                                    }

                                    if (null != task) {
                                        this.delayedTasks.remove(task);
                                        break;
                                    }

                                    // When the nearest deadline is 1000 ns or less, the loop
                                    // rescans without waiting.
                                    if (waitDuration > 1000) {
                                        // waitDuration is in nanoseconds: split into milliseconds and remaining nanoseconds
                                        this.wait((long) (waitDuration / 1000000), waitDuration % 1000000);
                                    }
                                    continue;
                                }

                                // With no tasks at all, the thread sleeps until queueTask,
                                // queueDelayedTask or shutdown notifies it.
                                this.wait();
                            }
                            break;
                        }
                    }


                    if (null != task) {
                        // Tasks run outside the monitor, so other threads can queue new work while
                        // a task executes.
                        task.execute(this);
                    }
                }
            } catch (RuntimeException e) {
                // A RuntimeException, including an EGL setup failure, ends the thread after it is
                // printed; an interrupt during wait ends the thread silently.
                e.printStackTrace();
            } catch (InterruptedException e) {
            }
        } finally {
            if (this.eglSurface != null) {
                // The surface is unbound before it is destroyed, and the context is destroyed
                // before the display is terminated; each step is skipped if its object was never
                // created.
                this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
            }

            if (this.eglContext != null && !this.egl.eglDestroyContext(this.eglDisplay, this.eglContext)) {
                Log.e("EGL render", "Failed to destroy context");
            }

            if (this.eglDisplay != null) {
                this.egl.eglTerminate(this.eglDisplay);
            }

        }

    }

    public interface GlTask {
        void execute(GlRenderThread thread);
    }

    public abstract static class SyncTask implements GlTask {
        boolean done;

        @Override
        public synchronized void execute(GlRenderThread glThread) {
            // Subclasses must call super.execute to release the thread waiting in runSyncTask;
            // without it, that thread waits until the render thread dies.
            this.done = true;
            this.notify();
        }
    }

    abstract static class DelayedTask implements GlTask {
        /**
         * The deadline uses System.nanoTime units, since run() compares it against nanoTime.
         */
        long deadline;
    }
}
