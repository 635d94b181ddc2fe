/*
 * Decodes one symbol per decodeBlock call into the shared sliding window. readTables rebuilds the
 * Huffman tables from a bit header and keeps their code lengths in prevLengths, so the next table
 * read can send deltas; a flag in that header picks the mode. In the mode flagged by solid, each
 * symbol comes from the current channel's table, and that channel's AudioPredictor turns it into
 * an output byte, with the channels taking turns. Otherwise main symbols are literals, matches,
 * distance repeats or a table change, and matches go through copyMatch, which keeps a four-entry
 * distance ring. flushWindow queues decoded bytes as output, and finish flushes and marks the
 * stream done.
 */
package com.selrevan.unrar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import org.jetbrains.annotations.NotNull;

/**
 * Unpacker for RAR 2.0 data: LZ blocks and multimedia (audio) blocks.
 */
public final class Unpack20 extends UnpackTables {
    /**
     * Adaptive state of one channel: recent residual deltas, five weights that are each nudged by
     * one every 32 samples, and the error sums that pick which weight to move.
     */
    private final static class AudioPredictor {
        private int counter;
        private int delta1;
        private int delta2;
        private int delta3;
        private int delta4;
        /**
         * Running error totals: index 0 is for the raw input, followed by a minus/plus pair for
         * each of the four deltas and for lastSample.
         */
        private final int[] errors = new int[11];
        private int residual;
        private int sample;
        private int weight1;
        private int weight2;
        private int weight3;
        private int weight4;
        private int weight5;

        public int getCounter() {
            return counter;
        }

        public void setCounter(final int counter) {
            this.counter = counter;
        }

        public int getDelta1() {
            return delta1;
        }

        public void setDelta1(final int delta1) {
            this.delta1 = delta1;
        }

        public int getDelta2() {
            return delta2;
        }

        public void setDelta2(final int delta2) {
            this.delta2 = delta2;
        }

        public int getDelta3() {
            return delta3;
        }

        public void setDelta3(final int delta3) {
            this.delta3 = delta3;
        }

        public int getDelta4() {
            return delta4;
        }

        public void setDelta4(final int delta4) {
            this.delta4 = delta4;
        }

        public int[] getErrors() {
            return errors;
        }

        public int getResidual() {
            return residual;
        }

        public void setResidual(final int residual) {
            this.residual = residual;
        }

        public int getSample() {
            return sample;
        }

        public void setSample(final int sample) {
            this.sample = sample;
        }

        public int getWeight1() {
            return weight1;
        }

        public void setWeight1(final int weight1) {
            this.weight1 = weight1;
        }

        public int getWeight2() {
            return weight2;
        }

        public void setWeight2(final int weight2) {
            this.weight2 = weight2;
        }

        public int getWeight3() {
            return weight3;
        }

        public void setWeight3(final int weight3) {
            this.weight3 = weight3;
        }

        public int getWeight4() {
            return weight4;
        }

        public void setWeight4(final int weight4) {
            this.weight4 = weight4;
        }

        public int getWeight5() {
            return weight5;
        }

        public void setWeight5(final int weight5) {
            this.weight5 = weight5;
        }
    }

    /**
     * Smallest distance of each of the 48 distance slots. The decoded distance is base plus one
     * plus the slot's extra bits, so slot 5 (base 6, one extra bit) yields 7 or 8.
     */
    private static final int[] DISTANCE_BASE = new int[] {
            0, 1, 2, 3, 4, 6,
            8, 12, 16, 24, 32, 48,
            64, 96, 128, 192, 256, 384,
            512, 768, 1024, 1536, 2048, 3072,
            4096, 6144, 8192, 12288, 16384, 24576,
            32768, 49152, 65536, 98304, 131072, 196608,
            262144, 327680, 393216, 458752, 524288, 589824,
            655360, 720896, 786432, 851968, 917504, 983040
    };

    /**
     * Extra bits read after each distance slot; parallel to DISTANCE_BASE, capped at 16 because
     * peek16() yields at most 16 bits.
     */
    private static final byte[] DISTANCE_BITS = new byte[] {
            0, 0, 0, 0, 1, 1,
            2, 2, 3, 3, 4, 4,
            5, 5, 6, 6, 7, 7,
            8, 8, 9, 9, 10, 10,
            11, 11, 12, 12, 13, 13,
            14, 14, 15, 15, 16, 16,
            16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16
    };

    /**
     * One Huffman table per channel in the solid mode, up to four.
     */
    private HuffmanTable[] huffTables;
    /**
     * Code lengths from the previous table read; unless the keep bit is clear, lengths below 16 in
     * the next read are added to these modulo 16.
     */
    private byte[] prevLengths;
    /**
     * Set from bit 0x8000 of each table header; it selects per-channel sample decoding in
     * decodeBlock and in maybeReadTables.
     */
    private boolean solid;
    private boolean tablesReady;

    /**
     * Between 1 and 4, taken from two header bits; channelIndex cycles from 0 to channelCount-1.
     */
    private int channelCount;
    private int channelIndex;
    private AudioPredictor[] preds;
    /**
     * Residual of the previous sample from any channel, shared by all predictors as their fifth
     * input.
     */
    private int lastSample;
    /**
     * Distance of the last match, reused when main symbol 256 repeats that match.
     */
    private int lastDistance;

    /**
     * Starts out finished and clears the flag only when the table condition holds or readTables
     * succeeds, so an unreadable first header leaves nothing to decode. An IOException escapes
     * unchecked through sneakyThrow.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public Unpack20(final FileHeader f, final InputStream s) {
        super(f, s);
        try {
            huffTables = new HuffmanTable[4];
            for (int i = 0; i < 4; i++) {
                huffTables[i] = new HuffmanTable();
            }
            prevLengths = new byte[1028];
            preds = new AudioPredictor[4];
            for (int i = 0; i < 4; i++) {
                preds[i] = new AudioPredictor();
            }
            setFinished(true);
            fillWindow();
            if ((f.isSolid() && tablesReady) || readTables()) {
                setFinished(false);
            }
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stores the distance at ring slot oldDistance and advances that index modulo 4, so it always
     * points at the slot to overwrite next. It also remembers the length and distance for symbol
     * 256 and reduces the remaining size before copying.
     */
    private void copyMatch(final int count, final int distance) {
        final int[] oldDist = getRepeatTable();
        final int idx = getOldDistance();
        setOldDistance(idx + 1);
        oldDist[idx] = distance;
        lastDistance = distance;
        setOldDistance(getOldDistance() & 3);
        setLastLen(count);
        setUnpackSize(getUnpackSize() - count);

        copyString(count, distance);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    private byte decodeSample(final int input) {
        final AudioPredictor pred = preds[channelIndex];
        pred.setCounter(pred.getCounter() + 1);
        pred.setDelta4(pred.getDelta3());
        pred.setDelta3(pred.getDelta2());
        pred.setDelta2(pred.getResidual() - pred.getDelta1());
        pred.setDelta1(pred.getResidual());
        final int predictedUnsigned = (((pred.getSample() * 8
                        + pred.getWeight1() * pred.getDelta1()
                        + pred.getWeight2() * pred.getDelta2()
                        + pred.getWeight3() * pred.getDelta3()
                        + pred.getWeight4() * pred.getDelta4()
                        + pred.getWeight5() * lastSample) >>> 3)
                & 0xFF) - input;
        // The input, taken as a signed byte times 8, is compared with each history term both added
        // and subtracted, and the absolute gaps are summed per candidate.
        final int inputSigned = ((byte) input) << 3;
        pred.getErrors()[0] += Math.abs(inputSigned);
        pred.getErrors()[1] += Math.abs(inputSigned - pred.getDelta1());
        pred.getErrors()[2] += Math.abs(inputSigned + pred.getDelta1());
        pred.getErrors()[3] += Math.abs(inputSigned - pred.getDelta2());
        pred.getErrors()[4] += Math.abs(inputSigned + pred.getDelta2());
        pred.getErrors()[5] += Math.abs(inputSigned - pred.getDelta3());
        pred.getErrors()[6] += Math.abs(inputSigned + pred.getDelta3());
        pred.getErrors()[7] += Math.abs(inputSigned - pred.getDelta4());
        pred.getErrors()[8] += Math.abs(inputSigned + pred.getDelta4());
        pred.getErrors()[9] += Math.abs(inputSigned - lastSample);
        pred.getErrors()[10] += Math.abs(inputSigned + lastSample);

        // The new residual is the signed byte step from the previous sample to this one, and it
        // becomes delta1 on the next call.
        pred.setResidual((byte) (predictedUnsigned - pred.getSample()));
        lastSample = pred.getResidual();
        pred.setSample(predictedUnsigned);
        // Every 32nd sample the smallest error sum wins, with ties keeping the lower index, and
        // all sums are reset; index 0 changes no weight.
        if ((pred.getCounter() & 0x1F) == 0) {
            int minError = pred.getErrors()[0];
            int idx = 0;
            pred.getErrors()[0] = 0;
            int i = 1;
            int cnt = pred.getErrors().length;
            while (i < cnt) {
                if (pred.getErrors()[i] < minError) {
                    minError = pred.getErrors()[i];
                    idx = i;
                }
                pred.getErrors()[i] = 0;
                ++i;
            }
            switch (idx) {
                case 1:
                    // Weights stay within -17 to 16, because a decrement needs at least -16 and an
                    // increment needs a value below 16.
                    if (pred.getWeight1() >= -16) {
                        pred.setWeight1(pred.getWeight1() - 1);
                    }
                    break;
                case 2:
                    if (pred.getWeight1() < 16) {
                        pred.setWeight1(pred.getWeight1() + 1);
                    }
                    break;
                case 3:
                    if (pred.getWeight2() >= -16) {
                        pred.setWeight2(pred.getWeight2() - 1);
                    }
                    break;
                case 4:
                    if (pred.getWeight2() < 16) {
                        pred.setWeight2(pred.getWeight2() + 1);
                    }
                    break;
                case 5:
                    if (pred.getWeight3() >= -16) {
                        pred.setWeight3(pred.getWeight3() - 1);
                    }
                    break;
                case 6:
                    if (pred.getWeight3() < 16) {
                        pred.setWeight3(pred.getWeight3() + 1);
                    }
                    break;
                case 7:
                    if (pred.getWeight4() >= -16) {
                        pred.setWeight4(pred.getWeight4() - 1);
                    }
                    break;
                case 8:
                    if (pred.getWeight4() < 16) {
                        pred.setWeight4(pred.getWeight4() + 1);
                    }
                    break;
                case 9:
                    if (pred.getWeight5() >= -16) {
                        pred.setWeight5(pred.getWeight5() - 1);
                    }
                    break;
                case 10:
                    if (pred.getWeight5() < 16) {
                        pred.setWeight5(pred.getWeight5() + 1);
                    }
                    break;
                default:
                    break;
            }
        }
        // Only the low 8 bits are returned, while the unmasked value is kept as the next sample
        // base.
        return (byte) predictedUnsigned;
    }

    /**
     * Checks for a trailing table header before flushing the window and marking the stream done.
     */
    private void finish() throws IOException {
        maybeReadTables();
        flushWindow();
        setFinished(true);
    }

    private void maybeReadTables() throws IOException {
        // Reads new tables only if a table-change symbol follows: 256 from the current channel's
        // table in the solid mode, or 269 from the main table otherwise. With fewer than 5
        // available, nothing is decoded.
        if (available() >= 5) {
            if (solid) {
                if (decodeSymbol(huffTables[channelIndex]) == 256) {
                    readTables();
                }
            } else if (decodeSymbol(getTables().getMainCoder()) == 269) {
                readTables();
            }
        }
    }

    /**
     * Returns false only when the first length code is 16, since there is no previous length to
     * repeat.
     */
    private boolean readTables() throws IOException {
        final byte[] levelLengths = new byte[19];
        final byte mc = 19;
        int i = 0;

        // The default count covers the main (298), distance (48) and repeat (28) lengths, 374 in
        // all; the solid mode replaces it with 257 per channel.
        int cnt = 298 + 48 + 28;
        final byte[] newLengths = new byte[1028];

        if (available() < 25) {
            fillWindow();
        }

        final int bitField = getBits().peek16();
        // Bit 15 selects the mode and bit 14 keeps prevLengths as the delta base; the advance(2)
        // below consumes both bits.
        solid = BitFlags.hasFlag(bitField, 0x8000);
        if ((bitField & 0x4000) == 0) {
            Arrays.fill(prevLengths, (byte) 0);
        }
        getBits().advance(2);

        if (solid) {
            // Bits 12 and 13 plus one give 1 to 4 channels, and a channelIndex past the new count
            // restarts at 0.
            channelCount = ((bitField >>> 12) & 3) + 1;
            if (channelIndex >= channelCount) {
                channelIndex = 0;
            }
            getBits().advance(2);
            cnt = channelCount * 257;
        }
        while (i < mc) {
            // Reads 19 four-bit code lengths for the length-coding table, each from the top nibble
            // of the peek.
            levelLengths[i] = (byte) (getBits().peek16() >>> 12);
            getBits().advance(4);
            ++i;
        }

        buildTable(levelLengths, 0, getTables().getLenCoder(), mc);

        i = 0;
        while (i < cnt) {
            if (available() < 5) {
                fillWindow();
            }

            final int number = decodeSymbol(getTables().getLenCoder());
            if (number < 16) {
                // Symbols 0 to 15 are deltas: a previous length of 14 and symbol 5 give (5+14)&0xF
                // = 3.
                newLengths[i] = (byte) ((number + prevLengths[i]) & 0xF);
                ++i;
            } else if (number == 16) {
                // Symbol 16 copies the previous length 3 to 6 times, using two extra bits.
                int n = (getBits().peek16() >>> 14) + 3;
                getBits().advance(2);
                if (i == 0) {
                    return false;
                } else {
                    while (n-- > 0 && i < cnt) {
                        newLengths[i] = newLengths[i - 1];
                        ++i;
                    }
                }
            } else {
                int n;
                if (number == 17) {
                    // Symbol 17 writes 3 to 10 zeros using three bits, and symbol 18 writes 11 to
                    // 138 zeros using seven bits; either run stops at cnt.
                    n = (getBits().peek16() >>> 13) + 3;
                    getBits().advance(3);
                } else {
                    n = (getBits().peek16() >>> 9) + 11;
                    getBits().advance(7);
                }
                while (n-- > 0 && i < cnt) {
                    newLengths[i++] = 0;
                }
            }
        }
        tablesReady = true;
        if (available() >= 0) {
            if (solid) {
                for (int j = 0; j < channelCount; ++j) {
                    // Each channel builds its table from its own 257-length slice of newLengths.
                    buildTable(newLengths, j * 257, huffTables[j], 257);
                }
            } else {
                buildTable(newLengths, 0, getTables().getMainCoder(), 298);
                buildTable(newLengths, 298, getTables().getDistCoder(), 48);
                buildTable(newLengths, 298 + 48, getTables().getRepeatCoder(), 28);
            }
            // The saved lengths become the base for the next delta-coded read.
            System.arraycopy(newLengths, 0, prevLengths, 0, cnt);
        }
        return true;
    }

    /**
     * Writes window bytes from the write position up to the window position, in two parts when
     * the region wraps past the window end.
     */
    private void flushWindow() {
        if (getWinPos() < getWritePos()) {
            // -writePos & mask counts the bytes up to the window end; with mask 0xFF and writePos
            // 0xF0 that is 16.
            addPending(getWindow(), getWritePos(), -getWritePos() & getWinMask());
            addPending(getWindow(), 0, getWinPos());
        } else {
            addPending(getWindow(), getWritePos(), getWinPos() - getWritePos());
        }
        // Everything up to winPos is now queued.
        setWritePos(getWinPos());
    }

    @Override
    public void reset(@NotNull final FileHeader header, @NotNull final InputStream source) {
        super.reset(header, source);
        preds = new AudioPredictor[4];
        for (int j = 0; j < 4; ++j) {
            preds[j] = new AudioPredictor();
        }
        Arrays.fill(prevLengths, (byte) 0);
        huffTables = new HuffmanTable[4];
        for (int k = 0; k < 4; ++k) {
            huffTables[k] = new HuffmanTable();
        }
    }

    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    @Override
    protected void decodeBlock() throws IOException {
        if (getUnpackSize() <= 0L) {
            finish();
        } else {
            // Wraps the window position before it is used as an index.
            setWinPos(getWinPos() & getWinMask());
            if (available() < 30) {
                fillWindow();
            }
            // Flushes when fewer than 270 positions remain ahead of winPos before unwritten bytes
            // would be overwritten. Equal positions mean nothing is pending, and their masked gap
            // of 0 would otherwise trigger a flush.
            if (((getWritePos() - getWinPos()) & getWinMask()) < 270 && getWritePos() != getWinPos()) {
                flushWindow();
            }
            if (solid) {
                final int decodedByte = decodeSymbol(huffTables[channelIndex]);
                if (decodedByte == 256) {
                    if (!readTables()) {
                        finish();
                    }
                } else {
                    // Channels take turns at one byte each, and every byte lowers unpackSize by
                    // one.
                    getWindow()[getWinPos()] = decodeSample(decodedByte);
                    setWinPos(getWinPos() + 1);
                    if (++channelIndex == channelCount) {
                        channelIndex = 0;
                    }
                    setUnpackSize(getUnpackSize() - 1);
                }
            } else {
                final int number = decodeSymbol(getTables().getMainCoder());
                if (number < 256) {
                    getWindow()[getWinPos()] = (byte) number;
                    setWinPos(getWinPos() + 1);
                    setUnpackSize(getUnpackSize() - 1);
                } else if (number > 269) {
                    // Symbols above 269 are long matches: length slot number-270 gives base+3 plus
                    // extra bits, and a distance slot follows.
                    int len = number - 270;
                    final byte[] lengthBits = UnpackTables.TABLES.getLengthBits();
                    final short[] lengthBases = UnpackTables.TABLES.getLengthBase();

                    int length = lengthBases[len] + 3;
                    byte bits = lengthBits[len];
                    if (bits > 0) {
                        length += getBits().peek16() >>> (16 - bits);
                        getBits().advance(bits);
                    }

                    int dist = decodeSymbol(getTables().getDistCoder());
                    int distance = DISTANCE_BASE[dist] + 1;
                    bits = DISTANCE_BITS[dist];
                    if (bits > 0) {
                        distance += getBits().peek16() >>> (16 - bits);
                        getBits().advance(bits);
                    }

                    // Longer distances add to the length: a distance of 0x3000 turns length 3 into
                    // 4, and a distance of 0x40000 or more adds 2.
                    if (distance >= 0x2000L) {
                        ++length;
                        if (distance >= 0x40000L) {
                            ++length;
                        }
                    }

                    copyMatch(length, distance);
                } else if (number == 269) {
                    if (!readTables()) {
                        finish();
                    }
                } else if (number == 256) {
                    // Symbol 256 repeats the previous match exactly.
                    copyMatch(getLastLen(), lastDistance);
                } else if (number < 261) {
                    // Symbols 257 to 260 reuse one of four recent distances. Because oldDistance
                    // points past the newest entry, 257 picks the newest distance and 260 the
                    // oldest.
                    int i = getOldDistance() - (number - 256);
                    int distance = getRepeatTable()[i & 3];

                    int lenIdx = decodeSymbol(getTables().getRepeatCoder());
                    final byte[] lengthBits = UnpackTables.TABLES.getLengthBits();
                    final short[] lengthBases = UnpackTables.TABLES.getLengthBase();

                    // Repeat lengths start at base+2 and grow by one at each of the distance
                    // thresholds 0x101, 0x2000 and 0x40000.
                    int length = lengthBases[lenIdx] + 2;
                    final byte bits = lengthBits[lenIdx];
                    if (bits > 0) {
                        length += getBits().peek16() >>> (16 - bits);
                        getBits().advance(bits);
                    }

                    if (distance >= 0x101) {
                        ++length;
                        if (distance >= 0x2000) {
                            ++length;
                            if (distance >= 0x40000) {
                                ++length;
                            }
                        }
                    }

                    copyMatch(length, distance);
                } else {
                    if (number < 270) {
                        // Symbols 261 to 268 are two-byte matches whose short distances come from
                        // the low-distance tables.
                        final int dist = number - 261;
                        final byte[] distBits = UnpackTables.TABLES.getLowDistBits();
                        final short[] distBases = UnpackTables.TABLES.getLowDistBase();

                        int distance = distBases[dist] + 1;
                        final byte bits = distBits[dist];
                        if (bits > 0) {
                            distance += getBits().peek16() >>> (16 - bits);
                            getBits().advance(bits);
                        }
                        copyMatch(2, distance);
                    }
                }
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that does not declare it; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
