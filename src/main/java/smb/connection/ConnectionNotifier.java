/*
 * Fans connection events out to listeners. Idle and transfer events go to lists that can change at
 * any time, while close events go to the single owner given at construction. Each list is guarded
 * by locking on itself. Each notify method copies its list under that lock and then calls the
 * listeners outside it, so a listener may add or remove listeners during its callback without a
 * ConcurrentModificationException, and a slow listener never blocks registration.
 */
package smb.connection;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ConnectionNotifier {
    private final ArrayList<IdleListener> idleListeners;
    private final ArrayList<TransferListener> transferListeners;
    private final ConnectionClosedListener owner;

    public ConnectionNotifier(ConnectionClosedListener onConnectionClosed) {
        super();
        Intrinsics.checkNotNullParameter(onConnectionClosed, "onConnectionClosed");
        this.owner = onConnectionClosed;
        this.transferListeners = new ArrayList<>();
        this.idleListeners = new ArrayList<>();
    }

    /**
     * Forwards straight to the owner; no idle or transfer listener hears about closes.
     */
    public final void onConnectionClosed(String hostName, int port) {
        Intrinsics.checkNotNullParameter(hostName, "hostName");
        this.owner.onClosed(hostName, port);
    }

    /**
     * Listeners run on the caller's thread in registration order; one that throws stops the rest
     * from being called.
     */
    public final void notifyIdle(long lastPacket) {
        ArrayList<IdleListener> listeners;
        synchronized (this.idleListeners) {
            listeners = new ArrayList<>(this.idleListeners);
        }

        for (IdleListener listener : listeners) {
            listener.onIdle(lastPacket);
        }
    }

    public final void notifyTransfer(long current, long max) {
        ArrayList<TransferListener> listeners;
        synchronized (this.transferListeners) {
            listeners = new ArrayList<>(this.transferListeners);
        }

        for (TransferListener listener : listeners) {
            listener.onProgress(current, max);
        }
    }

    /**
     * A listener already present, judged by equals, is not added twice, so a repeated call does
     * nothing.
     */
    public final void addTransferListener(TransferListener listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        synchronized (this.transferListeners) {
            if (!this.transferListeners.contains(listener)) {
                this.transferListeners.add(listener);
            }
        }
    }

    public final void addIdleListener(IdleListener listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        synchronized (this.idleListeners) {
            if (!this.idleListeners.contains(listener)) {
                this.idleListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public final void removeTransferListener(TransferListener listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        synchronized (this.transferListeners) {
            this.transferListeners.remove(listener);
        }
    }

    public final void removeIdleListener(IdleListener listener) {
        Intrinsics.checkNotNullParameter(listener, "l");
        synchronized (this.idleListeners) {
            this.idleListeners.remove(listener);
        }
    }

    public interface ConnectionClosedListener {
        void onClosed(String hostName, int port);
    }

    public interface IdleListener {
        void onIdle(long lastPacket);
    }

    public interface TransferListener {
        void onProgress(long current, long max);
    }
}
