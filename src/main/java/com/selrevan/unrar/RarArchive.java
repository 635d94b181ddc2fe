/*
 * Opens a RAR archive from a DataSource and detects whether it uses the RARFMT15 or RARFMT50
 * header layout. The constructor then walks every header once to collect the file entries and the
 * main header. Headers are read through a CountingInputStream, whose position drives all block-end
 * arithmetic. Once the archive declares encrypted headers, each later header is decrypted with a
 * key derived from the password. openEntry reopens the source at an entry's data offset and stacks
 * size limits, decryption, decompression and post-processing; for solid archives it first replays
 * the earlier compressed entries.
 */
package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RarArchive {
    public static final RarSignature signature = new RarSignature(null);
    /**
     * Set while parsing a main or encryption header; padToBlockSize and readRar15Header consult it
     * for every later header.
     */
    private boolean headersEncrypted;
    /**
     * Non-null once a RARFMT50 encryption header has been seen; while it is set, readRar50Header
     * decrypts each following header.
     */
    private CryptHeader cryptHeader;
    private final String password;
    private final DataSource dataSource;
    private RarArchive.ArchiveFormat format;
    /**
     * Each cache is created only on first use and is then shared by every header and entry
     * decrypted through this archive.
     */
    private final Lazy<KeyCache> crypt15Lazy;
    private final Lazy<CryptCache50> crypt50Lazy;
    private final List<FileHeader> fileHeaders;
    private ServiceHeader mainHeader;

    public RarArchive(String password, DataSource dataSource) throws IOException {
        Intrinsics.checkNotNullParameter(dataSource, "dataSource");
        this.password = password;
        this.dataSource = dataSource;
        this.format = RarArchive.ArchiveFormat.RARFMT15;
        this.crypt15Lazy = LazyKt.lazy(Crypt15Factory.instance);
        this.crypt50Lazy = LazyKt.lazy(Crypt50Factory.instance);
        // The counter's position is the absolute archive offset used for every block end. It
        // starts at 0.
        RarArchive.CountingInputStream counter = new RarArchive.CountingInputStream(dataSource.openStream(0L));
        LinkedList<FileHeader> list;

        try {
            // Seven bytes cover the six bytes checked by RarSignature plus the format byte read by
            // VersionDetector.
            byte[] header = StreamUtil.readBuffer(counter, 7);
            // Detection is deferred so that the extra byte needed for RARFMT50 is read only after
            // a signature match, with the counter just past the seven bytes.
            VersionDetector guessFormat = new VersionDetector(header, counter);
            RarArchive.ArchiveFormat detected;
            detection:
            {
                if (RarSignature.isRarSignature(signature, header)) {
                    detected = guessFormat.invoke();
                } else {
                    // executable header: look for the signature at 256-byte boundaries
                    if (header[0] == 77 && header[1] == 90) {
                        // Each pass skips to the next 256-byte boundary and reads seven bytes
                        // there. For example, at position 7 it skips 249 to reach 256, reads up to
                        // 263, then skips 249 again to reach 512. An IOException from skipping or
                        // reading ends the search with no format.
                        while (true) {
                            long marker = 256L;
                            try {
                                StreamUtil.skipFully(counter, marker - (counter.getPosition() & 255L));
                                StreamUtil.readFully(counter, header, 0, header.length);
                                if (RarSignature.isRarSignature(signature, header)) {
                                    detected = guessFormat.invoke();
                                    break detection;
                                }
                            } catch (IOException e) {
                                break;
                            }
                        }
                    }
                    detected = null;
                }
            }

            // A null format means either no signature was found or the version byte was not
            // recognised.
            RarArchive.ArchiveFormat format = detected;
            if (format == null) {
                throw new IOException("Invalid RAR archive");
            }

            this.format = format;
            list = new LinkedList<>();

            // Headers are read until the end block (FileFlags), which is only accepted once a main
            // header has been seen; if there are several main headers, the last one wins.
            while (true) {
                ArchiveBlock block = this.readHeader(counter);
                if (block instanceof FileFlags) {
                    if (this.mainHeader == null) {
                        throw new IOException("Main header not found");
                    }
                    break;
                }

                if (block instanceof FileHeader) {
                    list.add((FileHeader) block);
                } else if (block instanceof ServiceHeader) {
                    this.mainHeader = (ServiceHeader) block;
                }

                // Bytes between where parsing stopped and where the block ends, such as entry data
                // the constructor does not read.
                long pos = block.getEndOffset() - counter.getPosition();
                // Gaps up to 4194304 bytes are skipped in place; larger ones reopen the source
                // instead of reading through the data.
                if (pos <= 4194304L) {
                    StreamUtil.skipFully(counter, pos);
                    continue;
                }
                // large gap: reopen the source at the target offset instead of skipping
                counter.getStream().close();
                // The position is advanced by hand because the new stream already starts at the
                // target offset, and the counter only counts bytes read through it.
                counter.setPosition(counter.getPosition() + pos);
                counter.setStream(this.dataSource.openStream(counter.getPosition()));
            }
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(counter, error);
            }
        }
        CloseableKt.closeFinally(counter, null);

        this.fileHeaders = list;
    }

    /**
     * Builds the stream chain for one entry in this order: a window of packedSize bytes at the
     * data offset; decryption if the entry is encrypted; decompression unless it is stored. When
     * applyPostProcessing is set, the chain also gets a cap at the unpacked size and the entry's
     * own Decryptor2 wrapper. Solid replay passes false, so it gets only raw decoded bytes.
     */
    private final InputStream createEntryStream(FileHeader entry, DataSource source, UnpackTables solidTables, boolean applyPostProcessing) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        InputStream raw = source.openStream(entry.getDataOffset());
        long packedSize = entry.getPackedSize();
        InputStream stream = new LimitedInputStream(raw, packedSize);

        try {
            boolean encrypted = entry.isEncrypted();
            byte[] hashKey = null;
            if (encrypted) {
                String password = this.password;
                if (password == null) {
                    throw new RarArchive.PasswordException(false);
                }

                Decryptor cipher2;
                // The value from getHostOs selects the cipher; any value not listed falls to
                // Rar3Cipher2 with the shared KeyCache.
                switch (entry.getHostOs()) {
                    case 13:
                        cipher2 = new OldCipher(password);
                        break;
                    case 15:
                        cipher2 = new Rar3Cipher(password);
                        break;
                    case 20:
                    case 26:
                        cipher2 = new Rar20Cipher(password);
                        break;
                    case 50: {
                        CryptCache50 cache = this.getCrypt50();
                        byte[] key = entry.getKey();
                        Intrinsics.checkNotNull(key);
                        byte[] initVector = entry.getInitVector();
                        Intrinsics.checkNotNull(initVector);
                        int kdfCount = entry.getKdfCount();
                        Rar5Cipher rar5cipher = new Rar5Cipher(cache, password, key, initVector, kdfCount);
                        cipher2 = rar5cipher;
                        // A stored check that differs from the one derived from the password fails
                        // at once as an invalid password, before any data is read.
                        if (entry.getSalt() != null && !Arrays.equals(entry.getSalt(), rar5cipher.getPassCheck())) {
                            throw new RarArchive.PasswordException(true);
                        }

                        if (entry.isHashed()) {
                            // The hash key is derived only for entries marked as hashed, and is
                            // later passed to the entry's Decryptor2.
                            hashKey = rar5cipher.getHashKey();
                        }
                        break;
                    }
                    default: {
                        KeyCache cache = this.getCrypt15();
                        byte[] key = entry.getKey();
                        cipher2 = new Rar3Cipher2(cache, password, key);
                    }
                }

                stream = new DecryptingInputStream(stream, cipher2);
            }

            // Tables passed in let the decoder continue from the state left by earlier solid
            // entries.
            if (!entry.isStored()) {
                stream = new RarInputStream(entry, stream, solidTables, applyPostProcessing);
            }

            if (applyPostProcessing) {
                // Block decryption returns whole 16-byte blocks. When the packed window holds 16
                // bytes for an entry of 10 unpacked bytes, this cap cuts the output back to 10.
                // Decompressed output is capped the same way.
                if (entry.isEncrypted() || !entry.isStored()) {
                    long unpackedSize = entry.getUnpackedSize();
                    stream = new LimitedInputStream(stream, unpackedSize);
                }

                Decryptor2 decrypt = entry.getDecryptor();
                if (decrypt != null) {
                    stream = decrypt.decryptStream(stream, hashKey, entry.isEncrypted());
                }
            }

            return stream;
        } catch (Exception e) {
            stream.close();
            throw e;
        }
    }

    /**
     * With encrypted headers, a header takes its size rounded up to a multiple of 16, plus the
     * salt (8 bytes, RARFMT15) or IV (16 bytes, RARFMT50) read before it. For example, size 20
     * rounds to 32 and becomes 40 or 48. Without encryption the size is returned unchanged.
     */
    private final int padToBlockSize(int size) {
        return this.headersEncrypted ? size + (~size + 1 & 15) + (this.format == RarArchive.ArchiveFormat.RARFMT50 ? 16 : 8) : size;
    }

    private final KeyCache getCrypt15() {
        return this.crypt15Lazy.getValue();
    }

    private final CryptCache50 getCrypt50() {
        return this.crypt50Lazy.getValue();
    }

    /**
     * Dispatches on the detected format. An end of data while headers are encrypted becomes a
     * PasswordException: "required" if no password was given, "invalid" otherwise. Checked
     * exceptions go through rethrow because this method declares none.
     */
    private final ArchiveBlock readHeader(RarArchive.CountingInputStream counter) {
        try {
            try {
                switch (this.format) {
                    case RARFMT15:
                        return this.readRar15Header(counter);
                    case RARFMT50:
                        return this.readRar50Header(counter);
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } catch (EOFException e) {
                if (this.headersEncrypted) {
                    throw new RarArchive.PasswordException(this.password != null);
                }
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads one RARFMT15 header from the current position and returns a typed block whose end
     * offset tells the caller how far to skip. The start is taken before the salt, so the padded
     * size includes the salt.
     */
    private final ArchiveBlock readRar15Header(RarArchive.CountingInputStream counter) throws IOException {
        try {
            InputStream source = counter;
            long start = counter.getPosition();
            if (this.headersEncrypted) {
                String password = this.password;
                if (password == null) {
                    throw new RarArchive.PasswordException(false);
                }

                // Each encrypted header is preceded by its own 8-byte salt, so every header gets a
                // new cipher.
                byte[] salt = StreamUtil.readBuffer(counter, 8);
                KeyCache keyCache = this.getCrypt15();
                Rar3Cipher2 cipher = new Rar3Cipher2(keyCache, password, salt);
                source = new DecryptingInputStream(counter, cipher);
            }

            ArchiveReader stream = new ArchiveReader(source);

            try {
                // An end of data before the seven fixed bytes means there are no more headers, and
                // this returns an end block instead of an error.
                stream.fill(7);
            } catch (EOFException e) {
                // no more headers: treat as end of archive
                return new FileFlags(false, false, false, 0, 0, 31, (DefaultConstructorMarker) null);
            }

            // The fixed part is a 2-byte CRC, a 1-byte type, 2-byte flags and a 2-byte size, seven
            // bytes in all, which is why sizes below 7 are rejected.
            int head_crc = stream.readShort();
            int head_type = stream.readByte();
            int flags = stream.readShort();
            int headerSize = stream.readShort();
            if (headerSize < 7) {
                throw new IOException("Invalid header");
            }

            // For these two cases only six more bytes are buffered, whatever the declared size;
            // every other type buffers the full header body.
            if (head_type == 117) {
                stream.fill(6);
            } else if (head_type == 115 && BitFlags.hasFlag(flags, 2)) {
                stream.fill(6);
            } else {
                stream.fill(headerSize - 7);
            }

            // Uses the encryption state left by earlier headers, so a main header that turns
            // encryption on still ends at its plain size.
            long headerEnd = start + (long) this.padToBlockSize(headerSize);
            long dataEnd;
            ArchiveBlock block;
            if (head_type != 115) {
                switch (head_type) {
                    case 116: {
                        ServiceHeader mainHeader = this.mainHeader;
                        if (mainHeader == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mainHeader");
                            throw null;
                        }

                        block = FileHeader.parser.parseFileHeader(headerEnd, flags, stream, mainHeader.getFlag());
                        boolean hasCrc = BitFlags.hasFlag(flags, 8);
                        // File headers get an extra check, when flag 8 is set and more than two
                        // bytes remain, before the general check below.
                        if (stream.remaining() > 2 && hasCrc && stream.crc16(hasCrc) != head_crc) {
                            throw new IOException("Bad CRC");
                        }
                        break;
                    }
                    case 122:
                        // This type always carries a 4-byte data size after its fields, so the
                        // block ends that many bytes past the header.
                        dataEnd = headerEnd + stream.readUnsignedInt();
                        block = new ArchiveBlock(dataEnd);
                        break;
                    case 123:
                        block = FileFlags.COMPANION.fromFlags(flags, stream);
                        break;
                    default:
                        // Other types carry a trailing data size only when flag 32768 is set;
                        // otherwise the block ends with its header.
                        dataEnd = BitFlags.hasFlag(flags, 32768) ? headerEnd + stream.readUnsignedInt() : headerEnd;
                        block = new ArchiveBlock(dataEnd);
                        break;
                }
            } else {
                // These six bytes are read and dropped, matching the six bytes buffered for this
                // type above.
                stream.readShort();
                stream.readInt();
                // Takes effect from the next header on.
                this.headersEncrypted = BitFlags.hasFlag(flags, 128);
                boolean isSolid = BitFlags.hasFlag(flags, 8);
                boolean isMultiVolume = BitFlags.hasFlag(flags, 1);
                block = new ServiceHeader(headerEnd, isSolid, isMultiVolume);
            }

            // A mismatch of the general CRC is fatal for every type except 121 and 118, which are
            // returned as they are.
            if (head_crc != stream.crc16(false) && head_type != 121 && head_type != 118) {
                throw new IOException("Bad CRC");
            }
            return block;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads one RARFMT50 header. Once an encryption header has been seen, a 16-byte IV precedes
     * each header, and a cipher is built from it with the stored salt and KDF count.
     */
    private final ArchiveBlock readRar50Header(RarArchive.CountingInputStream counter) throws IOException {
        try {
            InputStream source = counter;
            long start = counter.getPosition();
            CryptHeader encryption = this.cryptHeader;
            if (encryption != null) {
                String password = this.password;
                if (password == null) {
                    throw new RarArchive.PasswordException(false);
                }

                byte[] iv = StreamUtil.readBuffer(counter, 16);
                Rar5Cipher cipher = new Rar5Cipher(this.getCrypt50(), password, encryption.getSalt(), iv, encryption.getKdfCount());
                // The stored check is compared before any header byte is decrypted, so a wrong
                // password fails at once.
                if (encryption.getInitV() != null && !Arrays.equals(encryption.getInitV(), cipher.getPassCheck())) {
                    throw new RarArchive.PasswordException(true);
                }

                source = new DecryptingInputStream(counter, cipher);
            }

            ArchiveReader stream = new ArchiveReader(source);
            stream.fill(7);
            int head_crc = stream.readInt();
            // The declared size is the sum of readVarintInt and readVIntCount; anything under the
            // seven bytes already buffered is rejected.
            int headerSize = stream.readVarintInt() + stream.readVIntCount();
            if (headerSize < 7) {
                throw new IOException("Invalid header");
            }

            stream.fill(headerSize - 7);
            // The CRC is taken over the buffered header before type and flags are read, but it is
            // compared only after both have been read.
            int computedCrc = stream.crc32();
            int head_type = stream.readVarintInt();
            int flags = stream.readVarintInt();
            if (head_crc != computedCrc) {
                throw new IOException("Bad CRC");
            }

            int extraSize;
            // Flag 1 adds an extra-area size that must fit inside the header; flag 2 adds a data
            // size that moves the block end past the header.
            if (BitFlags.hasFlag(flags, 1)) {
                extraSize = stream.readVarintInt();
                if (extraSize >= headerSize) {
                    throw new IOException("Invalid extra size");
                }
            } else {
                extraSize = 0;
            }

            long dataSize;
            if (BitFlags.hasFlag(flags, 2)) {
                dataSize = stream.readVarint();
            } else {
                dataSize = 0L;
            }

            // For example, start 100, an unencrypted header size of 30 and a data size of 500 give
            // an end of 630.
            long blockEnd = start + (long) this.padToBlockSize(headerSize) + dataSize;
            ArchiveBlock block1;
            switch (head_type) {
                case 1: {
                    int archiveFlags = stream.readVarintInt();
                    // Mask 4 of the archive flags gives the solid flag and mask 1 the multi-volume
                    // flag, in the same argument order ServiceHeader gets for RARFMT15.
                    block1 = new ServiceHeader(blockEnd, BitFlags.hasFlag(archiveFlags, 4), BitFlags.hasFlag(archiveFlags, 1));
                    break;
                }
                case 2:
                    // The file parser is told whether headers are encrypted.
                    block1 = FileHeader.parser.parseFileHeaderV5(blockEnd, this.cryptHeader != null, dataSize, extraSize, flags, stream);
                    break;
                case 4: {
                    // Only version 0 is accepted, and the KDF exponent may be at most 24.
                    int version = stream.readVarintInt();
                    if (version > 0) {
                        throw new IOException("Unknown crypt version: " + version);
                    }

                    int cryptFlags = stream.readVarintInt();
                    // Encryption starts with the next header: blockEnd above was computed before
                    // this flag changed.
                    this.headersEncrypted = true;
                    int kdfCount = stream.readByte();
                    if (kdfCount > 24) {
                        throw new IOException("Unsupported log2Count: " + kdfCount);
                    }

                    byte[] salt = stream.readBytes(16);
                    byte[] check;
                    // The 8-byte check is kept only if its 4-byte checksum equals the first four
                    // bytes of its SHA-256 digest. Otherwise it is dropped, which skips the early
                    // password comparison instead of failing.
                    if (BitFlags.hasFlag(cryptFlags, 1)) {
                        check = stream.readBytes(8);
                        byte[] checkSum = stream.readBytes(4);
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(check);
                        Intrinsics.checkNotNullExpressionValue(digest, "digest");
                        if (!Arrays.equals(checkSum, ArraysKt.copyOfRange(digest, 0, 4))) {
                            check = null;
                        }
                    } else {
                        check = null;
                    }

                    CryptHeader cryptHeader = new CryptHeader(blockEnd, kdfCount, salt, check);
                    block1 = cryptHeader;
                    // Storing the header makes every later readRar50Header call decrypt.
                    this.cryptHeader = cryptHeader;
                    break;
                }
                case 5:
                    block1 = FileFlags.COMPANION.fromStream(stream);
                    break;
                default:
                    // Unrecognised types become plain blocks that are skipped by their end offset.
                    block1 = new ArchiveBlock(blockEnd);
                    break;
            }
            return block1;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the constructor's own list, in archive order; openEntry walks this same list, so
     * changes to it affect solid replay.
     */
    public final List<FileHeader> getFileHeaders() {
        return this.fileHeaders;
    }

    /**
     * Opens the decoded content of one entry. For a compressed entry in a solid archive, every
     * earlier compressed entry is decoded and discarded first, with one set of unpack tables
     * carried through them. The cost therefore grows with the data that comes before the entry.
     * Stored entries skip this step.
     */
    public final InputStream openEntry(FileHeader f) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(f, "f");
        boolean solid = f.isSolid();
        UnpackTables tables = null;
        if (solid && !f.isStored()) {
            // unpack all preceding compressed entries to build up the solid state
            ArrayList<FileHeader> preceding = new ArrayList<>();
            for (FileHeader it : this.fileHeaders) {
                // Stops at the first header equal to f; if no header is equal, every header counts
                // as preceding.
                if (Intrinsics.areEqual(it, f)) {
                    break;
                }
                preceding.add(it);
            }

            ArrayList<FileHeader> packed = new ArrayList<>();
            Iterator<FileHeader> iterator = preceding.iterator();
            while (iterator.hasNext()) {
                FileHeader it = iterator.next();
                if (!it.isStored()) {
                    packed.add(it);
                }
            }

            Iterator<FileHeader> packedIterator = packed.iterator();
            tables = null;
            while (packedIterator.hasNext()) {
                FileHeader element = packedIterator.next();
                InputStream stream = createEntryStream(element, dataSource, tables, false);
                try {
                    // Reading the full unpacked size moves the shared decoder state past this
                    // entry.
                    StreamUtil.skipFully(stream, element.getUnpackedSize());
                    // The tables come from the first entry's RarInputStream and are reused for
                    // every later entry.
                    if (tables == null) {
                        RarInputStream unpack = stream instanceof RarInputStream ? (RarInputStream) stream : null;
                        if (unpack != null) {
                            tables = unpack.getUnpacker();
                        } else {
                            tables = null;
                        }
                    }
                } catch (Throwable error) {
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(stream, error);
                    }
                }
                CloseableKt.closeFinally(stream, null);
            }
        }
        // The target entry is opened with the tables built up so far and with full
        // post-processing.
        return createEntryStream(f, dataSource, tables, true);
    }

    /**
     * Throws any Throwable without declaring it: the unchecked cast lets checked exceptions leave
     * methods that do not list them, and it never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Raised both for a missing password and for a failed check; the flag picks the message, which
     * is the only way to tell the two cases apart.
     */
    public static final class PasswordException extends IOException {
        public PasswordException(boolean passwordSet) {
            super(!passwordSet ? "Password is required" : "Invalid password");
        }
    }

    /**
     * Counts the bytes that pass through it as an absolute offset. The underlying stream can be
     * swapped, and the caller must then set the position to the new stream's start.
     */
    static final class CountingInputStream extends InputStream {
        private long position;
        private InputStream stream;

        public CountingInputStream(InputStream s) {
            super();
            Intrinsics.checkNotNullParameter(s, "s");
            this.stream = s;
        }

        public final long getPosition() {
            return this.position;
        }

        @Override
        public int available() throws IOException {
            return this.stream.available();
        }

        public final InputStream getStream() {
            return this.stream;
        }

        public final void setPosition(long position) {
            this.position = position;
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        public final void setStream(InputStream stream) {
            Intrinsics.checkNotNullParameter(stream, "<set-?>");
            this.stream = stream;
        }

        @Override
        public int read() {
            try {
                int n = this.stream.read();
                if (n != -1) {
                    // End of stream leaves the position unchanged.
                    this.position += 1L;
                }

                return n;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            Intrinsics.checkNotNullParameter(b, "b");
            int n = this.stream.read(b, off, len);
            if (n != -1) {
                this.position += (long) n;
            }

            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = this.stream.skip(n);
            // Only positive skips move the position.
            if (skipped > 0L) {
                this.position += skipped;
            }

            return skipped;
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The two header layouts the parser reads; the constructor starts with RARFMT15 until
     * detection replaces it.
     */
    public enum ArchiveFormat {
        RARFMT15,
        RARFMT50;
    }

    public static final class RarSignature {
        private RarSignature() {
        }

        public RarSignature(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static entry point used with the shared signature instance; the header must hold at
         * least six bytes.
         */
        public static final boolean isRarSignature(RarSignature signature, byte[] header) {
            return signature.matchesRarMagic(header);
        }

        /**
         * Checks only the first six bytes; the seventh, which tells the formats apart, is left to
         * VersionDetector.
         */
        private final boolean matchesRarMagic(byte[] header) {
            return header[0] == 82 && header[1] == 97 && header[2] == 114 && header[3] == 33 && header[4] == 26 && header[5] == 7;
        }
    }
}
