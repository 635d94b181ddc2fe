/*
 * Builds FileFlags records from an ArchiveReader. fromFlags tests flag values 1, 2 and 8 of a word
 * the caller already read, and pulls the optional fields from the reader. fromStream reads a
 * varint flag word itself and keeps only flag 1.
 */
package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileFlags extends ArchiveBlock {
    public static final Companion COMPANION = new Companion();

    public FileFlags(boolean primaryFlag, boolean dReadDictionarySize, boolean dReadKdfCount, int dictionarySize, int kdfCount) {
        super(Long.MAX_VALUE);
    }

    public /* synthetic */ FileFlags(boolean primaryFlag, boolean dReadDictionarySize, boolean dReadKdfCount, int dictionarySize, int kdfCount, int mask, DefaultConstructorMarker marker) {
        // Each set mask bit replaces one argument with false or 0: 1 primaryFlag, 2
        // dReadDictionarySize, 4 dReadKdfCount, 8 dictionarySize, 16 kdfCount.
        this((mask & 1) != 0 ? false : primaryFlag, (mask & 2) != 0 ? false : dReadDictionarySize, (mask & 4) == 0 ? dReadKdfCount : false, (mask & 8) != 0 ? 0 : dictionarySize, (mask & 16) != 0 ? 0 : kdfCount);
    }

    public static final class Companion {
        private Companion() {
        }

        public final FileFlags fromFlags(int flags, ArchiveReader rf) throws EOFException {
            FileFlags result;
            boolean primaryFlag = BitFlags.hasFlag(flags, 1);
            boolean readDictionarySize = BitFlags.hasFlag(flags, 2);
            boolean readKdfCount = BitFlags.hasFlag(flags, 8);
            // Arguments evaluate left to right, so the int dictionary size is read before the
            // short count, and a field whose flag is clear consumes no bytes.
            result = new FileFlags(primaryFlag, readDictionarySize, readKdfCount,
                    readDictionarySize ? rf.readInt() : 0, readKdfCount ? rf.readShort() : 0);
            return result;
        }

        public final FileFlags fromStream(ArchiveReader rf) throws IOException {
            int flags = rf.readVarintInt();
            // Mask 30 is 2+4+8+16, which defaults every argument except primaryFlag.
            return new FileFlags(BitFlags.hasFlag(flags, 1), false, false, 0, 0, 30, null);
        }
    }
}
