/*
 * Decodes a RAR5 compressed stream into the inherited sliding window, one symbol per decodeBlock
 * call. The bit reader walks block headers and Huffman length tables, then literals, matches,
 * repeated distances and filter records. Filter records queue in filters and run in applyFilters,
 * which sends window bytes to copyWrapped and filtered blocks to addPending. limitPos decides when
 * applyFilters runs: decodeBlock calls it once the window position nears that mark, and
 * applyFilters moves the mark ahead again. The constructor, or reset, must read the first block
 * header before decodeBlock runs, because the read border depends on it.
 */
package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Unpacks RAR5 files.
 */
public final class Rar5Unpacker extends LzUnpacker {

    /**
     * Set once a full 430-entry length table has been read; the constructor clears the finished
     * state only when this is true.
     */
    private boolean tablesRead;
    /**
     * Pending filter records in decode order, capped at 8192 by addFilter; entries whose type is
     * set to 8 are marked done and are compacted away at the end of applyFilters.
     */
    private final ArrayList<BlockFilter> filters = new ArrayList<>();
    private byte[] filterBuffer;
    /**
     * Both buffers start as the same empty array; each is replaced only when a block is longer
     * than it, so they split apart on first use and are reused across filters after that.
     */
    private byte[] deltaBuffer = filterBuffer = new byte[0];
    /**
     * Window position at which applyFilters next runs, at most 4 MB ahead of the window position.
     */
    private int limitPos;

    /**
     * Creates the unpacker
     *
     * @param file
     *          the RAR entry to unpack
     *
     * @param inp
     *          the stream returning the compressed data
     */
    public Rar5Unpacker(FileHeader file, InputStream inp) {
        super(file, inp);
        try {
            if (!file.isSolid()) {
                // The first mark is measured from position 0: with an 8 MB window it is 0x400000,
                // but with a 1 MB window the masked value is 0.
                limitPos = Math.min(getWindow().length, 0x400000) & getWinMask();
            }
            // Starts as finished so that a first block with no tables, or tables that fail to
            // build, leaves nothing to decode.
            setFinished(true);
            // Read the first block header and tables, so all the data needed to start unpacking is available.
            readBlockHeader(getState());
            if (readTables(getState(), getTables()) && tablesRead) {
                setFinished(false);
            }
        } catch (Throwable e) {
            // Checked IOExceptions from reading leave the constructor unwrapped, through
            // sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    /**
     * A full queue is drained first by applying filters; if it is still full, every pending filter
     * is dropped.
     */
    private void addFilter(BlockFilter filter) {
        if (filters.size() >= 8192) {
            applyFilters();
            if (filters.size() >= 8192) {
                filters.clear();
            }
        }
        // (writePos - winPos) & mask is the forward distance from the window position to the write
        // position; a filter starting at or beyond it is flagged so applyFilters skips it until
        // the write position catches up.
        filter.setProcessed(getWritePos() != getWinPos() && (getWritePos() - getWinPos() & getWinMask()) <= filter.getBlockStart());
        // Converts the start offset, which is relative to the current window position, into a
        // window index: position 0x1000 plus start 0x200 gives 0x1200, masked.
        filter.setBlockStart(filter.getBlockStart() + getWinPos() & getWinMask());
        filters.add(filter);
    }

    /**
     * Marks the unpacker finished before the last filter pass, so the remaining window data is
     * written out.
     */
    private void flushFilters() {
        setFinished(true);
        applyFilters();
    }

    /**
     * Parses a block header: flags byte, checksum byte, then a 1 to 3 byte little-endian block
     * size.
     */
    private void readBlockHeader(UnpackTables.BlockState block) throws IOException {
        if (available() < 7) {
            fillWindow();
        }
        // Skips to the next byte boundary: at bit 0 the skip is 8 & 7 = 0, and at bit 3 it is 5.
        getBits().advance(7 & 8 - getBits().getBitPos());
        int hdrFlags = getBits().peek16() >>> 8;
        getBits().advance(8);
        // Bits 3 and 4 of the flags give the size byte count minus one; a value of 3, meaning 4
        // bytes, is rejected.
        int byteCount = (hdrFlags >>> 3 & 3) + 1;
        if (byteCount == 4) {
            throw new EOFException();
        }
        // The low three flag bits plus one give how many bits of the block's last byte hold data.
        block.setReadPos((hdrFlags & 7) + 1);
        int checkSum = getBits().peek16() >>> 8;
        getBits().advance(8);
        int blockSize = 0;
        for (int i = 0; i < byteCount; i++) {
            blockSize += getBits().peek16() >>> 8 << i * 8;
            getBits().advance(8);
        }
        block.setLastWritePos(blockSize);
        // The checksum is 0x5A XOR the flags XOR each size byte, truncated to 8 bits.
        if (((hdrFlags ^ 0x5a ^ blockSize ^ blockSize >>> 8 ^ blockSize >>> 16) & 0xff) != checkSum) {
            throw new IOException("Invalid block ckecksum");
        }
        block.setUnpackPos(getBits().getBytePos());
        // The read border never moves past the last byte of the current block, so decodeBlock stops
        // there and switches blocks.
        setMaxPos(Math.min(getMaxPos(), block.getUnpackPos() + block.getLastWritePos() - 1));
        // Flag 64 marks the last block of the entry; flag 128 means new Huffman tables follow the
        // header.
        block.setFinalBlock(BitFlags.hasFlag(hdrFlags, 64));
        block.setInBlock(BitFlags.hasFlag(hdrFlags, 128));
    }

    private BlockFilter readFilter() throws IOException {
        if (available() < 16) {
            fillWindow();
        }
        return new BlockFilter(getBits());
    }

    /**
     * Returns true without reading when the block has no tables, so the previous tables stay in
     * use; returns false on a repeat code with no earlier length.
     */
    private boolean readTables(UnpackTables.BlockState block, UnpackTables.HuffmanTables tables) throws IOException {
        if (!block.isInBlock()) {
            return true;
        }
        if (available() < 25) {
            fillWindow();
        }
        // The 20 lengths of the level code are 4 bits each; 15 is followed by a 4-bit count, where
        // 0 means a real length of 15 and n means n + 2 zero lengths.
        byte[] prevLevelLens = new byte[20];
        for (int i = 0; i < 20; i++) {
            byte len = (byte) (getBits().peek16() >>> 12);
            getBits().advance(4);
            if (len == 15) {
                int zeroCount = (byte) (getBits().peek16() >>> 12);
                getBits().advance(4);
                if (zeroCount != 0) {
                    zeroCount += 2;
                    while (zeroCount-- > 0 && i < 20) {
                        prevLevelLens[i] = 0;
                        i++;
                    }
                    // Undoes the extra increment, since the for loop adds one more after continue.
                    i--;
                    continue;
                }
                prevLevelLens[i] = 15;
            } else {
                prevLevelLens[i] = len;
            }
        }
        buildTable(prevLevelLens, 0, tables.getLenCoder(), 20);
        byte[] tableLens = new byte[430];
        int tableIndex = 0;
        while (tableIndex < 430) {
            if (available() < 5) {
                fillWindow();
            }
            int lenType = decodeSymbol(tables.getLenCoder());
            // Symbols 0 to 15 are lengths; 16 and 17 repeat the previous length 3 to 10 or 11 to
            // 138 times; 18 and 19 write zeros with the same counts.
            if (lenType < 16) {
                tableLens[tableIndex++] = (byte) lenType;
            } else if (lenType < 18) {
                int count;
                if (lenType == 16) {
                    count = (getBits().peek16() >>> 13) + 3;
                    getBits().advance(3);
                } else {
                    // Seven extra bits give 0 to 127, so the count is 11 to 138.
                    count = (getBits().peek16() >>> 9) + 11;
                    getBits().advance(7);
                }
                if (tableIndex == 0) {
                    return false;
                }
                while (count-- > 0 && tableIndex < 430) {
                    tableLens[tableIndex] = tableLens[tableIndex - 1];
                    tableIndex++;
                }
            } else {
                int zeroCount;
                if (lenType == 18) {
                    zeroCount = (getBits().peek16() >>> 13) + 3;
                    getBits().advance(3);
                } else {
                    zeroCount = (getBits().peek16() >>> 9) + 11;
                    getBits().advance(7);
                }
                while (zeroCount-- > 0 && tableIndex < 430) {
                    tableLens[tableIndex++] = 0;
                }
            }
        }
        tablesRead = true;
        if (available() < 0) {
            return false;
        }
        // The 430 lengths split into 306 main, 64 distance, 16 low distance and 44 repeat length
        // codes.
        buildTable(tableLens, 0, tables.getMainCoder(), 306);
        buildTable(tableLens, 306, tables.getDistCoder(), 64);
        buildTable(tableLens, 370, tables.getLowDistCoder(), 16);
        buildTable(tableLens, 386, tables.getRepeatCoder(), 44);
        return true;
    }

    /**
     * Slots below 8 give lengths 2 to 9; for slot 13, bits is 2 and the base is (1 | 4) << 2 = 20,
     * so with two extra bits and the +2 the length is 22 to 25.
     */
    private int decodeLength(int lenSlot) {
        if (lenSlot >= 8) {
            int bits = lenSlot / 4 - 1;
            lenSlot = (lenSlot & 3 | 4) << bits;
            if (bits > 0) {
                lenSlot += getBits().peek16() >>> 16 - bits;
                getBits().advance(bits);
            }
        }
        lenSlot += 2;
        return lenSlot;
    }

    private void applyFilters() {
        // lastPos walks from the write position toward the window position; fullSize is the count
        // of decoded bytes not yet passed on.
        int lastPos = getWritePos();
        int fullSize = getWinPos() - lastPos & getWinMask();
        int count = filters.size();
        int globalSize = fullSize;
        boolean gsFlag = true;
        for (int i = 0; i < count; i++) {
            BlockFilter flt = filters.get(i);
            if (flt.getType() == 8) { // Removed during previous iterations.
                continue;
            }
            if (flt.isProcessed()) {
                // A deferred filter becomes ready once its start lies within the unwritten region.
                if ((flt.getBlockStart() - getWritePos() & getWinMask()) <= fullSize) {
                    flt.setProcessed(false);
                }
                continue;
            }
            int filterStart = flt.getBlockStart();
            int blockSize = flt.getLength();
            // Filters starting outside the data still pending are left for a later call.
            if ((filterStart - lastPos & getWinMask()) >= globalSize) {
                continue;
            }
            if (lastPos != filterStart) {
                // Unfiltered bytes ahead of the filter go out first, so output stays in window
                // order.
                copyWrapped(lastPos, filterStart);
                globalSize = getWinMask() & getWinPos() - filterStart;
                lastPos = filterStart;
            }
            if (blockSize > globalSize) {
                // Not enough data for this filter yet: keep its block and stop processing the remaining ones.
                setWritePos(lastPos);
                int n = filters.size();
                for (int j = i; j < n; j++) {
                    BlockFilter flt2 = filters.get(j);
                    if (flt2.getType() != 8) {
                        flt2.setProcessed(false);
                    }
                }
                // Stops the final copy below, so data at and after this filter stays in the
                // window.
                gsFlag = false;
                break;
            }
            if (blockSize <= 0) {
                continue;
            }
            int blockEndPos = filterStart + blockSize;
            int blockEnd = getWinMask() & blockEndPos;
            if (filterBuffer.length < blockSize) {
                filterBuffer = new byte[blockSize];
            }
            // Copy the block out of the window, which may wrap around its end.
            if (filterStart >= blockEnd && blockEnd != 0) {
                // When the block ends exactly at the window end, blockEnd is 0 and the single copy
                // below already covers blockSize bytes.
                System.arraycopy(getWindow(), filterStart, filterBuffer, 0, getWindow().length - filterStart);
                System.arraycopy(getWindow(), 0, filterBuffer, getWindow().length - filterStart, blockEnd);
            } else {
                System.arraycopy(getWindow(), filterStart, filterBuffer, 0, blockEndPos - filterStart);
            }
            byte[] filteredBlock = filterBuffer;
            int type = flt.getType();
            if (type == 0) {
                // delta
                int channels = flt.getParam();
                if (deltaBuffer.length < blockSize) {
                    deltaBuffer = new byte[blockSize];
                }
                byte[] dest = deltaBuffer;
                int srcPos = 0;
                for (int c = 0; c < channels; c++) {
                    int destPos = c;
                    byte prevByte = 0;
                    while (destPos < blockSize) {
                        prevByte -= filteredBlock[srcPos];
                        dest[destPos] = prevByte;
                        destPos += channels;
                        srcPos++;
                    }
                }
                filteredBlock = dest;
            } else if (type == 1 || type == 2) {
                // 1=e8, 2=e8e9
                long fileOffset = getReadCount();
                int cmpByte;
                if (flt.getType() == 2) {
                    cmpByte = 0xe9;
                } else {
                    cmpByte = 0xe8;
                }
                int curPos = 0;
                // A match needs four operand bytes after the opcode, hence the curPos + 4 bound;
                // the operand is skipped after it is handled.
                while (curPos + 4 < blockSize) {
                    UnpackTables.ByteTranslator tablesCompanion = UnpackTables.TABLES;
                    int curByte = tablesCompanion.toUnsigned(filteredBlock[curPos]);
                    curPos++;
                    if (curByte == 0xe8 || curByte == cmpByte) {
                        long offset = (curPos + fileOffset) % 0x1000000;
                        LzUnpacker.LittleEndianIo companion = LzUnpacker.io;
                        int addr = companion.readIntLE(filteredBlock, curPos);
                        // Negative addresses with addr + offset >= 0 get 16 MB added, addresses
                        // below 16 MB get offset subtracted, and the rest stay as they are.
                        if (addr < 0) {
                            if (addr + offset >= 0L) {
                                companion.writeIntLE(addr + 0x1000000, filteredBlock, curPos);
                            }
                        } else if (addr < 0x1000000) {
                            companion.writeIntLE((int) (addr - offset), filteredBlock, curPos);
                        }
                        curPos += 4;
                    }
                }
            } else if (type == 3) {
                // ARM
                long fileOffset = getReadCount();
                int curPos = 0;
                while (curPos + 3 < blockSize) {
                    UnpackTables.ByteTranslator tablesCompanion = UnpackTables.TABLES;
                    if (tablesCompanion.toUnsigned(filteredBlock[curPos + 3]) == 0xeb) { // BL command with '1110' (Always) condition.
                        // The low 24 bits of each little-endian word form the offset; the word
                        // index (curPos + fileOffset) / 4 is subtracted and only those 24 bits are
                        // written back, leaving the 0xEB byte as it is.
                        int offset = tablesCompanion.toUnsigned(filteredBlock[curPos])
                                + (tablesCompanion.toUnsigned(filteredBlock[curPos + 1]) << 8)
                                + (tablesCompanion.toUnsigned(filteredBlock[curPos + 2]) << 16);
                        offset -= (int) ((curPos + fileOffset) / 4);
                        filteredBlock[curPos] = (byte) offset;
                        filteredBlock[curPos + 1] = (byte) (offset >>> 8);
                        filteredBlock[curPos + 2] = (byte) (offset >>> 16);
                    }
                    curPos += 4;
                }
            } else {
                // Any other type produces no output for its block, yet the read count and lastPos
                // below still move past it.
                filteredBlock = null;
            }
            // Mark the filter as removed.
            filters.get(i).setType(8);
            if (filteredBlock != null) {
                addPending(filteredBlock, 0, blockSize);
            }
            // Moves the read count past this block, so the next filter's file offset starts at its
            // own block.
            setReadCount(getReadCount() + blockSize);
            globalSize = getWinPos() - blockEnd & getWinMask();
            lastPos = blockEnd;
        }
        // Drop the removed filters, keeping the order of the remaining ones.
        int removed = 0;
        int total = filters.size();
        for (int k = 0; k < total; k++) {
            if (removed > 0) {
                filters.set(k - removed, filters.get(k));
            }
            if (filters.get(k).getType() == 8) {
                removed++;
            }
        }
        if (removed > 0) {
            filters.subList(filters.size() - removed, filters.size()).clear();
        }
        if (gsFlag) {
            // Copying the rest of window with no filter applying.
            copyWrapped(lastPos, getWinPos());
            setWritePos(getWinPos());
        }
        // The next mark is 4 MB ahead, or a full window ahead if the window is smaller.
        limitPos = getWinPos() + Math.min(getWindow().length, 0x400000) & getWinMask();
        // If the mark wraps onto the window position, or the write position comes first going
        // forward, the mark becomes the write position, so filters run before decoding reaches
        // bytes not yet written out.
        if (limitPos == getWinPos() || getWritePos() != getWinPos() && (getWritePos() - getWinPos() & getWinMask()) < (limitPos - getWinPos() & getWinMask())) {
            limitPos = getWritePos();
        }
    }

    /**
     * Initialize the unpacker with the specified entry and the InputStream to retrieve the compressed data.
     *
     * @param file
     *          the RAR entry to unpack
     *
     * @param inp
     *          the stream returning the compressed data
     */
    @Override
    public void reset(FileHeader file, InputStream inp) {
        try {
            super.reset(file, inp);
            filters.clear();
            setState(new UnpackTables.BlockState());
            // Unlike the constructor, this reads only the block header, not the tables.
            readBlockHeader(getState());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void decodeBlock() throws IOException {
        // The window position may have grown past the window end after the last copy; masking
        // wraps it back.
        setWinPos(getWinPos() & getWinMask());
        if (getBits().getBytePos() >= getMaxPos()) {
            // Refill the buffer inside the current block, or switch to the next block.
            while (true) {
                // blockEnd is the block's last byte; the block continues while the reader is
                // before it, or on it with fewer bits used than the header's readPos.
                int blockEnd = getState().getUnpackPos() + getState().getLastWritePos() - 1;
                if (getBits().getBytePos() <= blockEnd
                        && (getBits().getBytePos() != blockEnd || getBits().getBitPos() < getState().getReadPos())) {
                    fillWindow();
                    break;
                }
                if (getState().isFinalBlock()) {
                    // Last block of the file.
                    flushFilters();
                    return;
                }
                // A new header lowers the read border to the next block, and the loop then checks
                // the position again.
                readBlockHeader(getState());
                if (!readTables(getState(), getTables())) {
                    flushFilters();
                    return;
                }
            }
        }

        // Apply filters when fewer than 4100 bytes are left before the limit position.
        if ((limitPos - getWinPos() & getWinMask()) < 4100 && limitPos != getWinPos()) {
            applyFilters();
            // A read count beyond the expected size ends decoding.
            if (getReadCount() > getUnpackSize()) {
                // All expected data has been written.
                flushFilters();
                return;
            }
        }
        // Main symbols: below 256 a literal, 256 a filter record, 257 repeats the last match, 258
        // to 261 reuse a stored distance, 262 and up are length slots.
        int num = decodeSymbol(getTables().getMainCoder());
        if (num < 256) {
            byte[] window = getWindow();
            int pos = getWinPos();
            setWinPos(pos + 1);
            window[pos] = (byte) num;
        } else {
            int dbits = 0;
            if (num >= 262) {
                int len = decodeLength(num - 262);
                int distSlot = decodeSymbol(getTables().getDistCoder());
                // Slots 0 to 3 give distances 1 to 4; slot 9 gives dbits 3 and base (1 | 2) << 3 =
                // 24, so with three extra bits the distance is 25 to 32.
                if (distSlot >= 4) {
                    dbits = distSlot / 2 - 1;
                    distSlot = (distSlot & 1 | 2) << dbits;
                }
                int dist = distSlot + 1;
                if (dbits > 0) {
                    if (dbits >= 4) {
                        if (dbits > 4) {
                            // For more than 4 extra bits, the high bits come straight from the
                            // stream, moved up by 4, and the low 4 bits come from the low distance
                            // code.
                            dist += getBits().peek32() >>> 36 - dbits << 4;
                            getBits().advance(dbits - 4);
                        }
                        dist += decodeSymbol(getTables().getLowDistCoder());
                    } else {
                        dist += getBits().peek32() >>> 32 - dbits;
                        getBits().advance(dbits);
                    }
                }
                // Longer distances add to the length: +1 over 256, +2 over 8192, +3 over 262144.
                if (dist > 0x100) {
                    len++;
                    if (dist > 0x2000) {
                        len++;
                        if (dist > 0x40000) {
                            len++;
                        }
                    }
                }
                pushDistance(dist);
                setLastLen(len);
                copyString(len, dist);
            } else if (num == 256) {
                addFilter(readFilter());
            } else if (num == 257) {
                if (getLastLen() != 0) {
                    copyString(getLastLen(), getRepeatTable()[0]);
                }
            } else if (num < 262) {
                int distNum = num - 258;
                int dist = getRepeatTable()[distNum];
                // Moves the used distance to the front: for slot 2, entries 0 and 1 shift to 1 and
                // 2.
                System.arraycopy(getRepeatTable(), 0, getRepeatTable(), 1, distNum);
                getRepeatTable()[0] = dist;
                int len = decodeLength(decodeSymbol(getTables().getRepeatCoder()));
                setLastLen(len);
                copyString(len, dist);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the parameters of a filter.
     */
    private static final class BlockFilter {

        /**
         * FilterReader holds no state, so one shared instance serves every record.
         */
        private static final FilterReader READER = new FilterReader();

        /**
         * True while the filter must wait for the write position to move; set in addFilter and
         * cleared in applyFilters.
         */
        private boolean isProcessed;
        private int blockStart;
        private final int length; // Filter block length.
        /**
         * 0 is delta, 1 is E8, 2 is E8/E9, 3 is ARM; applyFilters sets 8 to mark a filter done.
         */
        private int type;
        private int param;

        /**
         * Reads the start offset, which addFilter later makes a window index, the length, a 3-bit
         * type, and for delta a 5-bit channel count minus one.
         */
        public BlockFilter(BitInput inp) {
            blockStart = READER.readVarUInt(inp);
            int len = READER.readVarUInt(inp);
            // Blocks larger than 4 MB are treated as empty.
            length = len > 0x400000 ? 0 : len;
            type = inp.peek16() >>> 13;
            inp.advance(3);
            if (type == 0) {
                param = (inp.peek16() >>> 11) + 1;
                inp.advance(5);
            }
        }

        public int getLength() {
            return length;
        }

        public int getBlockStart() {
            return blockStart;
        }

        public int getParam() {
            return param;
        }

        public boolean isProcessed() {
            return isProcessed;
        }

        public int getType() {
            return type;
        }

        public void setBlockStart(int blockStart) {
            this.blockStart = blockStart;
        }

        public void setProcessed(boolean isProcessed) {
            this.isProcessed = isProcessed;
        }

        public void setType(int type) {
            this.type = type;
        }

        private static final class FilterReader {

            private FilterReader() {}

            /**
             * A 2-bit count gives 1 to 4 bytes in little-endian order: count bits 01 followed by
             * 0x34 and 0x12 yields 0x1234.
             */
            private int readVarUInt(BitInput inp) {
                int bytesCount = (inp.peek16() >>> 14) + 1;
                inp.advance(2);
                int result = 0;
                for (int i = 0; i < bytesCount; i++) {
                    result += inp.peek16() >>> 8 << i * 8;
                    inp.advance(8);
                }
                return result;
            }
        }
    }
}
