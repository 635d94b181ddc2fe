/*
 * Owns a TCP socket and a dedicated thread that reads framed SMB2 packets and hands them to the
 * connection, while other threads send frames through the same socket. Each frame is a 4-byte
 * header carrying a 24-bit length, followed by the payload. run repeats readLengthField,
 * readPacket and connection.handleMessage until interrupted, and reports read failures to
 * handleError. writeLock keeps concurrent sends apart.
 */
package smb.transport;

import smb.protocol.SmbBuffer;
import smb.protocol.smb2.Smb2Message;
import smb.protocol.smb2.Smb2Protocol;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class PacketReader extends Thread {
    public static final class Companion {
        private Companion() {
            super();
        }
        
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
        
        /**
         * sneakyThrow passes a checked IOException through without declaring it, so readPacket and
         * run still catch it as an IOException.
         */
        public static final void access$readFully(Companion companion, InputStream input, byte[] buffer) {
            try {
                companion.readFullyInto(input, buffer);
            }
            catch(Throwable e) {
                throw sneakyThrow(e);
            }
        }
        
        public static final int access$readPacketLength(Companion companion, InputStream input) {
            return companion.readLengthField(input);
        }
        
        /**
         * An Exception from close is swallowed, so shutdown goes on with the remaining resources.
         */
        public final void closeQuietly(Closeable closeable) {
            Intrinsics.e(closeable, "c");
            try {
                closeable.close();
            }
            catch(Exception e) {
            }
        }
        
        /**
         * Loops because read may return fewer bytes than asked: a 100-byte buffer filled by reads
         * of 60 and 40 ends at offset 100. End of stream before the buffer is full raises
         * EOFException.
         */
        private final void readFullyInto(InputStream input, byte[] buffer) throws IOException {
            int remaining = buffer.length;
            int offset = 0;
            while(remaining > 0) {
                int read = input.read(buffer, offset, remaining);
                if(read == -1) {
                    throw new EOFException("EOF while reading packet");
                }
                
                remaining -= read;
                offset += read;
            }
        }
        
        /**
         * The first byte is read but ignored; e.g. bytes 00 00 01 2C give 0x012C = 300.
         */
        private final int readLengthField(InputStream input) {
            try {
                byte[] buf = new byte[4];
                this.readFullyInto(input, buf);
                // The last three bytes of the transport header hold the big-endian length
                return (buf[1] & 0xFF) << 16 | (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
            }
            catch(Throwable e) {
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    
    public static final Companion Companion;
    private final Connection connection;
    private final InputStream input;
    private final BufferedOutputStream output;
    private final Socket socket;
    private final Object writeLock;
    
    static {
        Companion = new Companion(null);
    }
    
    /**
     * The timeout is in seconds and is multiplied by 1000 for connect. The thread starts before
     * the constructor returns, so the connection may receive handleMessage calls at once.
     */
    public PacketReader(int timeout, Connection connection, String hostname, int port) {
        super("Packet Reader");
        Intrinsics.e(connection, "connection");
        Intrinsics.e(hostname, "hostname");
        try {
            this.connection = connection;
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(hostname, port), timeout * 1000);
            this.socket = socket;
            this.input = this.socket.getInputStream();
            this.output = new BufferedOutputStream(this.socket.getOutputStream(), 9000);
            this.writeLock = new Object();
            this.start();
        }
        catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Reads exactly length bytes, then compares the leading bytes with the SMB2 protocol id and
     * rejects the frame with an IOException on any mismatch.
     */
    private final SmbBuffer readPacket(int length) throws IOException {
        byte[] buffer = new byte[length];
        Companion.access$readFully(Companion, input, buffer);
        SmbBuffer smbBuf = new SmbBuffer(buffer);
        byte[] header = smbBuf.readBytes(4);
        int i = Smb2Protocol.CONSTANTS.getProtocolId().length;
        for(int j = 0; j < i; j++) {
            if(header[j] != Smb2Protocol.CONSTANTS.getProtocolId()[j]) {
                throw new IOException("Could not find SMB2 Packet header");
            }
        }
        return smbBuf;
    }
    
    /**
     * Writes a zero byte and then the length as three big-endian bytes, e.g. 300 gives 00 00 01
     * 2C. Only the low 24 bits are kept, so a payload must stay under 16 MiB.
     */
    private final void writeHeader(int length) {
        try {
            output.write(0);
            output.write(length >> 16 & 0xFF);
            output.write(length >> 8 & 0xFF);
            output.write(length & 0xFF);
        }
        catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    private final void writePacket(SmbBuffer buffer) {
        try {
            output.write(buffer.getData(), buffer.getOffset(), buffer.getSize());
        }
        catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * The interrupt comes first: closing the socket makes the blocked read in run fail, and the
     * interrupt flag keeps that failure from reaching handleError and ends the loop.
     */
    public final void close() {
        this.interrupt();
        Companion.closeQuietly(output);
        Companion.closeQuietly(input);
        try {
            socket.close();
        }
        catch(IOException e) {
        }
    }
    
    /**
     * True only after a successful connect and before close.
     */
    public final boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }
    
    /**
     * The lock keeps each header and body together when several threads send, and the flush pushes
     * the frame out of the 9000-byte buffer.
     */
    public final void send(Smb2Message packet) throws IOException {
        Intrinsics.e(packet, "packet");
        synchronized(writeLock) {
            SmbBuffer buf = new SmbBuffer();
            packet.write(buf);
            writeHeader(buf.getSize());
            writePacket(buf);
            output.flush();
        }
    }
    
    @Override
    public void run() {
        while(!this.isInterrupted()) {
            try {
                SmbBuffer buf = this.readPacket(Companion.access$readPacketLength(Companion, this.input));
                this.connection.handleMessage(buf);
            }
            catch(IOException e) {
                if(!this.isInterrupted()) {
                    this.connection.handleError(e);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
