/*
 * Keeps one integer lifecycle state for each renderer and moves it through fixed steps, while
 * subclasses supply media work through the abstract and overridable hooks. Calls must run in the
 * order prepare, enable, start, and then stop, disable and release in reverse. Each step checks
 * the current state with Assertions.checkState before it writes the new state, and only then calls
 * its on-hook, so a hook always sees the new state.
 */
package com.selrevan.exoplayer;

import com.selrevan.exoplayer.Assertions;

public abstract class BaseRenderer {
    /**
     * 0 before prepare succeeds, 1 after prepare or disable, 2 after enable or stop, 3 after
     * start, and -1 after release; only the final methods in this class write it.
     */
    private int state;

    protected abstract boolean doPrepare(long j) throws PlayerException;

    protected abstract long getBufferedPositionUs();

    protected abstract long getPositionUs();

    public abstract Track getTrack(int i);

    public abstract int getTrackCount();

    protected abstract boolean isEnded();

    protected abstract boolean isReady();

    protected abstract void maybeThrowError() throws PlayerException;

    protected abstract void seekInternal(long j) throws PlayerException;

    public abstract void resetPosition(long j);

    public final int prepare(long j) throws PlayerException {
        Assertions.checkState(this.state == 0);
        // A false doPrepare leaves the state at 0, so prepare may be called again later; the
        // returned value tells the caller which case happened.
        this.state = doPrepare(j) ? 1 : 0;
        return this.state;
    }

    protected boolean isSourceReady() {
        return true;
    }

    protected MediaClock getMediaClock() {
        return null;
    }

    protected void onEnabled(int i, long j, boolean z) throws PlayerException {
    }

    protected void onDisabled() throws PlayerException {
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    protected void onReset() throws PlayerException {
    }

    protected final int getState() {
        return this.state;
    }

    public void handleMessage(int i, Object obj) throws PlayerException {
    }

    final void enable(int i, long j, boolean z) throws PlayerException {
        Assertions.checkState(this.state == 1);
        int i2 = 2;
        this.state = i2;
        onEnabled(i, j, z);
    }

    final void start() {
        // Starting an already started renderer returns at once without calling onStarted a second
        // time.
        if (this.state == 3) {
            return;
        }
        Assertions.checkState(this.state == 2);
        int i = 3;
        this.state = i;
        onStarted();
    }

    final void stop() {
        Assertions.checkState(this.state == 3);
        int i = 2;
        this.state = i;
        onStopped();
    }

    final void disable() throws PlayerException {
        Assertions.checkState(this.state == 2);
        int i = 1;
        this.state = i;
        onDisabled();
    }

    final void release() throws PlayerException {
        int i = this.state;
        // Release is allowed only from state 0 or 1, so an enabled or started renderer must first
        // be stopped and disabled, and a second release fails the check.
        Assertions.checkState(i != 2 && i != 3 && i != -1);
        int i2 = -1;
        this.state = i2;
        onReset();
    }
}
