/*
 * Base class for a multiplexed session channel: it opens the channel, tracks flow-control windows
 * in both directions, and writes packets through the shared Session. openChannel sends the open
 * packet and blocks until another thread calls onOpenConfirm, which stores the remote window and
 * recipient id and wakes the waiter. After that, sendData spends remoteWindow and splits packets
 * when only part fits; adjustWindow adds credit back. consumeWindow tracks how much of our own
 * window the peer has used and returns credit once less than half remains. The monitor of this
 * object guards remoteWindow and the wait/notify handshake, with waiters telling the notifiers
 * whether anyone is waiting.
 */
package com.selrevan.ssh;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Channel {
    private volatile boolean open;
    private int remoteId;
    private final Session session;
    private volatile int status;
    private int waiters;

    /**
     * A value of -1 selects the default: 16384 for bufferSize, 131072 for windowSize. The channel
     * registers with the session before the constructor returns.
     */
    public Channel(Session session, int bufferSize, int windowSize) {
        Intrinsics.checkNotNullParameter(session, "session");
        this.session = session;
        this.recipientId = -1;
        this.bufferSize = bufferSize == -1 ? 16384 : bufferSize;
        if (windowSize == -1) {
            windowSize = 131072;
        }
        this.localWindowSize = windowSize;
        this.windowSize = windowSize;
        this.output = new ChannelStreams();
        session.addChannel(this);
        this.timeout = session.getTimeout();
    }

    /**
     * Makes up to 10 waits for recipientId. Each wait lasts the session timeout, or 5000 ms when
     * the timeout is 0, and the loop stops early once the timeout is exceeded. With timeout 0 the
     * wait can last about 50 s; interrupts and early wakeups also use up attempts.
     */
    private final void sendOpen(String str) throws IOException {
        Packet packet = newPacket(str);
        this.session.write(packet);
        long currentTimeMillis = System.currentTimeMillis();
        int i = this.timeout;
        synchronized (this) {
            int i2 = 10;
            while (this.recipientId == -1 && this.session.isConnected() && i2 > 0) {
                if (i > 0 && ((int) (System.currentTimeMillis() - currentTimeMillis)) > i) {
                    i2 = 0;
                    continue;
                }
                int waitTime = i == 0 ? 5000 : i;
                try {
                    this.waiters = 1;
                    wait((long) waitTime);
                } catch (InterruptedException e) {
                } finally {
                    this.waiters = 0;
                }
                i2--;
            }
            Unit unit = Unit.INSTANCE;
        }
        if (!this.session.isConnected()) {
            throw new IOException("session is down");
        }
        if (this.recipientId == -1) {
            throw new IOException("no recipient");
        }
        // onOpenConfirm sets confirmed before it sets the recipient and notifies, so a woken
        // waiter sees both.
        if (!this.confirmed) {
            throw new IOException("no open confirmation");
        }
        this.open = true;
    }

    /**
     * With waitReply, status is set to -1 before the write, then polled every 10 ms until
     * setStatus changes it. A timeout forces status to 0 and throws; 0 after the loop means the
     * request failed. If the channel closes while waiting, the loop ends without an exception.
     */
    protected final void sendPacket(Packet buf, boolean waitReply) throws IOException {
        Intrinsics.checkNotNullParameter(buf, "buf");
        if (waitReply) {
            this.status = -1;
        }
        this.session.write(buf);
        if (waitReply) {
            long currentTimeMillis = System.currentTimeMillis();
            long timeout = this.timeout;
            while (isOpen() && this.status == -1) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                if (timeout > 0L && System.currentTimeMillis() - currentTimeMillis > timeout) {
                    this.status = 0;
                    throw new IOException("channel request: timeout");
                }
            }
            if (this.status == 0) {
                throw new IOException("failed to send channel request, reply = " + this.status);
            }
        }
    }

    /**
     * Adds send credit granted by the peer and wakes any sendData or sendOpen thread blocked on
     * the monitor.
     */
    public final synchronized void adjustWindow(int i) {
        this.remoteWindow += (long) i;
        if (this.waiters > 0) {
            notifyAll();
        }
    }

    public final void closeOutput() {
        this.output.closeOutput();
    }

    protected final ChannelStreams getOutput() {
        return this.output;
    }

    protected final int getBufferSize() {
        return this.bufferSize;
    }

    protected final int getPacketSize() {
        return this.packetSize;
    }

    public final int getRecipientId() {
        return this.recipientId;
    }

    public final int getRemoteId() {
        return this.remoteId;
    }

    public final boolean hasTimeout() {
        return this.timeout > 0;
    }

    public final boolean isOpen() {
        return this.open && this.session.isConnected();
    }

    protected final void openChannel(String str) throws IOException {
        Intrinsics.checkNotNullParameter(str, "type");
        try {
            sendOpen(str);
            onOpen();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Tries to send the whole packet; it waits up to 100 ms per round for remoteWindow to cover
     * len. If the window is short but nonzero, the payload is split at the window size, the first
     * part is written and the rest is prepared in the same buffer. Example: len 1000 with window
     * 300 sends 300, leaves len 700 and window 0, then loops until adjustWindow adds credit.
     */
    protected final void sendData(Packet buffer, int len) throws IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        while (true) {
            long required;
            boolean sent;
            int recipient;
            synchronized (this) {
                required = len;
                sent = true;
                recipient = -1;
                if (this.remoteWindow < required) {
                    try {
                        this.waiters++;
                        wait(100L);
                    } catch (InterruptedException e) {
                    } finally {
                        this.waiters--;
                    }
                }
                if (this.remoteWindow >= required) {
                    this.remoteWindow -= required;
                    this.session.write(buffer);
                    return;
                }
            }
            if (!isOpen()) {
                throw new IOException("channel is broken");
            }
            byte messageType = 0;
            int split = 0;
            synchronized (this) {
                if (this.remoteWindow > 0L) {
                    long part = this.remoteWindow;
                    if (part > required) {
                        part = required;
                    }
                    if (part != required) {
                        // only part of the data fits into the remote window
                        int blockSize = this.session.getCipher() != null ? this.session.getCipherBlockSize() : 8;
                        int macLength = 0;
                        Hmac mac = this.session.getMac();
                        if (mac != null) {
                            macLength = mac.getMacLength();
                        }
                        split = buffer.splitPayload((int) part, blockSize, macLength);
                    }
                    messageType = buffer.getMessageType();
                    recipient = this.recipientId;
                    len -= (int) part;
                    this.remoteWindow -= part;
                } else {
                    sent = false;
                }
            }
            if (sent) {
                this.session.write(buffer);
                if (len == 0) {
                    return;
                }
                // Rebuilds the buffer so it holds the remaining len bytes under the saved message
                // type and recipient.
                buffer.prepareRemainder(messageType, recipient, split, len);
            }
            synchronized (this) {
                long rest = len;
                if (this.remoteWindow >= rest) {
                    this.remoteWindow -= rest;
                    this.session.write(buffer);
                    return;
                }
            }
        }
    }

    /**
     * The channel is removed from the session even if closing the streams throws.
     */
    public void close() {
        try {
            this.output.close();
        } finally {
            this.session.removeChannel(this);
        }
    }

    /**
     * Channel request packet addressed to recipientId; the boolean is written right after the
     * request name.
     */
    protected final Packet newRequest(String str, boolean z) {
        Intrinsics.checkNotNullParameter(str, "request");
        Packet packet = new Packet();
        packet.startChannelCommand(98, this.recipientId);
        packet.putString(str);
        packet.putBoolean(z);
        return packet;
    }

    /**
     * Hook run after the open is confirmed. If it throws, openChannel closes the channel and
     * rethrows.
     */
    public void onOpen() throws IOException {
    }

    private final Packet newPacket(String str) {
        Packet packet = new Packet(100);
        packet.startCommand(90);
        packet.putString(str);
        packet.putInt(this.remoteId);
        packet.putInt(this.windowSize);
        packet.putInt(this.bufferSize);
        return packet;
    }

    public void writeRaw(byte[] bArr, int i, int i2) throws IOException {
        Intrinsics.checkNotNullParameter(bArr, "b");
        OutputStream output = this.output.getOutput();
        if (output != null) {
            output.write(bArr, i, i2);
            output.flush();
        } else {
            throw new IOException("Closed");
        }
    }

    /**
     * Unlike writeRaw, which throws "Closed", this silently drops the bytes when there is no
     * stream.
     */
    public final void writeToOutput(byte[] bArr, int i, int i2) throws IOException {
        Intrinsics.checkNotNullParameter(bArr, "buf");
        OutputStream outputStream = this.output.getOutputStream();
        if (outputStream != null) {
            outputStream.write(bArr, i, i2);
            outputStream.flush();
        }
    }

    private final int localWindowSize;
    private final int bufferSize;
    private final ChannelStreams output;
    /**
     * Set only by onOpenConfirm, capped at 32768; 0 before that.
     */
    private volatile int packetSize;
    /**
     * Bytes we may still send before the peer grants more.
     */
    private volatile long remoteWindow;
    private volatile int windowSize;
    private volatile boolean confirmed;
    private final int timeout;
    /**
     * -1 until the open is confirmed; sendOpen waits on this field.
     */
    private volatile int recipientId;

    public static final class ChannelStreams extends StreamPair {
        private OutputStream stream;

        @Override
        public void close() {
            super.close();
            OutputStream outputStream = this.stream;
            if (outputStream != null) {
                this.stream = null;
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
        }

        public final OutputStream getOutputStream() {
            return this.stream;
        }
    }

    public final void acknowledge(int i) {
    }

    /**
     * Example: localWindowSize 131072 and 70000 consumed leave 61072, which is below 65536, so
     * 70000 bytes of credit are sent and the counter resets. The passed packet is overwritten for
     * this message. The counter resets even when the channel is closed and nothing is sent.
     */
    public final void consumeWindow(Packet packet, int i) throws IOException {
        Intrinsics.checkNotNullParameter(packet, "buf");
        this.windowSize -= i;
        if (this.windowSize < this.localWindowSize / 2) {
            synchronized (this) {
                if (isOpen()) {
                    Session session = this.session;
                    packet.startChannelCommand(93, this.recipientId);
                    packet.putInt(this.localWindowSize - this.windowSize);
                    session.write(packet);
                }
                Unit unit = Unit.INSTANCE;
            }
            this.windowSize = this.localWindowSize;
        }
    }

    public final void setOpen(boolean z) {
        this.open = z;
    }

    public final void setRemoteId(int i) {
        this.remoteId = i;
    }

    public final void setStatus(int i) {
        this.status = i;
    }

    public final synchronized void setRecipientId(int i) {
        this.recipientId = i;
        if (this.waiters > 0) {
            notifyAll();
        }
    }

    /**
     * Stores the peer's send window and caps the packet size before setRecipientId wakes the
     * thread in sendOpen.
     */
    public final synchronized void onOpenConfirm(int i, long j, int i2) {
        this.remoteWindow = j;
        this.packetSize = Math.min(i2, 32768);
        this.confirmed = true;
        setRecipientId(i);
    }
}
