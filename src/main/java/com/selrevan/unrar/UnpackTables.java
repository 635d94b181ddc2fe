/*
 * Shared state and helpers for RAR decoders: a power-of-two sliding window written by copyString,
 * a BitInput buffer refilled by fillWindow from the packed stream, canonical Huffman tables built
 * by buildTable and read by decodeSymbol, and a queue of finished output. readInto calls the
 * abstract decodeBlock again and again until output has been queued with addPending or the
 * finished flag is set, then copies from that queue. The constructor and reset both read sizes
 * from a FileHeader; reset also rewinds the bit buffer and fill counters so the decoder can go on
 * to another file.
 */
package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class UnpackTables {

    protected final HuffmanTables getTables() {
        return this.tables;
    }

    protected final long getUnpackSize() {
        return this.unpackSize;
    }

    protected final void setUnpackSize(long value) {
        this.unpackSize = value;
    }

    protected final boolean isEnded() {
        return this.ended;
    }

    public final BitInput getBits() {
        return this.bits;
    }

    protected final BlockState getState() {
        return this.state;
    }

    protected final void setState(BlockState value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.state = value;
    }

    protected final int getLastLen() {
        return this.lastLen;
    }

    protected final void setLastLen(int value) {
        this.lastLen = value;
    }

    protected final int getWinMask() {
        return this.winMask;
    }

    protected final int[] getRepeatTable() {
        return this.repeatTable;
    }

    protected final int getLastDist() {
        return this.lastDist;
    }

    protected final void setLastDist(int value) {
        this.lastDist = value;
    }

    protected final int getMaxPos() {
        return this.maxPos;
    }

    protected final void setMaxPos(int value) {
        this.maxPos = value;
    }

    protected final int getWinFill() {
        return this.winFill;
    }

    protected final void setWinFill(int value) {
        this.winFill = value;
    }

    protected final int getWinPos() {
        return this.winPos;
    }

    protected final void setWinPos(int value) {
        this.winPos = value;
    }

    protected final int getWritePos() {
        return this.writePos;
    }

    protected final void setWritePos(int value) {
        this.writePos = value;
    }

    protected final byte[] getWindow() {
        return this.window;
    }

    protected final int getOldDistance() {
        return this.oldDistance;
    }

    protected final void setOldDistance(int value) {
        this.oldDistance = value;
    }

    protected final long getReadCount() {
        return this.readCount;
    }

    protected final void setReadCount(long value) {
        this.readCount = value;
    }

    protected final void setFinished(boolean value) {
        this.finished = value;
    }

    /**
     * Packed source; reset replaces it when the decoder moves to another file.
     */
    private InputStream input;

    private BlockState state;
    private int winFill;
    /**
     * windowSize - 1; because the size is a power of two, and-ing a position with it wraps the
     * position into the window.
     */
    private int winMask;
    private int winPos;
    private int writePos;
    private int oldDistance;
    private long readCount;
    /**
     * Holds the header's encryption flag; fillWindow uses it to report a password error instead of
     * end of file.
     */
    private boolean ended;
    private long unpackSize;
    /**
     * Packed bytes of this file not yet read from input; readPacked never requests more than this.
     */
    private long packedRemaining;
    private int lastLen;
    private int lastDist;
    /**
     * Set by fillWindow to 30 bytes short of the filled data, or lower when a write limit is
     * active.
     */
    private int maxPos;
    private boolean finished;
    private final BitInput bits;
    private int[] repeatTable;
    private byte[] window;

    /**
     * Decoded output waiting for readInto, oldest first; each entry owns a copy of its bytes.
     */
    private LinkedList<PendingBlock> pending;
    private final HuffmanTables tables;

    public static final ByteTranslator TABLES = new ByteTranslator(null);
    private static final byte[] lengthBits;
    private static final short[] lengthBase;
    private static final byte[] lowDistBits;
    private static final short[] lowDistBase;

    static {
        // Match length bases with their extra-bit counts: at each index, base plus 2 to the power
        // of bits equals the next base (8 with 1 bit reaches 10, 224 with 5 bits reaches 256), so
        // lengths 0 to 255 are covered without gaps.
        lengthBase = new short[]{
                0, 1, 2, 3, 4, 5,
                6, 7, 8, 10, 12,
                14, 16, 20, 24, 28,
                32, 40, 48, 56, 64, 80,
                96, 112, 128, 160, 192,
                224
        };
        lengthBits = new byte[]{
                0, 0, 0,
                0, 0, 0,
                0, 0, 1, 1,
                1, 1, 2, 2, 2, 2,
                3, 3, 3, 3, 4, 4, 4,
                4, 5, 5, 5, 5
        };
    }

    static {
        // Same base and extra-bit layout for low distances, again covering 0 to 255 without gaps.
        lowDistBase = new short[]{0, 4, 8, 16, 32, 64, 128, 192};
        lowDistBits = new byte[]{2, 2, 3, 4, 5, 6, 6, 6};
    }

    /**
     * readHeader runs here as well, so the window is sized before any decoding starts.
     */
    public UnpackTables(FileHeader file, InputStream input) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(input, "input");
        this.input = input;
        this.repeatTable = new int[4];
        this.tables = new HuffmanTables();
        this.bits = new BitInput();
        this.state = new BlockState();
        this.window = new byte[0];
        readHeader(file);
        this.pending = new LinkedList<>();
    }

    /**
     * Keeps the Huffman tables, repeat table, block state, pending queue and window contents
     * (unless the window size changes); only the input, header sizes, bit position and fill
     * counters start over.
     */
    public void reset(FileHeader header, InputStream input) {
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(input, "input");
        this.input = input;
        readHeader(header);
        finished = false;
        getBits().reset();
        readCount = 0;
        winFill = 0;
        maxPos = 0;
    }

    protected final int readPacked(byte[] addr, int offset, int len) throws IOException {
        Intrinsics.checkNotNullParameter(addr, "addr");
        int result = 0;
        if (len > 0) {
            // Clamped to packedRemaining so reading stops at this file's packed size; the result
            // fits in an int because len does. Nothing left yields 0, and readFully throws
            // EOFException if the stream ends before n bytes arrive.
            int n = (int) Math.min(packedRemaining, len);
            if (n > 0) {
                StreamUtil.readFully(this.input, addr, offset, n);
                result = n;
            }
            packedRemaining -= result;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * The bytes are copied into the queue, so the caller may overwrite addr straight after this
     * call.
     */
    protected final void addPending(byte[] addr, int offset, int length) {
        Intrinsics.checkNotNullParameter(addr, "addr");
        this.pending.add(new PendingBlock(addr, offset, length));
    }

    private void readHeader(FileHeader header) {
        try {
            // Never smaller than 128 KiB, and a size that is not a power of two is rounded up:
            // 200000 has highest bit 131072, shifted once to 262144.
            int windowSize = Math.max(header.getDictionarySize(), 128 * 1024);
            if (Integer.bitCount(windowSize) != 1) {
                if (windowSize > (1 << 30))
                    throw new IOException("Invalid window size");
                windowSize = Integer.highestOneBit(windowSize) << 1;
            }
            if (windowSize == 0 || (windowSize >>> 16) > (64 * 1024))
                throw new IOException("Invalid window size");
            // A window of the same size is reused and keeps its earlier bytes.
            if (this.window.length != windowSize)
                this.window = new byte[windowSize];
            winMask = windowSize - 1;
            packedRemaining = header.getPackedSize();
            unpackSize = header.getUnpackedSize();
            boolean ended = header.isEncrypted();
            this.ended = ended;
        } catch (Throwable t) {
            // rethrow passes any failure on unchanged, including the checked IOException above,
            // although readHeader declares none.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased at run time, so the throwable leaves as it is and no throws clause
     * is required for checked types; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    protected final void fillWindow() throws IOException {
        // A negative count means the bit reader has moved past the filled bytes; with the
        // encryption flag set this is reported as a wrong password, otherwise as end of file.
        int av = available();
        if (av < 0) {
            if (this.ended) throw new RarArchive.PasswordException(true);
            else throw new EOFException();
        }
        // Subtracts the bytes consumed since the last fill from lastWritePos, so it stays relative
        // to the unpackPos set further down.
        this.state.setLastWritePos(this.state.getLastWritePos() - (getBits().getBytePos() - this.state.getUnpackPos()));

        int offset;
        // Past 16384 consumed bytes the unread tail moves to the front and reading restarts at 0:
        // bytePos 20000 with winFill 32768 moves 12768 bytes, leaving room for 20000 new ones.
        // Otherwise new data is appended after winFill.
        if (getBits().getBytePos() > 16384) {
            if (av > 0)
                System.arraycopy(getBits().getBuffer(), getBits().getBytePos(), getBits().getBuffer(), 0, av);
            getBits().setBytePos(0);
            this.winFill = offset = av;
        } else {
            offset = winFill;
        }

        // A full buffer reads nothing; otherwise bytes up to the 32768 limit are requested, and
        // readPacked may return fewer near the end of the file.
        if (offset != 32768) {
            this.winFill += readPacked(getBits().getBuffer(), offset, 32768 - offset);
        }

        // Leaves 30 bytes of slack below the filled data for read-ahead; with a write limit set,
        // maxPos also stops one byte before unpackPos + lastWritePos.
        this.maxPos = this.winFill - 30;
        this.state.setUnpackPos(getBits().getBytePos());
        if (this.state.getLastWritePos() != -1) {
            this.maxPos = Math.min(this.maxPos, this.state.getUnpackPos() + this.state.getLastWritePos() - 1);
        }
    }

    protected abstract void decodeBlock() throws IOException;

    /**
     * Unread bytes in the bit buffer; negative once the reader has advanced past winFill.
     */
    public final int available() {
        return this.winFill - getBits().getBytePos();
    }

    public final int readInto(byte[] buf, int offset, int len) throws IOException {
        Intrinsics.checkNotNullParameter(buf, "buf");

        // Decodes until some output is queued or the finished flag is set.
        while (!this.finished && this.pending.isEmpty())
            decodeBlock();

        // Returns -1 only when decoding has finished and the queue is drained.
        if (this.pending.isEmpty()) return -1;

        int result = 0;
        PendingBlock p = this.pending.getFirst();
        // Copies from the head block only, so a call can return fewer than len bytes even when
        // more blocks are queued; len 0 returns 0.
        int n = Math.min(len, p.getData().length - p.getPos());
        ArraysKt.copyInto(p.getData(), buf, offset, p.getPos(), p.getPos() + n);

        p.setPos(p.getPos() + n);
        result += n;

        // A drained block leaves the queue, so the next call starts on the block after it.
        if (p.getPos() == p.getData().length) {
            this.pending.removeFirst();
        }

        return result;
    }

    /**
     * Releases nothing here; subclasses may override it.
     */
    public void close() {
    }

    /**
     * LZ copy of length bytes from distance back, one byte at a time so an overlapping source
     * repeats: distance 1 with length 4 writes the previous byte four times. Both positions wrap
     * through winMask, so a source before index 0 reads from the end of the window.
     */
    protected final void copyString(int length, int distance) {
        int writePos, readPos;
        for (writePos = this.winPos, readPos = writePos - distance;
             length-- > 0; ) {
            this.window[writePos] = this.window[readPos & this.winMask];
            writePos = writePos + 1 & this.winMask;
            readPos++;
        }
        this.winPos = writePos;
    }

    protected final int decodeSymbol(HuffmanTable dec) {
        Intrinsics.checkNotNullParameter(dec, "Dec");
        // The lowest bit is cleared, so at most 15 peeked bits take part in decoding.
        int code = getBits().peek16() & 65534;
        // A code no longer than tableBits is resolved by one lookup on its top tableBits bits,
        // which also gives the length to advance by.
        if (code < dec.getLimits()[dec.getTableBits()]) {
            int bitField = code >>> (16 - dec.getTableBits());
            getBits().advance(TABLES.toUnsigned(dec.getLookupLen()[bitField]));
            return dec.getLookupSym()[bitField];
        }
        int bits = 15;
        // Otherwise the length is the first from tableBits + 1 whose left-aligned limit is above
        // the code, or 15 if none up to 14 is.
        for (int i = dec.getTableBits() + 1; i <= 14; ++i) {
            if (code < dec.getLimits()[i]) {
                bits = i;
                break;
            }
        }
        getBits().advance(bits);
        // The code's distance from the first code of that length, shifted down to a plain count,
        // indexes the symbols sorted by length; an index at or past numSymbols yields symbols[0].
        int dist = code - dec.getLimits()[bits - 1];
        dist = (dist >>> (16 - bits));
        int pos = dec.getOffsets()[bits] + dist;
        if (pos >= dec.getNumSymbols()) pos = 0;
        return dec.getSymbols()[pos];
    }

    /**
     * Stateless accessors for the static length and low-distance tables, plus a byte-to-unsigned
     * helper.
     */
    public static final class ByteTranslator {
        private ByteTranslator() {
        }

        public ByteTranslator(DefaultConstructorMarker marker) {
            this();
        }

        public int toUnsigned(byte b) {
            return b & 0xFF;
        }

        public byte[] getLengthBits() {
            return lengthBits;
        }

        public short[] getLengthBase() {
            return lengthBase;
        }

        public byte[] getLowDistBits() {
            return lowDistBits;
        }

        public short[] getLowDistBase() {
            return lowDistBase;
        }
    }

    /**
     * Five separate decoders, one per alphabet, each filled by buildTable.
     */
    protected static final class HuffmanTables {
        private final HuffmanTable mainCoder = new HuffmanTable();
        private final HuffmanTable distCoder = new HuffmanTable();
        private final HuffmanTable lenCoder = new HuffmanTable();
        private final HuffmanTable lowDistCoder = new HuffmanTable();
        private final HuffmanTable repeatCoder = new HuffmanTable();

        public HuffmanTables() {
        }

        public final HuffmanTable getRepeatCoder() {
            return repeatCoder;
        }

        public final HuffmanTable getDistCoder() {
            return distCoder;
        }

        public final HuffmanTable getMainCoder() {
            return mainCoder;
        }

        public final HuffmanTable getLenCoder() {
            return lenCoder;
        }

        public final HuffmanTable getLowDistCoder() {
            return lowDistCoder;
        }

    }

    /**
     * A queued chunk of output holding its own copy of the bytes and a read position that readInto
     * advances.
     */
    private static final class PendingBlock {
        private final byte[] data;
        private int pos;

        public PendingBlock(byte[] addr, int offset, int len) {
            Intrinsics.checkNotNullParameter(addr, "addr");
            this.data = ArraysKt.copyOfRange(addr, offset, len + offset);
        }

        public final byte[] getData() {
            return data;
        }

        public final int getPos() {
            return pos;
        }

        public final void setPos(int pos) {
            this.pos = pos;
        }

    }

    /**
     * Canonical Huffman decoder: limits[i] is the exclusive upper bound, left-aligned in 16 bits,
     * of codes of length i or less, offsets[i] is the index in symbols of the first symbol of
     * length i, and lookupLen and lookupSym form a direct table over the top tableBits bits. The
     * arrays hold up to 306 symbols and 1024 lookup entries, the count a 10-bit table needs.
     */
    protected static final class HuffmanTable {
        private int[] limits = new int[16];
        private int[] offsets = new int[16];
        private byte[] lookupLen = new byte[1 << 10];
        private short[] lookupSym = new short[1 << 10];
        private short[] symbols = new short[306];
        private int numSymbols;
        private int tableBits;

        public HuffmanTable() {

        }

        public final short[] getSymbols() {
            return symbols;
        }

        public final int[] getLimits() {
            return limits;
        }

        public final int[] getOffsets() {
            return offsets;
        }

        public final int getNumSymbols() {
            return numSymbols;
        }

        public final void setNumSymbols(int value) {
            this.numSymbols = value;
        }

        public final int getTableBits() {
            return tableBits;
        }

        public final void setTableBits(int value) {
            this.tableBits = value;
        }

        public final byte[] getLookupLen() {
            return lookupLen;
        }

        public final short[] getLookupSym() {
            return lookupSym;
        }

    }

    protected static final class BlockState {
        private int lastWritePos;
        private int readPos;
        private int unpackPos;
        private boolean inBlock;
        private boolean finalBlock;

        public BlockState() {
            // -1 means no write limit; fillWindow skips the maxPos cap for it.
            this.lastWritePos = -1;
        }

        public final int getReadPos() {
            return this.readPos;
        }

        public final void setReadPos(int value) {
            this.readPos = value;
        }

        public final int getLastWritePos() {
            return this.lastWritePos;
        }

        public final void setLastWritePos(int value) {
            this.lastWritePos = value;
        }

        public final int getUnpackPos() {
            return this.unpackPos;
        }

        public final void setUnpackPos(int value) {
            this.unpackPos = value;
        }

        public final boolean isInBlock() {
            return this.inBlock;
        }

        public final void setInBlock(boolean value) {
            this.inBlock = value;
        }

        public final boolean isFinalBlock() {
            return this.finalBlock;
        }

        public final void setFinalBlock(boolean value) {
            this.finalBlock = value;
        }

    }

    protected final void buildTable(byte[] lengthTable, int offset, HuffmanTable dec, int size) {
        Intrinsics.checkNotNullParameter(lengthTable, "LengthTable");
        Intrinsics.checkNotNullParameter(dec, "Dec");

        dec.setNumSymbols(size);

        // Counts symbols per code length from the low nibble of each entry; length 0 marks an
        // unused symbol and is then dropped from the count.
        int[] lengthCount = new int[16];
        for (int i = 0; i < size; ++i) {
            final int nibble = lengthTable[offset + i] & 0x0F;
            ++lengthCount[nibble];
        }

        lengthCount[0] = 0;
        Arrays.fill(dec.getSymbols(), (short) 0);

        int[] startPos = dec.getOffsets();
        startPos[0] = 0;
        dec.getLimits()[0] = 0;
        int startCode = 0;
        // Canonical ranges: startCode doubles for each extra bit and limit marks the end of the
        // codes of length i, left-aligned to 16 bits. For lengths A=1, B=2, C=2 this gives
        // limits[1]=32768, limits[2]=65536, offsets[1]=0 and offsets[2]=1.
        for (int i = 1; i <= 15; i++) {
            int limit = startCode + lengthCount[i];
            startCode = limit * 2;
            limit <<= (16 - i);

            dec.getLimits()[i] = limit;
            startPos[i] = startPos[i - 1] + lengthCount[i - 1];
        }

        int[] copyStartPos = Arrays.copyOf(startPos, startPos.length);
        // Symbols are placed by length, then by symbol number, so the example above yields symbols
        // A, B, C.
        for (int sym = 0; sym < size; ++sym) {
            int bitLength = lengthTable[offset + sym] & 0x0F;
            if (bitLength == 0) continue;
            int startSym = copyStartPos[bitLength];
            short v = (short) sym;
            dec.getSymbols()[startSym] = v;
            ++copyStartPos[bitLength];
        }

        // Alphabets of 298, 299 or 306 symbols get a 10-bit direct table, all others a 7-bit one.
        if (size != 298 && size != 299 && size != 306) {
            dec.setTableBits(7);
        } else {
            dec.setTableBits(10);
        }

        int bits = dec.getTableBits();

        int codeBits = 1 << bits;
        // the code lengths only grow with the bit field, so the search index carries over
        int index = 1;
        // For each prefix, index becomes the shortest length whose limit lies above it, and the
        // entry stores that length and the symbol decodeSymbol's slow path would find. With 7 bits
        // in the example, prefix 0 gives A, prefix 64 (bitField 32768) gives B and prefix 96
        // (49152) gives C.
        for (int i = 0; i < codeBits; i++) {
            int bitField = i << (16 - bits);
            while (index < dec.getLimits().length && bitField >= dec.getLimits()[index]) {
                ++index;
            }

            dec.getLookupLen()[i] = (byte) index;
            int dist = (bitField - dec.getLimits()[index - 1]);
            dist = (dist >>> (16 - index));

            short p = 0;
            // A prefix past every limit, where index reaches 16, and a position at or past size
            // both store symbol 0.
            if (index < dec.getOffsets().length) {
                int pos = dec.getOffsets()[index] + dist;
                if (pos < size) {
                    p = dec.getSymbols()[pos];
                }
            }

            dec.getLookupSym()[i] = p;
        }
    }
}
