/*
 * Speaks the USB mass-storage bulk-only protocol to a SCSI block device over a pair of Android
 * bulk endpoints, and offers reads and writes by sector. Each command object encodes a 31-byte
 * command wrapper into a shared buffer. execute sends that wrapper through UsbTransport, moves the
 * data phase in or out of a caller ByteBuffer, then reads and checks the 13-byte status wrapper.
 * The constructor must finish first: it sends the inquiry, test-unit-ready and read-capacity
 * commands in that order and keeps the reported block length, which read and write then use to pad
 * requests to whole blocks.
 */
package com.selrevan.fat;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.elnerel.Xplorf.App;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class ScsiBlockDevice {
    private final int blockSize;
    private final ByteBuffer commandBuffer;
    private final byte[] statusBuffer;
    private final UsbTransport transport;

    /**
     * Thin wrapper over bulkTransfer. Every call uses a 21000 ms timeout and returns the
     * transferred byte count, or a negative value on failure.
     */
    private static final class UsbTransport {
        private final UsbDeviceConnection connection;

        private final UsbEndpoint inEndpoint;
        private final UsbEndpoint outEndpoint;

        public UsbTransport(UsbDeviceConnection con, UsbEndpoint in, UsbEndpoint out) {
            this.connection = con;
            this.inEndpoint = in;
            this.outEndpoint = out;
        }

        public final int read(byte[] buffer, int length) {
            return this.connection.bulkTransfer(this.inEndpoint, buffer, length, 21000);
        }

        /**
         * A zero offset is routed to the two-argument bulkTransfer overload; any other offset uses
         * the overload that takes an offset into data.
         */
        public final int read(byte[] data, int bufferOffset, int length) {
            if (bufferOffset == 0) {
                return read(data, length);
            }
            return this.connection.bulkTransfer(this.inEndpoint, data, bufferOffset, length, 21000);
        }

        public final int write(byte[] buffer, int bytesAmount) {
            return this.connection.bulkTransfer(this.outEndpoint, buffer, bytesAmount, 21000);
        }

        public final int write(byte[] data, int bufferOffset, int length) {
            if (bufferOffset == 0) {
                return write(data, length);
            }
            return this.connection.bulkTransfer(this.outEndpoint, data, bufferOffset, length, 21000);
        }
    }

    /**
     * Base of all commands: holds the data-phase length and direction and writes the first 15
     * bytes of the command block wrapper, after which each subclass appends its command descriptor
     * bytes.
     */
    private static abstract class ScsiCommand {
        private final byte cdbLength;
        private final int dataLength;
        private final boolean dataIn;
        private final byte flags;

        public abstract static class BlockTransferCommand extends ScsiCommand {
            private final int blockCount;
            private final int lba;

            /**
             * Rejects lengths that are not whole blocks. For example, length 4096 with blockSize
             * 512 gives blockCount 8, while length 1000 throws IllegalArgumentException, so
             * callers pad first.
             */
            public BlockTransferCommand(int length, boolean dataIn, int lb, int blockSize) {
                super(length, dataIn, (byte) 16);
                this.lba = lb;
                this.blockCount = length / blockSize;
                boolean aligned = true;
                if (length % blockSize != 0) {
                    aligned = false;
                }
                if (!aligned) {
                    throw new IllegalArgumentException("transfer bytes is not a multiple of block size".toString());
                }
            }

            /**
             * Appends a 10-byte big-endian descriptor: opcode, a zero byte, the 4-byte LBA, a zero
             * byte, then the block count written as 16 bits. The rest of the wrapper stays zero
             * from execute's Arrays.fill.
             */
            public final void encodeCdb(byte commandId, ByteBuffer buffer) {
                super.encode(buffer);
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.put(commandId);
                byte zero = (byte) 0;
                buffer.put(zero);
                buffer.putInt(this.lba);
                buffer.put(zero);
                buffer.putShort((short) this.blockCount);
            }
        }

        public ScsiCommand(int dataLength, boolean dataIn, byte cdbLength) {
            this.dataLength = dataLength;
            this.dataIn = dataIn;
            this.cdbLength = cdbLength;
            // Byte.MIN_VALUE sets only the top bit of the flags byte, marking a device-to-host
            // data phase; outgoing and data-less commands leave the byte at 0.
            this.flags = dataIn ? Byte.MIN_VALUE : (byte) 0;
        }

        public final int getDataLength() {
            return this.dataLength;
        }

        public final boolean isDataIn() {
            return this.dataIn;
        }

        /**
         * Writes the signature, a tag of 0, the data length, the flags, a LUN byte of 0 and the
         * descriptor length, little-endian. execute later compares the status wrapper's tag
         * against this same 0.
         */
        public void encode(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Command block wrapper signature
            buffer.putInt(1128420181);
            buffer.putInt(0);
            buffer.putInt(getDataLength());
            buffer.put(this.flags);
            buffer.put((byte) 0);
            buffer.put(this.cdbLength);
        }
    }

    /**
     * Its descriptor's only written byte is opcode 0. It has no data phase, so execute receives a
     * null buffer for it.
     */
    private static final class TestUnitReadyCommand extends ScsiCommand {
        @Override
        public void encode(ByteBuffer buffer) {
            super.encode(buffer);
            buffer.put((byte) 0);
        }

        public TestUnitReadyCommand() {
            super(0, false, (byte) 6);
        }
    }

    private static final class ReadCapacityResponse {
        private final int blockLength;

        /**
         * Reads two big-endian ints from the buffer's current position, skips the first and keeps
         * the second as the block length.
         */
        public ReadCapacityResponse(ByteBuffer buffer) {
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.getInt();
            this.blockLength = buffer.getInt();
        }

        public final int getBlockLength() {
            return this.blockLength;
        }
    }

    /**
     * Writes only the opcode; every other descriptor byte comes from the zeroed command buffer. It
     * expects 8 bytes of data back.
     */
    private static final class ReadCapacityCommand extends ScsiCommand {
        @Override
        public void encode(ByteBuffer buffer) {
            super.encode(buffer);
            buffer.put((byte) 37);
        }

        public ReadCapacityCommand() {
            super(8, true, (byte) 16);
        }
    }

    private static final class ReadCommand extends ScsiCommand.BlockTransferCommand {
        public ReadCommand(int lb, int length, int blockSize) {
            super(length, true, lb, blockSize);
        }

        @Override
        public void encode(ByteBuffer buffer) {
            encodeCdb((byte) 40, buffer);
        }
    }

    private static final class WriteCommand extends ScsiCommand.BlockTransferCommand {
        public WriteCommand(int lb, int length, int blockSize) {
            super(length, false, lb, blockSize);
        }

        @Override
        public void encode(ByteBuffer buffer) {
            encodeCdb((byte) 42, buffer);
        }
    }

    private static final class InquiryCommand extends ScsiCommand {
        @Override
        public void encode(ByteBuffer buffer) {
            super.encode(buffer);
            buffer.put((byte) 18);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) 6);
        }

        public InquiryCommand() {
            super(36, true, (byte) 6);
        }
    }

    private static final class InquiryResponse {
        private final byte peripheralDeviceType;
        private final byte peripheralQualifier;
        private final byte responseDataFormat;
        private final boolean removableMedia;
        private final byte spcVersion;

        /**
         * All reads are single bytes, so the byte order set here has no effect. The qualifier is
         * masked but not shifted, so it is zero exactly when the top three bits of byte 0 are
         * zero. removableMedia is true only when byte 1 is the top bit alone.
         */
        public InquiryResponse(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte base = buffer.get();
            byte qualifier = (byte) (base & (byte) 224);
            this.peripheralQualifier = qualifier;
            byte deviceType = (byte) (base & (byte) 31);
            this.peripheralDeviceType = deviceType;
            this.removableMedia = buffer.get() == Byte.MIN_VALUE;
            this.spcVersion = buffer.get();
            this.responseDataFormat = (byte) (buffer.get() & (byte) 7);
        }

        public final byte getPeripheralDeviceType() {
            return this.peripheralDeviceType;
        }

        public final byte getPeripheralQualifier() {
            return this.peripheralQualifier;
        }

        @Override
        public String toString() {
            return "ScsiInquiryResponse [peripheralQualifier=" + ((int) this.peripheralQualifier) + ", peripheralDeviceType=" + ((int) this.peripheralDeviceType) + ", removableMedia=" + this.removableMedia + ", spcVersion=" + ((int) this.spcVersion) + ", responseDataFormat=" + ((int) this.responseDataFormat) + "]";
        }
    }

    private static final class CommandStatusWrapper {
        private final int tag;
        private final byte status;

        /**
         * Reads the signature, the tag, a skipped 4-byte int, then the status byte. A bad
         * signature is only logged, and parsing continues.
         */
        public CommandStatusWrapper(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Command status wrapper signature
            if (buffer.getInt() != 1396855637) {
                App.Companion.logError("unexpected dCSWSignature");
            }
            this.tag = buffer.getInt();
            buffer.getInt();
            this.status = buffer.get();
        }

        public final byte getStatus() {
            return this.status;
        }

        public final int getTag() {
            return this.tag;
        }
    }

    /**
     * The two scratch buffers match the wrapper sizes of 31 and 13 bytes. A failed test-unit-ready
     * is only logged, while a zero block length throws IOException.
     */
    public ScsiBlockDevice(UsbDeviceConnection con, UsbEndpoint inp, UsbEndpoint out) throws IOException {
        this.transport = new UsbTransport(con, inp, out);
        this.commandBuffer = ByteBuffer.allocate(31);
        this.statusBuffer = new byte[13];
        ByteBuffer stdin = ByteBuffer.allocate(36);
        execute(new InquiryCommand(), stdin);
        InquiryResponse inquiry = new InquiryResponse(stdin);
        // Both values must be zero; any other qualifier or device type aborts construction.
        if (inquiry.getPeripheralQualifier() != 0 || inquiry.getPeripheralDeviceType() != 0) {
            throw new IOException("unsupported PeripheralQualifier or PeripheralDeviceType");
        }
        if (!execute(new TestUnitReadyCommand(), null)) {
            App.Companion.log("unit not ready!");
        }
        // stdin is reused here. InquiryResponse left its position at 4, so this data lands at
        // offsets 4 to 11, and ReadCapacityResponse reads it back from that same position.
        execute(new ReadCapacityCommand(), stdin);
        int it = new ReadCapacityResponse(stdin).getBlockLength();
        if (it != 0) {
            this.blockSize = it;
            return;
        }
        throw new IOException("Invalid SCSI block device");
    }

    /**
     * Synchronized because every call reuses commandBuffer and statusBuffer. Only a -1 transfer or
     * a wrong data-phase length throws. A short command write, a short status read, a bad status
     * or a nonzero tag is only logged, and the result reports just whether the status was 0.
     * userBuffer must be array-backed, may be null only when the command has no data, and its
     * position is not advanced.
     */
    private final synchronized boolean execute(ScsiCommand command, ByteBuffer userBuffer) throws IOException {
        byte[] outData = this.commandBuffer.array();
        ((Buffer) this.commandBuffer).clear();
        // Zeroing is required because commands write only part of the 31 bytes and rely on the
        // rest being 0.
        Arrays.fill(outData, (byte) 0);
        ByteBuffer outBuffer = this.commandBuffer;
        command.encode(outBuffer);
        if (this.transport.write(outData, outData.length) != outData.length) {
            App.Companion.logError("Writing all bytes on command " + command + " failed!");
        }
        int dataLen = command.getDataLength();
        if (dataLen > 0) {
            byte[] buffer = userBuffer.array();
            if (command.isDataIn()) {
                // Each read may return fewer bytes than asked, so both the array offset and the
                // remaining room move on by pos until at least dataLen bytes have arrived.
                int pos = 0;
                while (true) {
                    int read = this.transport.read(buffer, userBuffer.position() + pos, userBuffer.remaining() - pos);
                    if (read == -1) {
                        throw new IOException("reading failed");
                    }
                    pos += read;
                    if (pos >= dataLen) {
                        break;
                    }
                }
                // The loop exits with pos at or above dataLen, so receiving more than dataLen is
                // what reaches this error.
                if (pos != dataLen) {
                    throw new IOException("Unexpected command size (" + pos + ") on response to " + command);
                }
            } else {
                // Same loop for host-to-device data, sending from position plus totalBytesWritten.
                int totalBytesWritten = 0;
                while (true) {
                    int bytesWritten = this.transport.write(buffer, userBuffer.position() + totalBytesWritten, userBuffer.remaining() - totalBytesWritten);
                    if (bytesWritten == -1) {
                        throw new IOException("writing failed");
                    }
                    totalBytesWritten += bytesWritten;
                    if (totalBytesWritten >= dataLen) {
                        break;
                    }
                }
                if (totalBytesWritten != dataLen) {
                    throw new IOException("Could not write all bytes: " + command);
                }
            }
        }
        byte[] statusData = this.statusBuffer;
        // The status wrapper is read after the data phase, even for commands without data.
        if (this.transport.read(statusData, statusData.length) != 13) {
            App.Companion.logError("Unexpected command size while expecting csw");
        }
        ByteBuffer wrap = ByteBuffer.wrap(this.statusBuffer);
        CommandStatusWrapper csw = new CommandStatusWrapper(wrap);
        if (csw.getStatus() != 0) {
            App.Companion.logError("Unsuccessful Csw status: " + csw.getStatus());
        }
        if (csw.getTag() != 0) {
            App.Companion.logError("wrong csw tag!");
        }
        return csw.getStatus() == 0;
    }

    public final int getBlockSize() {
        return this.blockSize;
    }

    /**
     * Reads the buffer's remaining bytes starting at sector, which is cast to int. A length that
     * is not a block multiple goes through a padded temporary buffer. With blockSize 512 and 1000
     * bytes remaining, padding is 24, 1024 bytes are read, and the first 1000 are copied into buf
     * at its position. Afterwards buf's position equals its limit.
     */
    public final void read(long sector, ByteBuffer buf) throws IOException {
        int padding;
        if (buf.remaining() % this.blockSize != 0) {
            padding = this.blockSize - (buf.remaining() % this.blockSize);
        } else {
            padding = 0;
        }
        int bytesToRead = padding + buf.remaining();
        ByteBuffer buffer = buf;
        // This can be negative only if the int sum overflowed.
        if (bytesToRead < 0) {
            throw new IOException("Invalid block size");
        }
        if (buf.remaining() % this.blockSize != 0) {
            buffer = ByteBuffer.allocate(bytesToRead);
            ((Buffer) buffer).limit(bytesToRead);
        }
        execute(new ReadCommand((int) sector, buffer.remaining(), this.blockSize), buffer);
        if (buf.remaining() % this.blockSize != 0) {
            System.arraycopy(buffer.array(), 0, buf.array(), buf.position(), buf.remaining());
        }
        ((Buffer) buf).position(buf.limit());
    }

    /**
     * Pads to whole blocks using the zeros from ByteBuffer.allocate. For example, 1000 bytes with
     * blockSize 512 become a 1024-byte write whose last 24 bytes are 0, overwriting the rest of
     * that block. buf is consumed to its limit.
     */
    public final void write(long sector, ByteBuffer buf) throws IOException {
        ByteBuffer buffer = buf;
        if (buf.remaining() % this.blockSize != 0) {
            int bytesToWrite = (this.blockSize - (buf.remaining() % this.blockSize)) + buf.remaining();
            buffer = ByteBuffer.allocate(bytesToWrite);
            ((Buffer) buffer).limit(bytesToWrite);
            System.arraycopy(buf.array(), buf.position(), buffer.array(), 0, buf.remaining());
        }
        execute(new WriteCommand((int) sector, buffer.remaining(), this.blockSize), buffer);
        ((Buffer) buf).position(buf.limit());
    }
}
