/*
 * A channel for an interactive terminal. Once the channel is open it requests a vt100 pty of the
 * stored size, then a shell, then sends an xon-xoff request. Text and bytes are sent in chunks as
 * data packets through sendData, which respects the remote window. resize updates the stored size
 * and sends a window-change request only when the channel is already open; otherwise the size goes
 * out with the pty request.
 */
package com.selrevan.ssh;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.IOException;

public class PtyChannel extends Channel {

    private int cols;
    private int pixelHeight;
    private int pixelWidth;
    private int rows;

    /**
     * Defaults are 80x24 characters and 640x480 pixels. Non-positive sizes keep the defaults.
     * Because the channel is not open yet, resize here only stores the values.
     */
    public PtyChannel(Session session, int i, int i2) {
        super(session, -1, -1);
        this.cols = 80;
        this.rows = 24;
        this.pixelWidth = 640;
        this.pixelHeight = 480;
        Intrinsics.checkNotNullParameter(session, "s");
        if (i > 0 && i2 > 0) {
            resize(i, i2);
        }
    }

    /**
     * A reply is awaited only when the session has a timeout. The empty string sends no terminal
     * modes.
     */
    private final void sendPtyRequest() throws IOException {
        boolean hasTimeout = hasTimeout();
        Packet newRequest = newRequest("pty-req", hasTimeout);
        newRequest.putString("vt100");
        newRequest.putInt(this.cols);
        newRequest.putInt(this.rows);
        newRequest.putInt(this.pixelWidth);
        newRequest.putInt(this.pixelHeight);
        newRequest.putString(""); // terminal modes
        sendPacket(newRequest, hasTimeout);
    }

    private final void sendShell() throws IOException {
        sendPacket(newRequest("shell", true), true);
    }

    private final void sendWindowChange(int cols, int rows, int p_w, int p_h) throws IOException {
        Packet request = newRequest("window-change", false);
        request.putInt(cols);
        request.putInt(rows);
        request.putInt(p_w);
        request.putInt(p_h);
        sendPacket(request, false);
    }

    /**
     * Each chunk holds at most the packet array length minus 98 bytes. Example: a 32768-byte array
     * gives 32670, so 70000 bytes go out as 32670, 32670 and 4660. The payload is copied to offset
     * 14 first, then the header and length are written and skip moves past the copied payload.
     */
    public final void sendBytes(byte[] buf, int pos, int len) throws IOException {
        Intrinsics.checkNotNullParameter(buf, "b");
        Packet packet = new Packet(getPacketSize());
        int position = pos;
        int length = len;
        while (length > 0) {
            // payload follows the packet header, recipient and data length
            int todo = Math.min(length, ((packet.getData().length - 14) - 84));
            System.arraycopy(buf, position, packet.getData(), 14, todo);
            packet.startChannelCommand(94, getRecipientId());
            packet.putInt(todo);
            packet.skip(todo);
            sendData(packet, todo);
            position += todo;
            length -= todo;
        }
    }

    /**
     * Pixel size is derived as 8 per column and 20 per row, so 100x30 becomes 800x600. A send
     * failure is printed, not thrown.
     */
    public final void resize(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        this.pixelWidth = cols * 8;
        this.pixelHeight = rows * 20;
        if (isOpen()) {
            try {
                sendWindowChange(this.cols, this.rows, this.pixelWidth, this.pixelHeight);
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
    }

    public void sendString(String str) throws IOException {
        Intrinsics.checkNotNullParameter(str, "s");
        byte[] p0 = str.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(p0, "(this as java.lang.String).getBytes(charset)");
        sendBytes(p0, 0, p0.length);
    }

    @Override
    public void onOpen() throws IOException {
        this.sendPtyRequest();
        this.sendShell();
        Packet request = newRequest("xon-xoff", false);
        request.putBoolean(false);
        sendPacket(request, false);
    }
}
