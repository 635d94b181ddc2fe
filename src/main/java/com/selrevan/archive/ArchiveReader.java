/*
 * Reads an archive's directory from a file path and opens decompressed streams for its entries.
 * The constructor checks the 32-byte signature header and seeks to the header it points to. When
 * that header is itself packed, the constructor first decodes it through the first folder's coder
 * chain. Parsing is a tree of nested constructors that read the header in order, using shared
 * little-endian and packed-number helpers. StreamsInfo is parsed before FilesInfo, which maps each
 * entry to a folder, an offset and a size. openStream then reopens the file, decodes the entry's
 * folder from its start, skips to the entry and caps the length.
 */
package com.selrevan.archive;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMAInputStream;

/**
 * Keeps only the path and the parsed header; entry data is read later by reopening the path.
 */
public class ArchiveReader {
    /**
     * Content returned for entries that have no folder, which are empty files.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Month lengths for a non-leap year; toMillis adds the extra February day itself.
     */
    private static final byte[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private final String path;
    private final Header header;

    /**
     * Reads the whole directory eagerly, so a damaged or unsupported header fails here with
     * IOException rather than later in getEntries or openStream.
     */
    public ArchiveReader(String path) throws IOException {
        this.path = path;
        RandomAccessFile file = new RandomAccessFile(path, "r");
        DataInput input = file;
        SignatureHeader signatureHeader = new SignatureHeader(input);
        // The signature header is 6+2+4+8+8+4 = 32 bytes and the stored offset counts from its
        // end, so an offset of 100 means file position 132.
        file.seek(32 + signatureHeader.nextHeaderOffset);
        int value = input.readUnsignedByte();
        // An encoded header is a packed stream whose description follows here; unpacking it yields
        // the real header, which is then read in place of the file.
        if (value == 0x17) { // T_ENCODED_HEADER
            StreamsInfo di = new StreamsInfo(input);
            if (di.packInfo == null || di.folders == null || di.folders.folders.length == 0)
                throw new IOException("Invalid encoded header");
            // Only the first folder and its first packed size are used to decode the header.
            Folder folder = di.folders.folders[0];
            // Pack positions are also relative to the end of the signature header, hence the same
            // 32-byte shift.
            InputStream is = new SegmentInputStream(file,
                    32 + di.packInfo.packPos,
                    di.packInfo.packSizes[0]);
            is = folder.decode(is, (int) folder.outSizes[0]);
            is = new BufferedInputStream(is);
            input = new DataInputStream(is);
            // The decoded bytes must themselves start with the plain header marker, which is
            // checked just as for an unencoded header.
            value = input.readUnsignedByte();
        }
        if (value != 0x01) // T_HEADER
            throw new IOException("Header not found");
        header = new Header(input);
    }

    /**
     * Repeats skip until the whole amount is consumed; a zero result is retried once, and a second
     * zero or a negative result is reported as EOFException.
     */
    private static void skipFully(InputStream input, long amount) throws IOException {
        while (amount > 0) {
            long skipped = input.skip(amount);
            if (skipped == 0)
                skipped = input.skip(amount);
            if (skipped <= 0)
                throw new EOFException();
            amount -= skipped;
        }
    }

    /**
     * Converts a count of 100-nanosecond ticks since 1601 to epoch milliseconds by splitting it
     * into calendar fields by hand and letting the UTC calendar compute the instant. For example,
     * 864000000000 ticks is 86400 seconds, so hour, minute and second are 0 and day is 1. That
     * gives year 1601, month 0, day 2.
     */
    private static long toMillis(Calendar calendar, long fileTime) {
        long s = fileTime / 10000000; // seconds since 1601

        long t = s / 60; // minutes
        int sec = (int) s - (int) (60 * t);

        s = t / 60; // hours
        int min = (int) t - (int) (60 * s);

        t = s / 24; // days
        int hour = (int) s - (int) (24 * t);

        int day = (int) t;
        // The Gregorian calendar repeats every 146097 days, so whole 400-year periods are removed
        // first. Then come centuries of 36524 days, 4-year groups of 1461 days and single years of
        // 365 days.
        int year = day / 146097; // 400-year periods
        day %= 146097;
        year *= 400;
        year += 1601;
        t = day / 36524; // centuries
        // The last day of a 400-year period divides to 4 centuries; clamping to 3 keeps that day
        // in the fourth century, whose final year has the extra day.
        if (t == 4)
            t--;
        year += t * 100;
        day -= t * 36524;
        t = day / 1461; // 4-year periods
        // The same clamp for 4-year groups keeps a century's last day in its final group.
        if (t == 25)
            t--;
        year += t * 4;
        day -= t * 1461;
        t = day / 365; // years
        // Counting from 1601, the leap year is the fourth of each group, so day 1460 of a group
        // divides to 4; the clamp makes it the 366th day of year 3.
        if (t == 4)
            t--;
        year += t;
        day -= t * 365;

        boolean leap = (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
        int month;
        // Subtracts month lengths until the zero-based day fits; month stays zero-based, as
        // Calendar.set expects.
        for (month = 0; month < 12; month++) {
            int dim = DAYS_IN_MONTH[month];
            if (month == 1 && leap)
                dim++;
            if (day < dim)
                break;
            day -= dim;
        }
        // Calendar days are one-based.
        day++;

        // Only these fields are set; FilesInfo creates the calendar once and reuses it for every
        // entry.
        calendar.set(year, month, day, hour, min, sec);

        return calendar.getTimeInMillis();
    }

    /**
     * Unpacks a bit vector most-significant bit first and reads a new byte every 8 items. For
     * length 10 it reads 2 bytes and ignores the last 6 bits.
     */
    private static boolean[] readBits(DataInput input, int length) throws IOException {
        boolean[] list = new boolean[length];
        int value = 0;
        int mask = 0;
        for (int i = 0; i < length; i++) {
            if (mask == 0) {
                value = input.readUnsignedByte();
                mask = 0x80;
            }
            list[i] = (value & mask) != 0;
            mask >>= 1;
        }
        return list;
    }

    /**
     * A leading nonzero byte means every item is set; that case returns null, so callers test for
     * null before indexing.
     */
    private static boolean[] readOptionalBits(DataInput input, int length) throws IOException {
        if (input.readBoolean())
            return null;
        else
            return readBits(input, length);
    }

    private static void expectType(DataInput input, byte type) throws IOException {
        if (input.readUnsignedByte() != type)
            throw new IOException("Expected type: " + type);
    }

    /**
     * Lists that allow external data start with this flag; only inline data is parsed.
     */
    private static void checkNoExternal(DataInput input) throws IOException {
        if (input.readBoolean())
            throw new IOException("External data not supported");
    }

    /**
     * Built from two little-endian 16-bit halves; values of 0x80000000 and above come back
     * negative.
     */
    private static int readIntLE(DataInput input) throws IOException {
        int i = readShortLE(input);
        i |= readShortLE(input) << 16;
        return i;
    }

    private static long readLongLE(DataInput input) throws IOException {
        // Masking stops the low word's sign from filling the upper 32 bits when it is 0x80000000
        // or more.
        long i = readIntLE(input) & 0xffffffffL;
        i |= (long) readIntLE(input) << 32;
        return i;
    }

    /**
     * Reads the given number of bytes, most significant first; Coder uses it for method IDs of 0
     * to 15 bytes, so bytes 03 01 01 give 0x30101.
     */
    private static long readBigEndianLong(DataInput input, int bytes) throws IOException {
        long n = 0;
        while (--bytes >= 0)
            n = (n << 8) | input.readUnsignedByte();
        return n;
    }

    /**
     * Out-of-range values raise an unchecked RuntimeException, not IOException.
     */
    private static int readPackedInt(DataInput input) throws IOException {
        long value = readPackedLong(input);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new RuntimeException("Invalid packed int: " + value);
        return (int) value;
    }

    /**
     * Rejects negative values because callers use them as array lengths and loop bounds.
     */
    private static int readCount(DataInput input) throws IOException {
        int count = readPackedInt(input);
        if (count < 0)
            throw new IOException("Invalid count: " + count);
        return count;
    }

    /**
     * Each leading 1-bit of the first byte adds one following little-endian byte, and the first
     * byte's remaining low bits become the top bits. For 0x81 0x23, bit 0x80 is set, so 0x23 is
     * read. Bit 0x40 is clear, so 0x81 & 0x3F = 1 is shifted by 8, giving 0x123. A first byte of
     * 0xFF reads 8 more bytes and adds nothing itself.
     */
    private static long readPackedLong(DataInput input) throws IOException {
        int firstByte = input.readUnsignedByte();
        int mask = 0x80;
        long value = 0;
        for (int i = 0; i < 8; i++) {
            if ((firstByte & mask) == 0) {
                value |= (long) (firstByte & (mask - 1)) << (8 * i);
                break;
            }
            int b = input.readUnsignedByte();
            value |= (long) b << (8 * i);
            mask >>= 1;
        }
        return value;
    }

    private static String readName(DataInput input) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            // Names are UTF-16LE code units ended by a zero unit; surrogate pairs pass through as
            // two chars.
            char c = (char) readShortLE(input);
            if (c == 0)
                break;
            sb.append(c);
        }
        return sb.toString();
    }

    private static int readShortLE(DataInput input) throws IOException {
        int s = input.readUnsignedByte();
        s |= (input.readUnsignedByte() << 8);
        return s;
    }

    /**
     * Returns only top-level entries, with nested ones reached through Directory.children; returns
     * null when the header had no files section.
     */
    public EntryList getEntries() {
        Header.FilesInfo info = header.filesInfo;
        return info == null ? null : info.entries;
    }

    /**
     * Each call opens its own file handle, so streams for different entries do not share a file
     * position. An entry at offset 1000 with size 500 decodes its folder up to 1500 bytes, skips
     * the first 1000 and limits the rest to 500.
     */
    public InputStream openStream(FileEntry entry) throws IOException {
        if (entry.folder == null)
            return new ByteArrayInputStream(EMPTY_BYTES);

        // Create a new random input stream for every entry.
        RandomAccessFile file = new RandomAccessFile(path, "r");
        // Starts at the folder's packed data, not at the entry, because a folder's output can only
        // be decoded from its beginning.
        InputStream is = new SegmentInputStream(file, entry.dataOffset, entry.folderSize);
        long unpackSize = entry.offsetInFolder + entry.size;
        is = entry.folder.decode(is, unpackSize);

        if (entry.offsetInFolder != 0)
            skipFully(is, entry.offsetInFolder);

        // Caps the output so reads stop at the entry's end, even though the folder's decoder could
        // continue into the next entry.
        return new LimitedInputStream(is, unpackSize - entry.offsetInFolder);
    }

    /**
     * Bind pairs are parsed only to advance the input; Folder.decode chains coders in array order,
     * not by these indices.
     */
    private static class BindPair {

        BindPair(DataInput input) throws IOException {
            @SuppressWarnings("unused")
            int inIndex = readPackedInt(input);
            @SuppressWarnings("unused")
            int inOutIndex = readPackedInt(input);
        }
    }

    /**
     * Each coder starts with a flags byte. The low 4 bits give the method ID length, 0x10 adds
     * explicit stream counts, 0x20 adds a properties block, and 0x80 is rejected.
     */
    private static class Coder {
        final int numInStreams;
        final int numOutStreams;
        final byte[] properties;
        final long methodId;

        Coder(DataInput input) throws IOException {
            int flags = input.readByte();
            methodId = readBigEndianLong(input, flags & 0xf);
            if ((flags & 0x10) != 0) {
                numInStreams = readCount(input);
                numOutStreams = readCount(input);
            } else {
                // Without flag 0x10 a coder has one input and one output stream.
                numInStreams = numOutStreams = 1;
            }
            if ((flags & 0x20) != 0) {
                int length = readCount(input);
                input.readFully(properties = new byte[length]);
            } else {
                properties = null;
            }
            if ((flags & 0x80) != 0)
                throw new IOException("Flag not supported: moreAltMethods");
        }
    }

    /**
     * CRC values are parsed to keep the input aligned but are never compared with the data.
     */
    private static class Digests {

        @SuppressWarnings("unused") final int[] crcs;

        Digests(DataInput input, int length) throws IOException {
            crcs = new int[length];
            // One byte before the CRC list is read and discarded.
            input.readByte();
            for (int i = 0; i < length; i++)
                crcs[i] = readIntLE(input);
        }
    }

    /**
     * Directories come either from explicit archive entries or are created for missing parents
     * while the tree is built.
     */
    public static class Directory extends Entry {
        public final EntryList children = new EntryList();
    }

    /**
     * Records where a file's bytes are: the folder to decode, that folder's packed position and
     * size, and the entry's offset and size in the decoded output.
     */
    public static class FileEntry extends Entry {
        final Folder folder;
        final long offsetInFolder;
        /**
         * Absolute file position of the folder's packed data, with the 32-byte shift already
         * added.
         */
        long dataOffset;
        public long size;
        long folderSize;

        FileEntry(Folder folder, long offsetInFolder) {
            this.folder = folder;
            this.offsetInFolder = offsetInFolder;
        }
    }

    private static class Folder {
        final Coder[] coders;
        final long[] outSizes;
        final int[] packedStreams;
        BindPair[] bindPairs;
        @SuppressWarnings("unused") Digests digests;
        /**
         * Summed from the coders during parsing, starting from the field's default of 0.
         */
        int numOutStreams;
        /**
         * Stays 1 when the substreams section gives no counts.
         */
        int numSubStreams = 1;
        /**
         * Sum of all coder output sizes; FilesInfo uses it to tell when a folder's entries are
         * used up.
         */
        long totalSize;
        long packSize;

        Folder(DataInput input) throws IOException {
            int numCoders = readCount(input);
            coders = new Coder[numCoders];
            int numInStreams = 0;
            for (int i = 0; i < numCoders; i++) {
                Coder coder = new Coder(input);
                coders[i] = coder;
                // The check is written as a subtraction so the sum itself never wraps past
                // Integer.MAX_VALUE.
                if (coder.numInStreams > Integer.MAX_VALUE - numInStreams
                        || coder.numOutStreams > Integer.MAX_VALUE - numOutStreams)
                    throw new IOException("Too many streams");
                numInStreams += coder.numInStreams;
                numOutStreams += coder.numOutStreams;
            }
            if (numOutStreams <= 0)
                throw new IOException("No output streams");

            // Every output except one must feed another coder through a bind pair, and the inputs
            // left unbound come from packed streams. A single LZMA coder has 1 input and 1 output,
            // which gives 0 bind pairs and 1 packed stream.
            int numBindPairs = numOutStreams - 1;
            int numPackedStreams = numInStreams - numBindPairs;
            if (numPackedStreams <= 0)
                throw new IOException("numInStreams < numBindPairs");

            if (numBindPairs > 0) {
                bindPairs = new BindPair[numBindPairs];
                for (int i = 0; i < numBindPairs; i++) {
                    bindPairs[i] = new BindPair(input);
                }
            }

            packedStreams = new int[numPackedStreams];
            // With one packed stream its index is implied and not stored.
            if (numPackedStreams == 1) {
                packedStreams[0] = 0;
            } else {
                for (int i = 0; i < numPackedStreams; i++)
                    packedStreams[i] = readPackedInt(input);
            }

            // FolderList fills these from the unpack-size section.
            outSizes = new long[numOutStreams];
        }

        /**
         * Wraps the input once per coder in array order, so the first coder reads the raw packed
         * data; method ID 0 adds no wrapper.
         */
        InputStream decode(InputStream input, long unpackSize) throws IOException {
            for (Coder coder : coders) {
                if (coder.methodId == 0)
                    continue;
                if (coder.methodId == 0x30101) { // LZMA
                    // The properties are a settings byte followed by a 4-byte little-endian
                    // dictionary size; the folder's first output size is passed as the
                    // uncompressed length.
                    input = new LZMAInputStream(input, outSizes[0], coder.properties[0], readIntLE(new DataInputStream(new ByteArrayInputStream(coder.properties, 1, 4))));
                } else if (coder.methodId == 0x21) { // LZMA2
                    if (coder.properties.length != 1)
                        throw new IOException("Invalid properties");
                    int dictionarySizeBits = coder.properties[0] & 0xff;
                    if (dictionarySizeBits > 40)
                        throw new IOException("Invalid properties");
                    // The byte encodes 2 or 3 times a power of two. Here 16 gives 2 << 19 =
                    // 1048576 and 17 gives 3 << 19 = 1572864, while 40 maps to -1, which has all
                    // 32 bits set.
                    int dictionarySizeInt =
                            dictionarySizeBits == 40 ? -1 : (2 | (dictionarySizeBits & 1)) << (dictionarySizeBits / 2 + 11);
                    input = new LZMA2InputStream(input, dictionarySizeInt);
                } else if (coder.methodId == 0x40202) { // BZip2
                    input = new BZip2CompressorInputStream(new BufferedInputStream(input));
                } else if (coder.methodId == 0x6F10701) { // AES/CBC
                    throw new IOException("AES/CBC not implemented");
                } else {
                    throw new IOException(String.format(Locale.US, "Unsupported compression: 0x%x",
                            coder.methodId));
                }
            }
            return input;
        }
    }

    /**
     * Property IDs repeat until 0. The streams section must come before the files section, because
     * FilesInfo is built from whatever streamsInfo holds at that moment.
     */
    private static class Header {
        FilesInfo filesInfo;
        StreamsInfo streamsInfo;

        Header(DataInput input) throws IOException {
            while (true) {
                int value = input.readUnsignedByte();
                if (value == 0)
                    break;
                switch (value) {
                    case 0x04: // T_MAIN_STREAMS_INFO
                        streamsInfo = new StreamsInfo(input);
                        break;
                    case 0x05: // T_FILES_INFO
                        filesInfo = new FilesInfo(input, streamsInfo);
                        break;
                }
            }
        }

        static class FilesInfo {
            final EntryList entries;

            FilesInfo(DataInput input, StreamsInfo streamsInfo) throws IOException {
                entries = new EntryList();
                int length = readCount(input);
                String[] names = new String[length];
                long[] mtimes = new long[length];
                // One UTC calendar is reused for every timestamp.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                boolean[] emptyStreams = null;
                boolean[] emptyFiles = null;
                // Counts entries flagged as empty streams; the kEmptyFile vector has this many
                // bits, so kEmptyStream must come first.
                int numEmptyFiles = 0;
                while (true) {
                    int type = input.readUnsignedByte();
                    if (type == 0)
                        break;
                    // Each property carries its byte size so unknown ones can be skipped below;
                    // known properties are parsed directly and the size is ignored.
                    int size = readPackedInt(input);
                    switch (type) {
                        case 0x0e: // kEmptyStream
                            emptyStreams = readBits(input, length);
                            for (boolean bit : emptyStreams) {
                                if (bit)
                                    numEmptyFiles++;
                            }
                            break;
                        case 0x0f: // kEmptyFile
                            emptyFiles = readBits(input, numEmptyFiles);
                            break;
                        case 0x11: // kName
                            checkNoExternal(input);
                            for (int i = 0; i < length; i++)
                                names[i] = readName(input);
                            break;
                        case 0x14: // kMTime
                            boolean[] mtimeDefined = readOptionalBits(input, length);
                            checkNoExternal(input);
                            for (int i = 0; i < length; i++) {
                                // Times that are not defined leave 0 in mtimes.
                                if (mtimeDefined == null || mtimeDefined[i]) {
                                    long t = readLongLE(input);
                                    mtimes[i] = toMillis(calendar, t);
                                }
                            }
                            break;
                        default:
                            input.skipBytes(size);
                            break;
                    }
                }

                // File position where the first folder's packed data starts; each later folder
                // starts where the previous one's packed size ends.
                long dataOffset = streamsInfo == null ? 0 : 32 + streamsInfo.packInfo.packPos;
                Map<String, Directory> directories = new HashMap<>();
                // All entries are created before any is attached, so every explicit directory is
                // in the map before a child looks up its parent, and no duplicate gets created.
                Entry[] entriesByIndex = new Entry[length];

                long offsetInFolder = 0;
                int folderIndex = 0;
                long folderTotal = 0;
                int subStreamIndex = 0;
                int emptyFileIndex = 0;
                // Nonempty entries consume folders in order. Take a folder with totalSize 300,
                // split as 100 and 200. Its first entry gets offset 0, making the running total
                // 100; the second gets offset 100, and the total reaches 300. The next entry then
                // starts the next folder at offset 0, with dataOffset advanced by packSize.
                for (int i = 0; i < length; i++) {
                    String name = names[i];
                    Entry entry;
                    if (emptyStreams == null || !emptyStreams[i]) {
                        // An entry with data but no folder left keeps a null slot and is never
                        // attached.
                        if (streamsInfo == null || folderIndex >= streamsInfo.folders.folders.length)
                            continue;
                        Folder folder = streamsInfo.folders.folders[folderIndex];
                        FileEntry fileEntry = new FileEntry(folder, offsetInFolder);
                        entry = fileEntry;
                        fileEntry.dataOffset = dataOffset;
                        long folderSize = fileEntry.folderSize = folder.packSize;
                        // Without substream sizes, each folder holds one entry whose size is the
                        // folder's first output size.
                        if (streamsInfo.subStreams != null && streamsInfo.subStreams.subStreamSizes != null) {
                            if (subStreamIndex >= streamsInfo.subStreams.subStreamSizes.length)
                                throw new IOException("Invalid substream index");
                            fileEntry.size = streamsInfo.subStreams.subStreamSizes[subStreamIndex++];
                        } else {
                            fileEntry.size = folder.outSizes[0];
                        }
                        folderTotal += fileEntry.size;
                        if (folderTotal >= folder.totalSize) {
                            dataOffset += folderSize;
                            folderIndex++;
                            offsetInFolder = 0;
                            folderTotal = 0;
                        } else {
                            offsetInFolder += fileEntry.size;
                        }
                    } else if (emptyFiles != null && emptyFileIndex < emptyFiles.length
                            && emptyFiles[emptyFileIndex++]) {
                        entry = new FileEntry(null, 0);
                    } else {
                        entry = new Directory();
                        // Removing the trailing slash makes the map key match the parent path
                        // derived from children's names.
                        if (name.endsWith("/"))
                            name = name.substring(0, name.length() - 1);
                        directories.put(name, (Directory) entry);
                    }
                    entry.name = name;
                    entry.modifiedTime = mtimes[i];
                    entriesByIndex[i] = entry;
                }

                for (Entry entry : entriesByIndex) {
                    if (entry != null)
                        attachToParent(entry, directories);
                }
            }

            /**
             * Splits the name at the last slash: the entry keeps its final component and joins its
             * parent's children, and names without a slash go to the top level. A missing parent
             * is created and attached recursively, so 'a/b/c.txt' with no 'a/b' entry yields
             * directory 'b' inside 'a' holding 'c.txt'. Entries without a name are left out.
             */
            private void attachToParent(Entry entry, Map<String, Directory> directories) {
                String name = entry.name;
                if (name == null)
                    return;
                int k = name.lastIndexOf('/');
                if (k == -1) {
                    entries.add(entry);
                } else {
                    entry.name = name.substring(k + 1);
                    String parentName = name.substring(0, k);
                    Directory parent = directories.get(parentName);
                    if (parent == null) {
                        parent = new Directory();
                        parent.name = parentName;
                        directories.put(parentName, parent);
                        attachToParent(parent, directories);
                    }
                    parent.children.add(entry);
                }
            }
        }
    }

    public static class EntryList extends ArrayList<Entry> {
    }

    /**
     * After tree building, name holds only the final path component; modifiedTime is epoch
     * milliseconds, or 0 when not stored.
     */
    public static class Entry {
        public String name;
        public long modifiedTime;

        @Override public String toString() {
            return name;
        }
    }

    /**
     * Caps a stream at a byte count; at the limit the array read returns -1, while the single-byte
     * read throws EOFException.
     */
    private static class LimitedInputStream extends FilterInputStream {
        long remaining;

        LimitedInputStream(InputStream in, long length) {
            super(in);
            this.remaining = length;
        }

        @Override public int available() throws IOException {
            return (int) Math.min(super.available(), remaining);
        }

        @Override public int read() throws IOException {
            if (remaining == 0)
                throw new EOFException();
            int value = super.read();
            if (value != -1) {
                remaining--;
            }
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int amount) throws IOException {
            if (remaining <= 0)
                return -1;
            // The request is cut to what remains, so no read crosses the limit.
            int count = super.read(buffer, offset, (int) Math.min(amount, remaining));
            if (count == -1)
                remaining = 0;
            else
                remaining -= count;
            return count;
        }

        @Override public long skip(long amount) throws IOException {
            // Skipped bytes count against the limit.
            long skipped = super.skip(amount);
            remaining -= skipped;
            return skipped;
        }
    }

    /**
     * Reads from a position set in the constructor through a 32 KiB buffer, so nothing else may
     * move the RandomAccessFile while this stream is in use.
     */
    private static class SegmentInputStream extends InputStream {
        private final byte[] buffer = new byte[32 * 1024];

        private final RandomAccessFile file;
        private final long remaining;
        private int bufferPos;
        private int bufferEnd;

        SegmentInputStream(RandomAccessFile file, long offset, long size) throws IOException {
            this.file = file;
            file.seek(offset);
            remaining = size;
        }

        /**
         * Refills only when the buffer is empty and returns false at end of input; a read error is
         * printed and treated as end of stream rather than thrown.
         */
        private boolean fillBuffer() {
            if (bufferEnd == bufferPos) {
                bufferPos = bufferEnd = 0;
                if (remaining == 0)
                    return false;
                int requestCount = (int) Math.min(buffer.length, remaining);
                int count;
                try {
                    count = file.read(buffer, 0, requestCount);
                } catch (IOException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return false;
                }
                if (count == -1)
                    return false;
                bufferEnd = count;
            }
            return true;
        }

        private int bufferedCount() {
            return bufferEnd - bufferPos;
        }

        @Override public int available() {
            return (int) Math.min(remaining + bufferedCount(), Integer.MAX_VALUE);
        }

        /**
         * Closes the RandomAccessFile passed to the constructor.
         */
        @Override public void close() throws IOException {
            file.close();
        }

        @Override public int read() {
            if (!fillBuffer())
                return -1;
            return buffer[bufferPos++] & 0xff;
        }

        @Override public int read(byte[] dest, int offset, int length) {
            if (!fillBuffer())
                return -1;
            int count = Math.min(bufferedCount(), length);
            System.arraycopy(buffer, bufferPos, dest, offset, count);
            bufferPos += count;
            return count;
        }
    }

    /**
     * Only the next-header offset is kept; the other fields are read to advance the input and are
     * not checked.
     */
    private static class SignatureHeader {
        static final byte[] SIGNATURE = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};

        final long nextHeaderOffset;

        SignatureHeader(DataInput input) throws IOException {
            byte[] sign = new byte[6];
            input.readFully(sign);
            if (!Arrays.equals(sign, SIGNATURE))
                throw new IOException("Invalid header");
            readShortLE(input); // version
            readIntLE(input); // crc32
            nextHeaderOffset = readLongLE(input);
            readLongLE(input); // nextHeaderSize
            readIntLE(input); // nextHeaderCrc
        }
    }

    /**
     * The order matters: folders need packInfo for their packed sizes, and substreams need folders
     * for their counts and output sizes.
     */
    private static class StreamsInfo {
        PackInfo packInfo;
        FolderList folders;
        SubStreamsInfo subStreams;

        StreamsInfo(DataInput input) throws IOException {
            while (true) {
                int value = input.readUnsignedByte();
                if (value == 0)
                    break;
                switch (value) {
                    case 0x06: // T_PACK_INFO
                        packInfo = new PackInfo(input);
                        break;
                    case 0x07: // T_CODERS_INFO
                        folders = new FolderList(input, packInfo);
                        break;
                    case 0x08: // T_SUBSTREAMS_INFO
                        if (folders != null)
                            subStreams = new SubStreamsInfo(input, folders.folders);
                        break;
                }
            }
        }

        static class FolderList {
            final Folder[] folders;

            FolderList(DataInput input, PackInfo packInfo) throws IOException {
                expectType(input, (byte) 0x0b); // T_FOLDER
                int numFolders = readCount(input);
                checkNoExternal(input);
                // Each folder takes its packed size from packSizes at the same index, so there
                // must be at least as many packed streams as folders.
                if (packInfo == null || numFolders > packInfo.packSizes.length)
                    throw new IOException("Invalid number of folders: " + numFolders);

                folders = new Folder[numFolders];
                for (int i = 0; i < numFolders; i++) {
                    Folder folder = new Folder(input);
                    folder.packSize = packInfo.packSizes[i];
                    folders[i] = folder;
                }

                // After the folder records, the unpack sizes follow as one packed number per coder
                // output, folder by folder.
                expectType(input, (byte) 0x0c); // T_CODERS_UNPACK_SIZE
                for (Folder folder : folders) {
                    for (int i = 0; i < folder.numOutStreams; i++) {
                        long size = readPackedLong(input);
                        folder.totalSize += size;
                        folder.outSizes[i] = size;
                    }
                }
                // An optional CRC block comes next, and one more byte is consumed after it.
                int type = input.readUnsignedByte();
                if (type == 0x0a) { // T_CRC
                    for (Folder folder : folders) {
                        folder.digests = new Digests(input, folder.numSubStreams);
                    }
                    input.readUnsignedByte();
                }
            }
        }

        static class PackInfo {
            final long packPos;
            final long[] packSizes;
            final int packStreamCount;

            PackInfo(DataInput input) throws IOException {
                packPos = readPackedLong(input);
                packStreamCount = readCount(input);
                packSizes = new long[packStreamCount];
                while (true) {
                    int value = input.readUnsignedByte();
                    if (value == 0)
                        break;
                    if (value == 0x09) { // T_SIZE
                        for (int i = 0; i < packStreamCount; i++) {
                            packSizes[i] = readPackedLong(input);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits each folder's output into entry sizes. The counts (0x0d) must come before the sizes
     * (0x09); without counts each folder keeps one substream, and numDigestSizes equals the folder
     * count.
     */
    private static class SubStreamsInfo {
        long[] subStreamSizes;

        SubStreamsInfo(DataInput input, Folder[] folders) throws IOException {
            int numDigestSizes = folders.length;
            while (true) {
                int type = input.readUnsignedByte();
                if (type == 0)
                    break;
                switch (type) {
                    case 0x0a: // T_CRC
                        new Digests(input, numDigestSizes);
                        break;
                    case 0x09: // T_SIZE
                        subStreamSizes = new long[numDigestSizes];
                        int i = 0;
                        for (Folder folder : folders) {
                            if (folder.numSubStreams == 0)
                                continue;
                            long sum = 0;
                            // Only n - 1 sizes are stored, and the last is what remains of the
                            // first output. With outSizes[0] of 1000, 3 substreams and stored
                            // sizes 200 and 300, the last is 500.
                            for (int j = 1; j < folder.numSubStreams; j++) {
                                long size = readPackedLong(input);
                                subStreamSizes[i++] = size;
                                sum += size;
                            }
                            subStreamSizes[i++] = folder.outSizes[0] - sum;
                        }
                        break;
                    case 0x0d: // T_NUM_UNPACK_SIZE
                        numDigestSizes = 0;
                        for (Folder folder : folders) {
                            int n = readCount(input);
                            // The total is checked before adding so it cannot overflow.
                            if (n > Integer.MAX_VALUE - numDigestSizes)
                                throw new IOException("Too many substreams");
                            numDigestSizes += n;
                            folder.numSubStreams = n;
                        }
                        break;
                }
            }
        }
    }
}
