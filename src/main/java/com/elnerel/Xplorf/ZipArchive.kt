/*
 * Reads and writes Zip archives. At construction ZipArchive finds the end-of-central-directory
 * record, or its ZIP64 form, in a DataSource and keeps one ZipEntry per name. Each entry opens its
 * data on demand: it locates the data after the local header, then stacks stored or deflate
 * decoding, ZipCrypto or AES-CTR decryption, and a CRC check. ZipInputStream instead walks local
 * headers one after another. ZipOutputStream writes local headers and data as entries arrive,
 * keeps central-directory records in memory and emits them with the end records on close.
 * ZippingInputStream drives it to produce archive bytes from a list of sources as they are read.
 * AesCtr serves both directions, with keys derived by PBKDF2-HMAC-SHA1 from the password and a
 * per-entry salt.
 */
package com.elnerel.Xplorf

import android.annotation.SuppressLint
import com.ralrevel.GrowBuffer
import com.ralrevel.LimitedInputStream
import com.selrevan.util.OutOfMemoryIOException
import com.selrevan.util.messageOrClassName
import com.selrevan.util.openStreamFromPosition
import com.selrevan.util.readFully
import com.selrevan.util.skipFully
import com.selrevan.util.toHex
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.Key
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import java.util.zip.ZipError
import java.util.zip.ZipException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min

/** Zip archive reader; entries are read from the central directory of the [DataSource]. */
@SuppressLint("GetInstance")
class ZipArchive(
        private val dataSource: DataSource,
        private val password: String?,
        charsetName: String? = null
) : Closeable
{
    // Adapts a File to DataSource: each openAt opens a fresh stream at the given byte, and size is
    // the file length. No charset is passed, so names without the UTF-8 flag also decode as UTF-8.
    constructor(file: File, password: String? = null) : this(object : DataSource {
        override fun openAt(pos: Long) = file.openStreamFromPosition(pos)
        override fun size() = file.length()
    }, password)

    // Random-access source of archive bytes. openAt is called once per block read and once per
    // entry opened, so each returned stream must be independent. size must be the total byte
    // count, because the end records are found relative to it.
    interface DataSource {
        @Throws(IOException::class)
        fun openAt(pos: Long): InputStream

        fun size(): Long
    }

    // Keyed by the name decoded from the central directory, so a later entry with the same name
    // replaces an earlier one. It is filled once by readCentralDirectory during construction and
    // emptied by close.
    private val entries = mutableMapOf<String, ZipEntry>()
    // Used only for names whose general-purpose flag bit 0x800 is clear; entries with that bit set
    // always decode as UTF-8.
    private val charset = charsetName?.let { Charset.forName(charsetName) } ?: Charsets.UTF_8

    private fun openDataStream(offset: Long) = dataSource.openAt(offset)

    /** Little-endian reader over a byte array. */
    private class ByteBuf(private val buf: ByteArray, val limit: Int = buf.size) {
        var pos = 0

        fun remaining() = limit - pos

        fun readBytes(dst: ByteArray, len: Int) {
            require(len <= remaining()) { "Invalid lenght" }
            System.arraycopy(buf, pos, dst, 0, len)
            pos += len
        }

        // Masking with 0xff maps the signed byte to 0..255, so shifting it into wider values does
        // not spread the sign bit.
        fun readU8() = buf[pos++].toInt() and 0xff

        // Assembles four bytes low byte first. The top byte's high bit lands in bit 31, so values
        // of 2^31 and above come out negative; readUInt32 masks them back to a positive long.
        fun readInt32() = readU8() or (readU8() shl 8) or (readU8() shl 16) or (readU8() shl 24)

        // Low word first, then high word, each unsigned. For example, bytes 01 00 00 00 02 00 00
        // 00 give 0x0000000200000001.
        fun readInt64() = readUInt32() or (readUInt32() shl 32)

        fun readUInt32() = readInt32().toLong() and 0xffffffffL

        fun readUInt16() = readU8() or (readU8() shl 8)

        fun seek(p: Int) {
            pos = p
        }

        fun skip(n: Int) {
            pos += n
        }
    }

    /** AES in CTR mode: encrypts blocks of little-endian counters to produce the key stream. */
    private class AesCtr {
        /**
         * Holds the last counter value encrypted. nextBlock pre-increments it, so after
         * setCounter(0) the first keystream block uses counter 1.
         */
        private var counter = 0L
        /**
         * The transformation names no mode, and each 16-byte counter block is encrypted on its
         * own; the differing counters are what make each keystream block different.
         */
        val cipher: Cipher = Cipher.getInstance("AES")

        // 128 counter blocks of 16 bytes each
        private val keystream = ByteArray(2048)
        /**
         * Callers read only the first 2048 bytes as keystream. The extra 16 bytes give doFinal
         * room for any further block the cipher's padding appends.
         */
        val output = ByteArray(2064)

        /**
         * Writes 128 consecutive counters into the first 8 bytes of each 16-byte slot; the other 8
         * bytes of each slot are never written and stay zero. One call advances the counter by
         * 128, so back-to-back calls continue the sequence without overlap.
         */
        fun nextBlock() {
            for (i in 0 until 128)
                writeCounterLe(keystream, i * 16, ++counter)
            cipher.doFinal(keystream, 0, keystream.size, output)
        }

        /**
         * Used to start mid-payload: a value n makes the next nextBlock begin at counter n+1,
         * which is the keystream for payload block index n.
         */
        fun setCounter(d: Long) {
            counter = d
        }

        companion object {
            /**
             * Little-endian: counter 0x0102 writes bytes 02 01 00 00 00 00 00 00.
             */
            private fun writeCounterLe(bytes: ByteArray, pos: Int, counter: Long) {
                bytes[pos + 0] = counter.toByte()
                bytes[pos + 1] = (counter ushr 8).toByte()
                bytes[pos + 2] = (counter ushr 16).toByte()
                bytes[pos + 3] = (counter ushr 24).toByte()
                bytes[pos + 4] = (counter ushr 32).toByte()
                bytes[pos + 5] = (counter ushr 40).toByte()
                bytes[pos + 6] = (counter ushr 48).toByte()
                bytes[pos + 7] = (counter ushr 56).toByte()
            }

            /**
             * XORs count bytes from two arrays into result. result may be the same array as left,
             * which is how the decrypt stream works in place.
             */
            fun xorBlock(left: ByteArray, leftPos: Int,
                         right: ByteArray, rightPos: Int,
                         result: ByteArray, resPos: Int, count: Int) {
                repeat(count) {
                    val b = left[leftPos + it].toInt() xor right[rightPos + it].toInt()
                    result[resPos + it] = b.toByte()
                }
            }
        }
    }

    // owner is null for entries built by name or by readLocal. openRawStreamAt and the encrypted
    // branch of openStreamAt dereference it with !!, so only entries from the central-directory
    // parser, or copies of them, can open data. extraLen is whatever count openRawStreamAt adds to
    // the local header's two-byte field at offset 28; parseCentralEntry passes the name length
    // here.
    class ZipEntry(
            private val owner: ZipArchive?,
            _name: String,
            private val extraLen: Int,
            private var localHeaderOffset: Long,
            generalFlags: Int)
    {
        /**
         * Entry for writing. Sizes, CRC and time stay at -1 until set, and putNextEntry treats any
         * of the first three still at -1 as a reason to use a data descriptor.
         */
        constructor(name: String, generalFlags: Int = 0) : this(null, name, -1, -1, generalFlags)
        /**
         * Copy under a new name. It keeps owner and header offset, so the copy opens the same
         * data. dataOffset is not copied, so the copy locates the data again on its first open.
         */
        constructor(ze: ZipEntry, _name: String) : this(ze.owner, _name, ze.extraLen, ze.localHeaderOffset, ze.generalFlags) {
            size = ze.size
            compressedSize = ze.compressedSize
            method = ze.method
            crc = ze.crc
            dosTime = ze.dosTime
            dosDate = ze.dosDate

            extra = ze.extra
            aesExtra = ze.aesExtra
        }

        /**
         * Bit 0 marks encryption, bit 3 a trailing data descriptor, bit 11 UTF-8 names. After
         * construction, only enableAesEncryption changes this value.
         */
        var generalFlags = generalFlags
            private set

        var name = _name
            private set

        /**
         * 0 means stored, 8 deflate, and 99 an AES wrapper whose real compression method sits in
         * aesExtra; parseExtra rejects every other value.
         */
        var method = 0

        /** Offset of the first byte of the entry data, following the local Zip header */
        private var dataOffset = 0L

        /**
         * Set from the 0x9901 extra record or by enableAesEncryption. It also carries the keys
         * derived on first open, so later opens reuse them.
         */
        private var aesExtra: AesExtra? = null

        /**
         * For AES entries this includes the salt, the 2-byte verifier and the 10-byte
         * authentication code as well as the encrypted payload.
         */
        var compressedSize: Long = -1
        /**
         * The setter rejects negatives, so -1 can only be the initial "unknown" value.
         */
        var size: Long = -1
            set(value) {
                require(value >= 0) { "Bad size: $value" }
                field = value
            }
        /**
         * Must fit in an unsigned 32-bit value; -1 exists only as the initial "unknown" value.
         */
        var crc: Long = -1
            set(value) {
                if (value < 0 || value > 0xffff_ffff) throw IllegalArgumentException("Bad CRC32: $value")
                field = value
            }

        /**
         * Capped at 65535 bytes because the header length field for it is 16 bits.
         */
        var extra: ByteArray? = null
            set(c) {
                if (c != null && c.size > 0xffff) throw IllegalArgumentException("Extra data too long: ${c.size}")
                field = c
            }

        /**
         * -1 means no timestamp; putNextEntry replaces that with the current time before writing
         * the header.
         */
        var dosTime: Int = -1
            private set
        private var dosDate: Int = -1
        /**
         * Unpacks the DOS fields in the default time zone, with seconds at 2-second resolution and
         * Calendar months counted from 0. For example, dosDate 20657 and dosTime 28079 give
         * 2020-05-17 13:45:30.
         */
        var time: Long
            get() {
                if (dosTime == -1) return -1L
                val dt = GregorianCalendar()
                dt.set(Calendar.MILLISECOND, 0)
                val dd = dosDate
                val dt_ = dosTime
                dt.set((1980 + ((dd shr 9) and 0x7f)),
                        ((dd shr 5) and 15) - 1,
                        dd and 31,
                        (dt_ shr 11) and 31,
                        (dt_ shr 5) and 63,
                        (dt_ and 31) shl 1)
                return dt.time.time
            }
            set(millis) { if (millis == -1L) {
                dosTime = -1
                dosDate = -1
            } else {
                val dt = GregorianCalendar()
                dt.time = Date(millis)
                // Years before 1980 are clamped to the earliest DOS value. dosDate 0x21 holds year
                // offset 0, month 1 and day 1, and dosTime 0 is midnight.
                if (dt.get(Calendar.YEAR) < 1980) {
                    // MS-DOS date and time before 1980-01-01 00:00:00 cannot be represented
                    dosDate = 0x21
                    dosTime = 0
                } else {
                    dosDate = (((dt.get(Calendar.YEAR) - 1980) shl 9)
                            or ((dt.get(Calendar.MONTH) + 1) shl 5)
                            or dt.get(Calendar.DATE))
                    dosTime = (((dt.get(Calendar.HOUR_OF_DAY) shl 11)
                            or (dt.get(Calendar.MINUTE) shl 5))
                            or (dt.get(Calendar.SECOND) shr 1))
                }
            }
        }

        /**
         * A ZIP64 record holds only the fields whose 32-bit header value was saturated at
         * 0xffffffff, always in this order. An entry with only a large compressed size therefore
         * carries one 8-byte value, which goes into compressedSize.
         */
        private fun readZip64Extra(d: ByteBuf) {
            if (size == 0xffff_ffff) size = d.readInt64()
            if (compressedSize == 0xffff_ffff) compressedSize = d.readInt64()
            if (localHeaderOffset == 0xffff_ffff) localHeaderOffset = d.readInt64()
        }

        /**
         * Walks the extra data as tag/length records. After each record it jumps to the declared
         * end, so unknown tags and partly read records cannot throw the walk off. It must run
         * after sizes, offset and method are set, because the Zip64 replacement and the final
         * method check read them.
         */
        fun parseExtra() {
            extra?.let { extraBytes ->
                val d = ByteBuf(extraBytes)
                while (d.remaining() >= 4) {
                    val tag = d.readUInt16()
                    val size = d.readUInt16()
                    val next = d.pos + size
                    when (tag) {
                        // Zip64 extended information
                        1 -> readZip64Extra(d)
                        // Unicode path
                        0x7075 -> if (d.readU8() == 1) {
                            d.readUInt32() // CRC32
                            val nameBytes = ByteArray(size - 5).also { d.readBytes(it, it.size) }
                            var i = nameBytes.size
                            while (i > 0 && nameBytes[i - 1].toInt() == 0) i--
                            name = String(nameBytes, 0, i, Charsets.UTF_8)
                        }
                        // AES encryption
                        0x9901 -> aesExtra = AesExtra(d, size)
                    }
                    // Moves to the declared end of the record, however much of it was consumed.
                    d.pos = next
                }
            }

            // Runs after the loop, so the check does not depend on where the AES record sits among
            // the extra records.
            when(method) {
                8, 0 -> {}
                99 -> if (aesExtra == null) throw IOException("AES encryption expects extra data")
                else -> throw ZipException("Bad method: $method")
            }
        }

        /**
         * Returns 128, 192 or 256 from the AES record's strength code, or null when the entry has
         * no AES record.
         */
        fun getAesStrength() = aesExtra?.keyBits

        /**
         * Gives the compression actually applied to the data: for AES entries it is the method
         * held inside the AES record.
         */
        fun getEffectiveMethod() = if (method == 99) aesExtra!!.compressionMethod else method

        /**
         * The buffer size is the compressed size clamped to 1024..65535. For example, 300 gives
         * 1024 and 1,000,000 gives 65535; an unknown size of -1 also gives 1024.
         */
        fun newInflater(s: InputStream): InputStream {
            val cs = compressedSize
            val bufSize = max(1024, min(cs, 65535L).toInt())
            return InflaterStream(s, bufSize, cs)
        }

        /**
         * Throws NoSuchElementException on an empty name.
         */
        fun isDirectory() = name.last() == '/'
        fun isEncrypted() = (generalFlags and 1) != 0
        fun isAesEncrypted() = aesExtra != null

        fun getAesExtraBytes() = aesExtra?.toExtraBytes()

        /** Marks the entry for AES encryption, keeping the current method as the actual compression method. */
        fun enableAesEncryption() {
            // Call after method is set: the current method becomes the inner compression method in
            // the AES record, method becomes 99, and flag bit 0 is set.
            aesExtra = AesExtra(method)
            method = 99
            generalFlags = generalFlags or 1
        }

        @Throws(IOException::class)
        fun openStream(): InputStream = openStreamAt(0)

        /**
         * Stacks the decoding layers in this order: raw bytes limited to compressedSize, then
         * decryption, then inflation, then a CRC check when reading from 0. startAt counts
         * uncompressed bytes. Only stored plain entries and stored AES entries seek directly;
         * every other case decodes the first startAt bytes and discards them.
         */
        fun openStreamAt(startAt: Long): InputStream {
            var strm: InputStream
            if (isEncrypted()) {
                // The password comes from the owning archive; when it is missing, the failure is
                // reported as InvalidNameException.
                val password = owner!!.password ?: throw BaseFileSystem.InvalidNameException("File is password-protected")
                if (method == 99) {
                    // AES Encryption
                    val enc = aesExtra ?: throw IOException("Invalid AES encryption")

                    try {
                        // For 256-bit AES, keyLen is 32 bytes and the salt is half that, 16 bytes.
                        val keyLen = getAesStrength()!! / 8
                        val pwdChecksumLen = keyLen / 2
                        // Only stored AES data can be entered mid-stream, because the CTR
                        // keystream for any byte position can be computed, whereas deflate data
                        // must be decoded from its start.
                        val partial = startAt > 0 && enc.compressionMethod == 0
                        // Locked on the entry so that two threads opening it at once do not both
                        // read the salt and assign the keys.
                        strm = synchronized(this) {
                            var raw: InputStream? = null
                            // Keys are derived once per entry and kept in aesExtra, so later opens
                            // skip the salt read and the PBKDF2 run.
                            if (enc.encKey == null) {
                                val ins = openRawStream()
                                val salt = ByteArray(pwdChecksumLen).also { ins.readFully(it) }
                                val expectedPass = ByteArray(2).also { ins.readFully(it) }

                                val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                                // Derives keyBits*2+16 bits with 1000 PBKDF2 iterations. For
                                // 256-bit AES that is 66 bytes: 32 for the encryption key, 32 for
                                // the MAC key and 2 for the password verifier.
                                val pwdData = f.generateSecret(PBEKeySpec(password.toCharArray(), salt, 1000, enc.keyBits * 2 + 16)).encoded

                                // Compares the stored verifier with derived bytes 2*keyLen and
                                // 2*keyLen+1, which are bytes 64 and 65 for 256-bit AES.
                                if (expectedPass[0] != pwdData[2 * keyLen] || expectedPass[1] != pwdData[2 * keyLen + 1])
                                    throw BaseFileSystem.InvalidNameException("Invalid password")

                                enc.encKey = SecretKeySpec(pwdData, 0, keyLen, "AES")
                                enc.macKey = SecretKeySpec(pwdData, keyLen, keyLen, "HmacSHA1")
                                // The payload excludes salt, verifier and the 10-byte code: a
                                // 1000-byte compressed size with a 16-byte salt leaves 972.
                                enc.payloadSize = compressedSize - salt.size - 2 - 10
                                // The stream used to read the salt already sits at the payload
                                // start, so it is reused unless reading begins mid-payload.
                                raw = if (partial) null else ins
                            }

                            if (raw == null)
                                // The payload starts after salt and verifier. For partial reads
                                // the ciphertext offset equals startAt, because CTR keeps
                                // plaintext and ciphertext positions aligned.
                                raw = openRawStreamAt((pwdChecksumLen + 2) + if (partial) startAt else 0L)
                            AesDecryptStream(requireNotNull(raw), requireNotNull(enc.encKey), requireNotNull(enc.macKey), enc.payloadSize,
                                    if (partial) startAt else 0L)
                        }

                        // Inflation comes after decryption because the encrypted bytes are the
                        // compressed ones.
                        if (enc.compressionMethod == 8)
                            strm = newInflater(strm)

                        // Deflated AES data cannot seek, so the first startAt decoded bytes are
                        // read and dropped.
                        if (startAt != 0L && !partial) strm.skipFully(startAt)
                        return strm
                    } catch (e: GeneralSecurityException) {
                        // Crypto provider failures surface as IOException carrying the same
                        // message.
                        throw IOException(e.message)
                    }
                } else {
                    // Zip crypto encryption
                    strm = ZipCryptoStream(openRawStream(), password, compressedSize)
                    when (method) {
                        0 -> {}
                        8 -> strm = newInflater(strm)
                        else -> throw IOException("Unknown compression method: $method")
                    }
                    if (startAt != 0L)
                        strm.skipFully(startAt)
                }
            } else {
                when (method) {
                    // Stored unencrypted data maps bytes one to one, so the raw stream opens
                    // directly at startAt.
                    0 -> { strm = openRawStreamAt(startAt) }
                    8 -> {
                        strm = newInflater(openRawStream())
                        if (startAt != 0L)
                            strm.skipFully(startAt)
                    }
                    else -> throw IOException("Unknown compression method: $method")
                }
            }
            // The CRC covers every byte of the entry, so the check is attached only to reads that
            // start at 0.
            if (startAt == 0L) strm = CrcCheckStream(strm)
            return strm
        }

        fun openRawStream() = openRawStreamAt(0)

        /**
         * The result is limited to compressedSize - startAt bytes. dataOffset is computed under
         * the entry lock on the first call and reused afterwards.
         */
        fun openRawStreamAt(startAt: Long): InputStream {
            synchronized(this) {
                var raw: InputStream? = null

                if (dataOffset == 0L) { // Read the Local File Header to get the actual file data offset
                    // The fixed local header is 30 bytes, and the two bytes at offset 28 are
                    // followed by name and extra data before the payload begins.
                    dataOffset = localHeaderOffset + 28 // Position of the extra field length in the local header
                    val ins = owner!!.openDataStream(dataOffset)
                    val nameLen = ByteArray(2).also { ins.readFully(it) }
                    dataOffset += 2
                    // Little-endian value of those two bytes plus extraLen gives the byte count
                    // from offset 30 to the payload.
                    val skip = (((nameLen[1].toInt() and 0xff) shl 8) or (nameLen[0].toInt() and 0xff)) + extraLen
                    dataOffset += skip
                    ins.skipFully(skip)
                    // This stream is already at the payload start, so it is kept when reading from
                    // 0 rather than opening another.
                    if (startAt == 0L) raw = ins
                }
                if (raw == null) raw = owner!!.openDataStream(dataOffset + startAt)
                return LimitedInputStream(raw, compressedSize - startAt)
            }
        }

        override fun toString() = name

        /**
         * Reads 16 bytes: signature, CRC, compressed size and uncompressed size, the last three as
         * 32-bit values. They are compared with the values the entry already holds; hdrBuf needs
         * room for 16 bytes.
         */
        fun readDataDescriptor(hdrBuf: ByteArray, s: InputStream) {
            s.readFully(hdrBuf, 0, 16)
            val d = ByteBuf(hdrBuf, 16)
            val sig = d.readInt32().toLong()
            if (sig != 0x08074b50L) throw ZipException("unknown format (EXTSIG=${sig.toHex()})")
            val crcValue = d.readUInt32()
            if (crcValue != crc) throw ZipException("CRC mismatch")
            val compressedValue = d.readUInt32()
            val sizValue = d.readUInt32()
            if (compressedValue != compressedSize || sizValue != size) throw ZipException("Size mismatch")
        }

        /**
         * remaining counts payload bytes not yet returned. Subclasses implement only the array
         * read, and the single-byte read goes through it.
         */
        private abstract class BoundedStream(protected val source: InputStream, protected var remaining: Long) : InputStream() {
            private val single = ByteArray(1)

            override fun close() = source.close()

            final override fun read() = if (read(single, 0, 1) != 1) -1 else single[0].toInt() and 0xff
        }

        /**
         * Traditional PKWARE encryption. Three 32-bit keys, held in longs, are seeded from the
         * password and then advanced by every plaintext byte.
         */
        private class ZipCryptoStream(s: InputStream, password: String, size: Long) : BoundedStream(s, size) {
            companion object {
                /**
                 * Standard reflected CRC-32 table. toLong sign-extends the int, and the rotate
                 * followed by ushr 32 brings the original 32 bits back as an unsigned long.
                 */
                private val crcTable = LongArray(256) { n ->
                    var t = n
                    repeat(8) {
                        t = if ((t and 1) == 1) {
                            t ushr 1 xor 0xedb88320.toInt()
                        } else {
                            t ushr 1
                        }
                    }
                    t.toLong().rotateLeft(32) ushr 32
                }

                /**
                 * One CRC-32 byte step; the result stays within 32 bits because every table entry
                 * is unsigned.
                 */
                fun crc32Step(oldCrc: Long, inByte: Int) =
                        (oldCrc shr 8) xor crcTable[(inByte.toLong() xor oldCrc).toInt() and 0xff]
            }

            /**
             * Fixed starting keys of the traditional scheme, before the password is mixed in.
             */
            private val keys = longArrayOf(0x12345678, 0x23456789, 0x34567890)

            /**
             * Mixes one byte in. key0 gets a CRC step; key1 adds key0's low byte, then is
             * multiplied and incremented; key2 gets a CRC step with bits 24..31 of key1.
             */
            private fun updateKeys(ch: Short) {
                keys[0] = crc32Step(keys[0], ch.toInt())
                keys[1] = keys[1] + (keys[0] and 0xffL)
                keys[1] = keys[1] * 0x08088405L + 1
                keys[2] = crc32Step(keys[2], (keys[1] shr 24).toInt().toByte().toInt())
            }

            /**
             * Only the low byte of each password character is used. The 12 header bytes are then
             * read through this stream, which decrypts them and advances the keys, and they are
             * discarded.
             */
            init {
                password.indices.forEach {
                    updateKeys(password[it].code.toByte().toShort())
                }
                skipFully(this, 12) // Skip zip crypto header
            }

            /**
             * Takes the low 16 bits of key2 with bit 1 set, multiplies by that value XOR 1, and
             * keeps bits 8..15 as the key byte.
             */
            private fun nextKeyByte(): Byte {
                val v = (keys[2] and 0xffffL or 2L).toInt()
                return (v * (v xor 1) shr 8).toByte()
            }

            /**
             * Each byte is XORed with the next key byte, then the keys are updated with the
             * resulting plain byte. Bytes must therefore be processed strictly in order from the
             * header onward.
             */
            private fun decryptBytes(bytes: ByteArray, offset: Int, count: Int) {
                repeat(count) {
                    val v = nextKeyByte()
                    val n = it + offset
                    val savedKey = (bytes[n].toInt() xor v.toInt()).toByte()
                    val ik = savedKey.toUByte().toShort()
                    updateKeys(ik)
                    bytes[n] = savedKey.toUByte().toShort().toByte()
                }
            }

            /**
             * Reads at most remaining bytes and decrypts whatever arrived in place.
             */
            override fun read(buf: ByteArray, offset: Int, count: Int): Int {
                if (remaining == 0L) return -1
                val maxBytes = if (count > remaining) remaining.toInt() else count
                val n = source.read(buf, offset, maxBytes)
                if (n > 0) decryptBytes(buf, offset, n)
                return n
            }
        }

        /**
         * Decrypts the payload from offset skipBytes. With skipBytes 40, the counter is set to 2,
         * the first block uses counter 3, which covers bytes 32..47, and blockPos 8 points at byte
         * 40.
         */
        private class AesDecryptStream(s: InputStream, key: Key, keyMac: Key, size: Long, skipBytes: Long) : BoundedStream(s, size - skipBytes) {
            private val ctr = AesCtr()
            private val mac: Mac?
            private var blockPos: Int

            init {
                // HMAC covers the entire ciphertext, so it is computed and checked only when
                // reading starts at 0.
                mac = if (skipBytes == 0L) Mac.getInstance("HmacSHA1").also { it.init(keyMac) } else null
                blockPos = skipBytes.toInt() and 15
                ctr.cipher.init(Cipher.ENCRYPT_MODE, key)
                ctr.setCounter(skipBytes / 16)
                ctr.nextBlock()
            }

            /**
             * The MAC is fed the ciphertext before the in-place XOR. The XOR walks the keystream
             * in chunks that end at the 2048-byte boundary, where 128 new blocks are generated.
             */
            private fun decryptBlocks(buf: ByteArray, off: Int, n: Int) {
                mac?.run {
                    update(buf, off, n)
                }
                var i = off
                val end = off + n
                while (i < end) {
                    val count = min(end - i, 2048 - blockPos)
                    AesCtr.xorBlock(buf, i, ctr.output, blockPos, buf, i, count)
                    i += count
                    blockPos += count
                    if (blockPos == 2048) {
                        ctr.nextBlock()
                        blockPos = 0
                    }
                }
            }

            /**
             * When the last payload byte arrives, the next 10 bytes of the source are read and
             * compared with the first 10 bytes of the HMAC-SHA1 result.
             */
            override fun read(buf: ByteArray, offset: Int, count: Int): Int {
                if (remaining == 0L) return -1
                val maxBytes = if (count > remaining) remaining.toInt() else count
                val n = source.read(buf, offset, maxBytes)
                if (n > 0) {
                    try {
                        decryptBlocks(buf, offset, n)
                        remaining -= n
                        if (remaining == 0L) mac?.run {
                            val expected = ByteArray(10)
                            doFinal().copyInto(expected, 0, 0, expected.size)
                            val actual = ByteArray(expected.size).also { source.readFully(it) }
                            if (!expected.contentEquals(actual)) throw IOException("Zip file authentication mismatch")
                        }
                    } catch (e: GeneralSecurityException) {
                        // Zeroing remaining makes later reads return -1 after a crypto failure.
                        remaining = 0
                        throw IOException(e.message)
                    }
                }

                return n
            }
        }

        /** AES extra field (0x9901).
         * Encrypted contents: password salt, 2-byte password checksum, encrypted data, 10-byte authentication code.
         */
        private class AesExtra {
            /**
             * Method applied to the data before encryption; only 0 or 8 are accepted.
             */
            val compressionMethod: Int
            val keyBits: Int
            private val vendorVersion: Int
            /**
             * encKey, macKey and payloadSize are null or 0 until openStreamAt derives them on the
             * first open of the entry.
             */
            var encKey: Key? = null
            var macKey: Key? = null
            var payloadSize = 0L

            /**
             * Reads 7 bytes from the current position of buf; the caller then moves buf to the
             * record's end. Strength codes 1, 2 and 3 become 128, 192 and 256 through 64 + k*64.
             */
            constructor(buf: ByteBuf, size: Int) {
                /*
                Data size = 7
                2 bytes: vendor version (1 = AE-1, 2 = AE-2)
                2 bytes: vendor id ('AE')
                1 byte: AES encryption strength (1=128bit, 2=192bit, 3=256bit)
                2 bytes: actual compression method
                */
                if (size < 7) throw IOException("Invalid 'extra' length for AES-encrypted file: $size")
                vendorVersion = buf.readUInt16().also {
                    if (it !in 1..2)
                        throw IOException("Invalid AES encryption type")
                }
                buf.readUInt16() // Vendor id
                keyBits = buf.readU8().let { k -> 64 + k * 64 }.also {
                    if (it !in 64..256)
                        throw IOException("Invalid AES encryption strength: $it")
                }
                compressionMethod = buf.readUInt16().also {
                    if (it != 0 && it != 8) throw IOException("Invalid AES compression method: $it")
                }
            }

            /**
             * Used when writing: always 256-bit keys and vendor version 2.
             */
            constructor(compressionMethod: Int) {
                keyBits = 256
                vendorVersion = 2
                this.compressionMethod = compressionMethod
            }

            /**
             * Produces 11 bytes: tag 0x9901, length 7, vendor version, 'A', 'E', strength code
             * (256-64)/64 = 3, and the inner method.
             */
            fun toExtraBytes(): ByteArray {
                val buf = ByteArrayOutputStream(11)
                try {
                    writeShort(buf, 0x9901)
                    writeShort(buf, 7)
                    writeShort(buf, vendorVersion)
                    buf.write('A'.code)
                    buf.write('E'.code)
                    buf.write((keyBits - 64) / 64)
                    writeShort(buf, compressionMethod)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                return buf.toByteArray()
            }
        }

        /**
         * Checks the CRC on close, and only if the stream reached its end, either by size bytes
         * read or by -1. Closing early therefore raises nothing.
         */
        private inner class CrcCheckStream(s: InputStream) : FilterInputStream(s) {
            private val crc = CRC32()
            private var remaining = size
            private var finished = false

            override fun close() {
                super.close()
                // Compares the CRC stored on the entry with the CRC computed over the bytes read.
                if (finished && this@ZipEntry.crc != crc.value)
                    throw IOException("Zip file crc mismatch")
            }

            override fun read(buf: ByteArray, off: Int, count: Int): Int {
                val n = super.read(buf, off, count)
                if (n > 0) {
                    crc.update(buf, off, n)
                    remaining -= n.toLong()
                    if (remaining == 0L) finished = true
                } else if (n == -1)
                    finished = true
                return n
            }

            /**
             * Skipping reads the bytes through this stream, so they still count toward the CRC and
             * the remaining total.
             */
            override fun skip(n: Long) = skipFully(this, n)
        }

        /**
         * nowrap Inflater, because Zip stores raw deflate data without a zlib header or trailer.
         */
        private class InflaterStream(s: InputStream, bufSize: Int, private val limit: Long) : InflaterInputStream(s, Inflater(true), bufSize) {
            private var bytesRead = 0L
            private var closed = false

            override fun close() {
                super.close()
                closed = true
            }

            override fun available() = if (closed) 0 else if (super.available() == 0) 0 else (limit - bytesRead).toInt()

            override fun read(buf: ByteArray, off: Int, count: Int): Int {
                val n = super.read(buf, off, count)
                if (n > 0) bytesRead += n
                return n
            }

            /**
             * Skipping reads through this stream so that bytesRead stays accurate.
             */
            override fun skip(n: Long) = skipFully(this, n)
        }

        companion object {
            /** Reads a local file header and its name and extra data. */
            fun readLocal(zipF: ZipArchive, hdrBuf: ByteArray, s: InputStream, charset: Charset): ZipEntry {
                s.readFully(hdrBuf, 0, 30)
                val d = ByteBuf(hdrBuf, 30)

                val entry: ZipEntry
                if (d.readInt32() != 0x04034b50) throw EOFException() // Missing magic
                d.readUInt16() // Version needed
                val flags = d.readUInt16()
                // With flag bit 3 set, the header's CRC and sizes are not used. The values come
                // from the archive's central-directory entry of the same name, looked up in zipF.
                val dataDescr = (flags and 8) != 0
                val method = d.readUInt16()
                val time = dosToMillis(d.readInt32())
                val crc = d.readUInt32()
                val compressedSize = d.readUInt32()
                val size = d.readUInt32()
                val nameLen = d.readUInt16()
                val extraLen = d.readUInt16()

                if (nameLen == 0) throw ZipException("Entry is not named")

                val nameBuf = ByteArray(nameLen).also { s.readFully(it) }
                // Flag bit 11 forces UTF-8; otherwise the caller's charset is used.
                val charset = if ((flags and 0x800) != 0) Charsets.UTF_8 else charset
                val name = String(nameBuf, charset)

                val extra = if (extraLen > 0) ByteArray(extraLen).also { s.readFully(it) } else null
                if (!dataDescr) {
                    // The entry has no owner, so it describes the header but cannot open its own
                    // data.
                    entry = ZipEntry(name, flags).apply {
                        this.crc = crc
                        this.compressedSize = compressedSize
                        this.size = size
                        this.method = method
                        this.time = time

                        this.extra = extra
                        parseExtra()
                    }
                } else {
                    // Requires the name to be present in zipF; otherwise !! throws.
                    entry = zipF.findEntry(name)!!
                }
                // A directory that carries data has that data skipped and its sizes zeroed, so the
                // stream moves on to the next header.
                if (entry.isDirectory() && entry.compressedSize > 0) {
                    s.skipFully(entry.compressedSize)
                    entry.compressedSize = 0
                    entry.size = 0
                }
                return entry
            }
        }
    }


    // Reads count bytes at offset into a new buffer and closes the stream it opened.
    private fun readBlock(offset: Long, count: Int): ByteBuf {
        val bytes = ByteArray(count)
        openDataStream(offset).use { it.readFully(bytes) }
        return ByteBuf(bytes)
    }

    // Fills entries from the central directory. It finds the end record, prefers the ZIP64 record
    // when a locator points to one, checks the archive is on a single disk, then parses each
    // central entry.
    private fun readCentralDirectory() {
        val totalSize = dataSource.size()
        // The 22-byte end record is last in the file unless an archive comment follows it.
        val pos = totalSize - 22
        if (pos < 0) throw ZipException("File too short to be a zip file: $totalSize")

        // End of central directory record lies within the last 64KB of the file
        val start = max(0L, pos - 65536)

        // Covers up to 65536 + 22 bytes, which spans a maximum 65535-byte comment after the
        // record. A 1000-byte file gives start 0 and a scan that begins at offset 978.
        var buf = readBlock(start, (totalSize - start).toInt())
        // Look for EOCD by scanning backwards to the first valid signature
        var ofs = buf.limit - 22

        // Scans backward, so the match nearest the end of the file wins.
        while (ofs >= 0) {
            buf.seek(ofs)
            if (buf.readInt32() == 0x06054b50) break
            ofs--
        }
        if (ofs == -1) throw ZipException("EOCD not found; not a Zip archive?")

        var disk = -1
        var diskWithCentralDir = -1
        var entryCount = -1
        var entryTotalCnt = -1
        var centralDirOfs = -1L
        var found = false
        // Try the ZIP64 EOCD locator, which precedes the EOCD record
        if (ofs >= 20) {
            // The 20-byte locator holds a signature, the disk holding the ZIP64 end record, that
            // record's 8-byte offset, and the disk count.
            buf.seek(ofs - 20)
            if (buf.readInt32() == 0x07064b50) {
                val diskWithEocd64 = buf.readInt32()
                val eocd64Ofs = buf.readInt64()
                val numDisks = buf.readInt32()
                // Only single-disk archives are accepted, with an offset that leaves room for the
                // 56-byte record.
                if (diskWithEocd64 == 0 && numDisks == 1 && eocd64Ofs >= 0 && eocd64Ofs <= totalSize - 56) {
                    buf = readBlock(eocd64Ofs, 56)
                    if (buf.readInt32() == 0x06064b50) {
                        buf.readInt64() // Size of this record
                        buf.readUInt16() // Version made by
                        buf.readUInt16() // Version needed
                        disk = buf.readInt32()
                        diskWithCentralDir = buf.readInt32()
                        // Counts above Int.MAX_VALUE throw ZipError, because entryCount drives a
                        // repeat loop.
                        entryCount = buf.readInt64().let { if (it > Integer.MAX_VALUE) throw ZipError("Too many entries: $it") else it.toInt() }
                        entryTotalCnt = buf.readInt64().let { if (it > Integer.MAX_VALUE) throw ZipError("Too many entries: $it") else it.toInt() }
                        buf.readInt64() // Size of central directory
                        centralDirOfs = buf.readInt64()
                        found = true
                    }
                }
            }
        }

        // Classic record fields: 16-bit counts and a 32-bit central-directory offset.
        if (!found) {
            buf.seek(ofs + 4) // Skip signature
            disk = buf.readUInt16()
            diskWithCentralDir = buf.readUInt16()
            entryCount = buf.readUInt16()
            entryTotalCnt = buf.readUInt16()
            buf.readInt32() // Size of central directory
            centralDirOfs = buf.readUInt32()
        }

        if (disk != 0)
            throw ZipException("Split Zip archives are not supported")

        if (diskWithCentralDir != disk || entryCount != entryTotalCnt)
            throw ZipException("This spanned Zip can't be opened")

        openDataStream(centralDirOfs).use { ins ->
            // Read central directory
            val s = ins.buffered(4096)
            val hdr = ByteArray(46)
            val d = ByteBuf(hdr)
            repeat(entryCount) {
                try {
                    s.readFully(hdr)
                    d.seek(0)
                    // An entry that fails with IOException is printed and left out, and the loop
                    // continues from wherever the stream stopped.
                    val e = parseCentralEntry(this, d, s, charset)
                    entries[e.name] = e
                } catch (e: OutOfMemoryError) {
                    throw OutOfMemoryIOException()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Reads local headers in order from stream, using the inherited inf, buf and len. zip supplies
    // central-directory values for entries whose header defers them to a data descriptor.
    class ZipInputStream(private val zip: ZipArchive, stream: InputStream, name: String?) : InflaterInputStream(PushbackInputStream(stream, 512), Inflater(true)) {
        /**
         * name is a charset name used for entry names without the UTF-8 flag.
         */
        private val charset = name?.let { Charset.forName(it) } ?: Charsets.UTF_8
        private val crc = CRC32()
        private val headerBuf = ByteArray(30)
        /**
         * Counts bytes returned for stored entries and bounds them by the entry size.
         */
        private var entryPos = 0
        /**
         * Read position inside the inherited buf; len counts the valid bytes in it.
         */
        private var bufPos = 0
        private var current: ZipEntry? = null

        /**
         * Returns 0 once a stored entry has returned its full size; in every other case it returns
         * 1.
         */
        override fun available(): Int {
            val c = current
            return if (c != null && entryPos >= c.size) 0 else 1
        }

        @Throws(IOException::class)
        fun closeEntry() {
            // Resets the inflater and discards buffered input by setting len to 0. The data
            // descriptor, if flag bit 3 says there is one, is read directly from the underlying
            // stream.
            current?.let { c ->
                inf.reset()
                len = 0
                if ((c.generalFlags and 8) != 0) c.readDataDescriptor(headerBuf, `in`)
                current = null
            }
        }

        @Throws(IOException::class)
        fun getNextEntry(): ZipEntry? {
            closeEntry()
            return try {
                // A header read that ends in EOFException means no more entries, reported as null.
                ZipEntry.readLocal(zip, headerBuf, `in`, charset).also { current = it }
            } catch (e: EOFException) {
                null
            }
        }

        @Throws(IOException::class)
        override fun close() {
            closeEntry()
            super.close()
        }

        @Throws(IOException::class)
        override fun read(buffer: ByteArray, off: Int, count: Int): Int {
            // Stored entries are copied from buf, bounded by entry size and by the bytes buffered.
            // Deflated entries go through the inflater.
            if (inf.finished()) return -1
            current?.let { current ->
                if (current.method == 0) {
                    // The stored entry's size is used as an Int bound on entryPos.
                    val avail = current.size.toInt()
                    if (entryPos >= avail) return -1
                    if (bufPos >= len) {
                        bufPos = 0
                        len = `in`.read(buf)
                        if (len == -1) return -1
                    }

                    var n = count
                    if (n > len - bufPos) n = len - bufPos
                    if (avail - entryPos < n) n = avail - entryPos
                    buf.copyInto(buffer, off, bufPos, bufPos + n)
                    bufPos += n
                    entryPos += n
                    crc.update(buffer, off, n)
                    return n
                }

                // fill refills buf from the underlying stream and hands it to the inflater.
                if (inf.needsInput()) fill()

                val n = try {
                    inf.inflate(buffer, off, count)
                } catch (e: DataFormatException) {
                    throw ZipException(e.message)
                }
                // A finished inflater that produced no bytes signals the end of the entry.
                if (n == 0 && inf.finished()) return -1
                crc.update(buffer, off, n)
                return n
            }

            // Without a current entry, reads return -1.
            return -1
        }
    }

    // Returns a live view of the map, so close empties it.
    fun getEntries(): Collection<ZipEntry> = entries.values

    // Only clears the entry map; the data source is not touched.
    override fun close() {
        entries.clear()
    }

    // Also tries the name with a trailing slash, so a directory can be found without it.
    fun findEntry(entryName: String): ZipEntry? = entries[entryName] ?: entries[entryName + "/"]

    /** Verifies the password by opening the first encrypted entry. */
    @Throws(IOException::class)
    fun checkEncryption() {
        // Opens and immediately closes only the first encrypted entry found. For an AES entry,
        // opening derives keys and compares the verifier, and a mismatch throws
        // InvalidNameException.
        for (e in entries.values)
            if (e.isEncrypted()) {
                if (password == null)
                    throw BaseFileSystem.InvalidNameException("Zip is password-protected")
                e.openStream().close()
                break
            }
    }

    // Declared after entries and charset, which Kotlin initializes first in declaration order, so
    // readCentralDirectory finds both ready. Exceptions other than IOException are wrapped in
    // IOException.
    init {
        try {
            readCentralDirectory()
        } catch (e: Exception) {
            throw (e as? IOException ?: IOException(e.messageOrClassName, e))
        }
    }


    // Calls go in the order putNextEntry, any number of writes, then closeEntry or the next
    // putNextEntry, and finally close. totalWritten tracks each local header's offset in out, and
    // centralDir collects the records written on close.
    class ZipOutputStream(os: OutputStream) : FilterOutputStream(os) {
        /**
         * Present only for compressed entries that are not raw; null at other times.
         */
        private var deflater: Deflater? = null
        private val buf = ByteArray(8192)
        /**
         * Used both to reject duplicate names and as the entry count in the end records.
         */
        private val names = HashSet<String>()
        private val centralDir = ByteArrayOutputStream()
        private val crc = CRC32()
        /**
         * Counts uncompressed bytes, and only for stored entries; deflated entries use the
         * deflater's counters.
         */
        private var entryBytes = 0L
        private var totalWritten = 0L
        private var currentEntry: ZipEntry? = null
        private var nameBytes: ByteArray? = null
        private var extraBytes: ByteArray? = null
        /**
         * In raw mode the data is written as given: no deflate, no encryption, and no CRC or size
         * checks.
         */
        private var raw = false
        private var useDataDescriptor = false
        private var aesEncoder: AesEncoder? = null
        /**
         * Scratch buffer for ciphertext, so the caller's array is never changed.
         */
        private val encryptBuf = ByteArray(16384)

        /** Archive comment, written after the central directory. */
        var comment: String? = null

        /**
         * Encrypts in chunks of up to 16384 bytes into encryptBuf and writes each chunk.
         */
        private fun writeEncrypted(bytes: ByteArray, offset: Int, count: Int) {
            var cnt = count
            var pos = offset
            while (cnt > 0) {
                val amount = min(cnt, encryptBuf.size)
                aesEncoder?.updateData(bytes, pos, amount, encryptBuf)
                out.write(encryptBuf, 0, amount)
                pos += amount
                cnt -= amount
            }
        }

        /**
         * Closes any open entry, then writes the buffered central directory, ZIP64 end records if
         * needed, the classic end record and the comment.
         */
        private fun finishArchive() {
            if (out == null)
                throw IOException("Stream is closed")

            if (currentEntry != null)
                closeEntry()

            // The central directory starts right after the last entry's data.
            val centralDirOffs = totalWritten

            out.write(centralDir.toByteArray())
            totalWritten += centralDir.size()

            val centralDirSiz = centralDir.size().toLong()

            // Determine if we need ZIP64 record (entries > 64k or central directory beyond 4GB)
            val writeZip64 = names.size > 0xffff || centralDirOffs > 0xffff_ffffL
            // ZIP64 records are written when there are more than 65535 entries or the directory
            // lies beyond 4 GiB. The classic record still follows with saturated values.
            if (writeZip64) {
                val zip64EocdOffs = totalWritten
                // Write Zip64 EOCD record
                var buf = ByteArrayOutputStream(56)
                writeInt(buf, 0x06064b50)
                // 44 is the 56-byte record minus the 12 bytes of signature and this size field.
                writeLong(buf, 44L) // Size of this record
                writeShort(buf, 45) // Creator Zip spec in 'version made by'
                writeShort(buf, 45) // Minimum version needed
                writeInt(buf, 0) // Disk number
                writeInt(buf, 0) // Disk with central dir start
                writeLong(buf, names.size.toLong())
                writeLong(buf, names.size.toLong())
                writeLong(buf, centralDirSiz)
                writeLong(buf, centralDirOffs)
                out.write(buf.toByteArray())
                totalWritten += buf.size()

                // Write Zip64 EOCD locator record
                buf = ByteArrayOutputStream(20)
                writeInt(buf, 0x07064b50)
                writeInt(buf, 0) // Disk number
                writeLong(buf, zip64EocdOffs)
                writeInt(buf, 1) // Total number of disks
                out.write(buf.toByteArray())
                totalWritten += buf.size()
            }

            // Write End Of Central Directory
            val buf = ByteArrayOutputStream(22)
            writeInt(buf, 0x06054b50)
            writeShort(buf, 0) // Number of this disk
            writeShort(buf, 0) // Start disk where central dir starts
            // Counts are capped at 65535, the 16-bit maximum.
            writeShort(buf, min(names.size, 0xffff)) // Number of entries on this disk
            writeShort(buf, min(names.size, 0xffff)) // Total number of entries
            writeInt(buf, centralDir.size())
            // Saturates at 0xffffffff; the ZIP64 record holds the real offset.
            writeInt(buf, min(0xffff_ffffL, centralDirOffs).toInt())
            // A comment longer than 65535 bytes once encoded is left out entirely.
            val commentBytes = comment?.toByteArray(Charsets.UTF_8)?.takeIf { it.size <= 0xffff }
            writeShort(buf, commentBytes?.size ?: 0) // Length of comment

            out.write(buf.toByteArray())
            commentBytes?.let { out.write(it) }
        }

        @Throws(IOException::class)
        private fun buildExtraField(ze: ZipEntry): ByteArray? {
            // ZIP64 data is needed when either size, or the header offset taken from totalWritten,
            // exceeds 32 bits.
            val hasZip64 = ze.size > 0xffffffffL || ze.compressedSize > 0xffffffffL || totalWritten > 0xffffffffL
            val extra = ze.extra
            if (extra == null && !hasZip64 && !ze.isAesEncrypted())
                return null

            val buf = ByteArrayOutputStream(100)
            // Holds only the fields that reached 0xffffffff, in size, compressed, offset order. A
            // 5 GiB size alone gives data length 8.
            if (hasZip64) {
                writeShort(buf, 0x0001)
                val skipSize = ze.size >= 0xffffffffL
                val skipCompressed = ze.compressedSize >= 0xffffffffL
                val skipTotalWritten = totalWritten >= 0xffffffffL
                val dataSize = (if (skipSize) 8 else 0) + (if (skipCompressed) 8 else 0) + if (skipTotalWritten) 8 else 0
                writeShort(buf, dataSize)
                // Uncompressed size
                if (skipSize)
                    writeLong(buf, ze.size)

                // Compressed size
                if (skipCompressed)
                    writeLong(buf, ze.compressedSize)

                // Offset of header
                if (skipTotalWritten)
                    writeLong(buf, totalWritten)
            }

            var hasAesExtra = false
            // Copies the caller's extra records as they are, except ZIP64 and Unicode path, which
            // are dropped; an AES record is kept.
            extra?.let { extraByts ->
                val d = ByteBuf(extraByts)
                while (d.remaining() >= 4) {
                    val tag = d.readUInt16()
                    val size = d.readUInt16()
                    val next = d.pos + size
                    when (tag) {
                        0x0001, 0x7075 -> {} // skip
                        else -> {
                            if (tag == 0x9901) hasAesExtra = true
                            // Steps back 4 bytes so the copy includes the tag and length.
                            d.pos -= 4 // rewind
                            repeat(size + 4) { buf.write(d.readU8()) } // Copy extra element as-is
                        }
                    }
                    d.pos = next
                }
            }

            // An AES entry without its own record in extra gets one generated.
            if (!hasAesExtra) ze.getAesExtraBytes()?.let {
                buf.write(it)
            }

            return if (buf.size() > 0) buf.toByteArray() else null
        }

        @Throws(IOException::class)
        fun closeEntry() {
            // Flushes the deflater, writes the MAC and any data descriptor, appends the central
            // record, then advances totalWritten by the entry's full span.
            currentEntry?.let { currentEntry ->
                var flags = 0x800 or (if (currentEntry.isEncrypted()) 1 else 0)
                val entryName = requireNotNull(this.nameBytes)
                // Starts as the local header's byte count: 30 fixed bytes plus name and extra. The
                // data size is added later.
                var csize = entryName.size + 30L
                extraBytes?.let {
                    csize += it.size
                }

                val method = currentEntry.method
                if (!raw) {
                    if (currentEntry.getEffectiveMethod() == 8) {
                        val d = requireNotNull(deflater)
                        d.finish()
                        while (!d.finished()) {
                            // Supplies empty input so that deflate keeps draining until the stream
                            // is finished.
                            if (d.needsInput()) d.setInput(buf, 0, 0)
                            val n = d.deflate(buf)

                            if (aesEncoder == null)
                                out.write(buf, 0, n)
                            else
                                writeEncrypted(buf, 0, n)
                        }
                    }
                    // The authentication code directly follows the encrypted data.
                    if (method == 99)
                        aesEncoder?.writeAuthCode(out)

                    // The descriptor adds 16 bytes to the entry and sets flag bit 3 in the central
                    // record.
                    if (useDataDescriptor) {
                        csize += 16
                        flags = flags or 8
                        writeInt(out, 0x08074b50)
                        // AES entries record CRC 0, and no CRC is computed for them in write.
                        currentEntry.crc = if (method == 99) 0L else crc.value
                        writeInt(out, currentEntry.crc.toInt())
                        // Deflater output or stored byte count; AES entries then add salt,
                        // verifier and 10-byte code.
                        currentEntry.compressedSize = deflater?.bytesWritten ?: entryBytes
                        val uncompressedSz = deflater?.bytesRead ?: entryBytes
                        if (method == 99)
                            currentEntry.compressedSize += (requireNotNull(aesEncoder).getSalt().size + 2 + 10).toLong()

                        // -1 writes 0xffffffff, which defers the real value to ZIP64 data.
                        writeInt(out, if (currentEntry.compressedSize > 0xffffffffL)
                                -1
                            else
                                currentEntry.compressedSize.toInt())

                        currentEntry.size = uncompressedSz
                        writeInt(out, if (currentEntry.size > 0xffffffffL) -1 else currentEntry.size.toInt())

                        // The extra data is rebuilt so the central record carries ZIP64 values;
                        // the local header keeps what was written earlier.
                        if (currentEntry.compressedSize > 0xffffffffL || currentEntry.size > 0xffffffffL) {
                            extraBytes = buildExtraField(currentEntry)
                        }
                    } else {
                        // Without a descriptor, the caller's CRC and size must match the bytes
                        // written; directories are exempt.
                        if (!currentEntry.isDirectory()) {
                            if (method != 99 && crc.value != currentEntry.crc)
                                throw ZipException("CRC mismatch")
                            if (currentEntry.size != entryBytes)
                                throw ZipException("Size mismatch")
                        }
                    }
                } else {
                    // Raw entries use the sizes the caller set; ZIP64 data is added only when a
                    // size exceeds 32 bits.
                    if (currentEntry.compressedSize > 0xffffffffL || currentEntry.size > 0xffffffffL) {
                        extraBytes = buildExtraField(currentEntry)
                    }
                }

                // Write central directory entry
                val buf = centralDir

                writeInt(buf, 0x02014b50)
                writeShort(buf, 20) // Version made by
                writeShort(buf, 20) // Version needed
                writeShort(buf, flags) // Flags
                writeShort(buf, method)
                // Packed date in the high half and time in the low half.
                writeInt(buf, toDosDateTime(currentEntry))
                writeInt(buf, (currentEntry.crc and 0xffff_ffff).toInt())
                val compressedSize = currentEntry.compressedSize
                // Header bytes plus data bytes; this is how far the next local header lies from
                // this one.
                val entryTotal = csize + compressedSize
                writeInt(buf, if (compressedSize <= 0xffffffffL)
                        compressedSize.toInt()
                    else
                        -1
                )
                writeInt(buf, if (currentEntry.size <= 0xffffffffL) currentEntry.size.toInt() else -1)

                writeShort(buf, entryName.size) // Name length
                writeShort(buf, extraBytes?.size ?: 0)
                writeShort(buf, 0) // Comment length
                writeShort(buf, 0) // Start Disk Number
                writeShort(buf, 0) // Internal File Attributes
                writeInt(buf, 0) // External File Attributes
                // totalWritten still equals this entry's start here, because it is advanced only
                // after the record is written.
                writeInt(buf, min(0xffff_ffffL, totalWritten).toInt()) // Offset of local Zip entry header
                buf.write(entryName)
                extraBytes?.let {
                    buf.write(it)
                }

                totalWritten += entryTotal
                this.currentEntry = null
                nameBytes = null
                extraBytes = null
                crc.reset()
                entryBytes = 0
                deflater = null
                aesEncoder = null
            }
        }

        /**
         * An IOException from finishArchive is dropped. out is closed and set to null either way,
         * so a second close does nothing.
         */
        override fun close() {
            out?.let {
                try {
                    finishArchive()
                } catch (e: OutOfMemoryError) {
                    throw OutOfMemoryIOException()
                } catch (e: IOException) {
                } finally {
                    out.close()
                    out = null
                }
            }
        }

        @Throws(IOException::class)
        fun putNextEntry(ze: ZipEntry, raw: Boolean = false, password: String? = null) {
            // Any open entry is finished first, so its central record comes before the new one.
            if (currentEntry != null)
                closeEntry()

            this.raw = raw

            val m = ze.method
            val effectiveMethod = ze.getEffectiveMethod()
            var flag = 0x800 // UTF-8
            useDataDescriptor = false

            // Compressed entries learn their sizes only after writing, so they always use a data
            // descriptor.
            if (effectiveMethod != 0 && !this.raw) {
                deflater = Deflater(Deflater.DEFAULT_COMPRESSION, /* nowrap= */true)
                useDataDescriptor = true
            } else {
                // Stored entries need size, compressed size and CRC up front; if any is unknown, a
                // descriptor follows the data instead.
                if (ze.size == -1L || ze.compressedSize == -1L || ze.crc == -1L)
                    useDataDescriptor = true
            }
            if (useDataDescriptor) flag = flag or 8
            val name = ze.name

            // Checked before any state changes, so the failure leaves the stream as it was.
            if (name in names) throw IOException("Entry already exists: $name")

            nameBytes = name.toByteArray(Charsets.UTF_8)
            currentEntry = ze
            names += name

            if (ze.isEncrypted()) flag = flag or 1

            // The encoder is created only outside raw mode; raw AES data is written as already
            // encrypted.
            if (m == 99 && !this.raw) {
                if (password == null) throw IOException("Password not set")

                aesEncoder = try {
                    AesEncoder(requireNotNull(ze.getAesStrength()), password)
                } catch (e: GeneralSecurityException) {
                    throw IOException(e)
                }
            }

            // Write local entry header
            val header = out
            writeInt(header, 0x04034b50)
            writeShort(header, 20) // Version needed
            writeShort(header, flag)
            writeShort(header, m)
            // An entry with no time gets the current time.
            if (ze.dosTime == -1) ze.time = System.currentTimeMillis()

            writeInt(header, toDosDateTime(requireNotNull(currentEntry)))

            if (!useDataDescriptor) {
                writeInt(header, (ze.crc and 0xffff_ffff).toInt())
                var compressedSize = ze.compressedSize
                // The caller's compressedSize counts only the payload, so the AES overhead is
                // added and stored on the entry.
                aesEncoder?.let { enc ->
                    compressedSize += (enc.getSalt().size + 2 + 10).toLong()
                    ze.compressedSize = compressedSize
                }

                writeInt(header, if (compressedSize <= 0xffffffffL) compressedSize.toInt() else -1)
                writeInt(header, if (ze.size <= 0xffffffffL) ze.size.toInt() else -1)
            } else {
                // With a descriptor, these three fields are written as zero and the real values
                // follow the data.
                writeInt(header, 0) // CRC32 placeholder
                writeInt(header, 0) // Compressed size placeholder
                writeInt(header, 0) // Uncompressed size placeholder
            }

            val nameBytes = requireNotNull(this.nameBytes)
            writeShort(header, nameBytes.size)

            // Built with the current totalWritten, which is this header's offset.
            extraBytes = buildExtraField(ze)
            writeShort(header, extraBytes?.size ?: 0)

            header.write(nameBytes)
            extraBytes?.let {
                header.write(it)
            }

            // Salt and verifier start the entry data, ahead of any ciphertext.
            aesEncoder?.run {
                writeSaltAndVerify(header)
            }
        }

        /**
         * Single-byte writes are rejected; only the array form is supported.
         */
        override fun write(b: Int) {
            throw IllegalStateException()
        }

        @Throws(IOException::class)
        override fun write(buffer: ByteArray, off: Int, len: Int) {
            // A closed stream has a null out.
            val out = this.out ?: throw IOException("Stream is closed")

            val deflater = this.deflater
            if (deflater != null) {
                // The deflater must have consumed the previous input before new input can be set.
                if (!deflater.needsInput()) throw IOException()

                deflater.setInput(buffer, off, len)
                // Drains deflater output until a call yields 0 bytes.
                while (true) {
                    val n = deflater.deflate(buf)
                    if (n == 0) break

                    if (aesEncoder == null) {
                        try {
                            out.write(buf, 0, n)
                            continue
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            throw IOException("NullPointerException")
                        }
                    }
                    writeEncrypted(buf, 0, n)
                }
            } else {
                // No compression, just write data
                if (aesEncoder == null) {
                    try {
                        out.write(buffer, off, len)
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        throw IOException("NullPointerException")
                    }
                } else {
                    writeEncrypted(buffer, off, len)
                }
                // Only stored entries count bytes here.
                entryBytes += len
            }

            // CRC covers the uncompressed input and is skipped for AES entries.
            if (aesEncoder == null)
                crc.update(buffer, off, len)
        }

        companion object {
            /**
             * Date goes in the high 16 bits and time in the low 16. 2020-05-17 13:45:30 gives
             * (20657 shl 16) or 28079.
             */
            private fun toDosDateTime(ze: ZipEntry): Int {
                val dt = GregorianCalendar()
                dt.time = Date(ze.time)
                val dosDate = ((dt.get(Calendar.DATE)
                        or ((dt.get(Calendar.MONTH) + 1) shl 5)
                        or ((dt.get(Calendar.YEAR) - 1980) shl 9)))
                val dtSecs = dt.get(Calendar.SECOND) shr 1
                val dtMin = dt.get(Calendar.MINUTE)
                val dtHour = dt.get(Calendar.HOUR_OF_DAY)
                val dosTime = (dtSecs or (dtMin shl 5) or (dtHour shl 11))

                return (dosDate shl 16) or dosTime
            }

            /**
             * Returns true for every entry.
             */
            fun canStore(ze: ZipEntry) = true
        }

        /** AES encryption: salt and 2-byte password checksum precede the data, which is encrypted with AES CTR;
         * the first 10 bytes of HMAC-SHA1 over the encrypted data follow it.
         */
        private class AesEncoder(keySize: Int, password: String) {
            /**
             * Encryption counterpart of AesDecryptStream, using the same key layout as the reader.
             */
            private val ctr = AesCtr()
            private val mac = Mac.getInstance("HmacSHA1")
            /**
             * keySize/16 random bytes: 16 for 256 bits, matching the salt length the reader
             * expects.
             */
            private val salt: ByteArray = ByteArray(keySize / 16).also {
                SecureRandom().nextBytes(it)
            }
            /**
             * Starting at 2048 makes the first updateData generate keystream.
             */
            private var blockPos = 2048
            private val passwordVerify: ByteArray

            init {
                val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                // Same derivation as the reader: encryption key, MAC key, then 2 verifier bytes at
                // offset keySize/8*2.
                val pwdData = f.generateSecret(PBEKeySpec(password.toCharArray(), salt, 1000, keySize * 2 + 16)).encoded
                passwordVerify = ByteArray(2) {
                    pwdData[keySize / 8 * 2 + it]
                }
                val algorithm = ctr.cipher.algorithm
                val encKey = SecretKeySpec(pwdData, 0, keySize / 8, algorithm)
                ctr.cipher.init(Cipher.ENCRYPT_MODE, encKey)

                val macAlgo = mac.algorithm
                val macKey = SecretKeySpec(pwdData, keySize / 8, keySize / 8, macAlgo)
                mac.init(macKey)
            }

            /**
             * Encrypts count bytes from src into buf starting at index 0, then feeds the
             * ciphertext to the MAC; buf needs room for count bytes.
             */
            fun updateData(src: ByteArray, offset: Int, count: Int, buf: ByteArray) {
                var off = offset
                val end = offset + count
                var bufOff = 0
                while (off < end) {
                    try {
                        if (blockPos == 2048) {
                            ctr.nextBlock()
                            blockPos = 0
                        }
                        val amount = min(end - off, 2048 - blockPos)
                        AesCtr.xorBlock(src, off, ctr.output, blockPos, buf, bufOff, amount)
                        off += amount
                        bufOff += amount
                        blockPos += amount
                    } catch (e: GeneralSecurityException) {
                        throw IOException(e)
                    }
                }

                mac.update(buf, 0, count)
            }

            fun getSalt() = salt

            fun writeAuthCode(os: OutputStream) {
                // Only the first 10 bytes of the HMAC-SHA1 result are written, matching the length
                // the reader compares.
                os.write(mac.doFinal(), 0, 10)
            }

            /**
             * The salt is written first, then the two verifier bytes.
             */
            fun writeSaltAndVerify(os: OutputStream) {
                os.write(salt)
                os.write(passwordVerify)
            }
        }
    }

    /** Produces a Zip archive on the fly from the given sources. */
    class ZippingInputStream(private val sources: List<Source>) : InputStream() {
        /**
         * Position in growBuf of the next byte to hand out.
         */
        private var readPos = 0
        private var sourceIndex = 0
        private var currentStream: InputStream? = null
        private val growBuf = GrowBuffer()
        /**
         * Archive bytes land in growBuf; read hands them out and resets the buffer once it is
         * drained.
         */
        private val zipOut = ZipOutputStream(growBuf)
        private val tmpBuf = ByteArray(16384)

        /**
         * Closes the open source, then finishes the archive.
         */
        override fun close() {
            currentStream?.close()
            zipOut.close()
        }

        override fun read(): Int = if (read(tmpBuf, 0, 1) != 1) -1 else tmpBuf[0].toInt() and 0xff

        /**
         * Serves buffered bytes first. When the buffer is empty it resets it and produces more by
         * one of four steps: read a chunk of the current source, close the entry at its end, start
         * the next source, or finish the archive. It then calls itself again until bytes appear or
         * the archive is done.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val avail = growBuf.size() - readPos
            if (avail > 0) {
                val n = min(len, avail)
                growBuf.buffer.copyInto(b, off, readPos, readPos + n)
                readPos += n
                return n
            }
            growBuf.reset()
            readPos = 0
            currentStream?.let { s ->
                val n = s.read(tmpBuf)
                if (n != -1) {
                    zipOut.write(tmpBuf, 0, n)
                    // The deflater may hold input without producing output; the repeated call then
                    // reads another chunk.
                    return read(b, off, len)
                }
                s.close()
                zipOut.closeEntry()
                currentStream = null
            }
            if (sourceIndex < sources.size) {
                val src = sources[sourceIndex++]
                val ze = ZipEntry(src.name)
                ze.time = src.time
                ze.method = if (src.compress) 8 else 0
                val size = src.size
                // For stored entries with a known size, the CRC is computed by reading the source
                // once before the data. openStream must therefore give the same bytes again.
                // Entries without a size use a data descriptor.
                if (size != -1L) {
                    ze.size = size
                    if (!src.compress) {
                        // Stored entries need the CRC up front
                        val crc = src.openStream().use { computeCrc(it, tmpBuf) }
                        ze.crc = crc
                        ze.compressedSize = size
                    }
                }
                zipOut.putNextEntry(ze)
                currentStream = src.openStream()
            } else {
                // The first close writes the central directory into growBuf. Later closes do
                // nothing because out is null, so growBuf stays empty and read returns -1.
                zipOut.close()
                if (growBuf.size() == 0) return -1
            }
            return read(b, off, len)
        }

        /**
         * time -1 means the current time at putNextEntry. size -1 means unknown, and compress
         * defaults to deflate.
         */
        abstract class Source(val name: String) {
            open val time: Long = -1L
            open val size: Long = -1L
            open val compress: Boolean = true

            @Throws(FileNotFoundException::class)
            abstract fun openStream(): InputStream
        }
    }

    companion object {
        /**
         * d holds the 46-byte fixed header. Name, extra data and comment are read from stream,
         * which leaves it at the next entry.
         */
        private fun parseCentralEntry(m: ZipArchive, d: ByteBuf, stream: InputStream, charset: Charset): ZipEntry {
            with(d) {
                if (readInt32() != 0x02014b50) throw EOFException("Central Directory Entry not found")
                readUInt16() // Version made by
                readUInt16() // Version needed

                val flags = readUInt16()
                val method = readUInt16()
                val time = dosToMillis(readInt32())

                val crc = readUInt32()
                val cSize = readUInt32()
                val size = readUInt32()
                val nameLen = readUInt16()
                val extraLen = readUInt16()
                val commentLen = readUInt16()
                val diskStart = readUInt16()

                // 0xffff means the real value sits in ZIP64 data; any other nonzero disk is
                // rejected.
                if (diskStart != 0 && diskStart != 0xffff)
                    throw ZipException("Disk number must be 0")

                skip(2) // Internal file attributes
                skip(4) // External file attributes

                // 32-bit local header offset; parseExtra replaces it when it is saturated.
                val off = readUInt32()

                val nameBuf = ByteArray(nameLen).also { stream.readFully(it) }
                val charset = if ((flags and 0x800) != 0) Charsets.UTF_8 else charset
                val name = String(nameBuf, charset)

                val extra = if (extraLen > 0) ByteArray(extraLen).also { stream.readFully(it) } else null
                if (commentLen > 0)
                    stream.skipFully(commentLen)

                // nameLen goes into the extraLen slot, which openRawStreamAt adds to the local
                // header's field at offset 28.
                return ZipEntry(m, name, nameLen, off, flags).apply {
                    this.method = method
                    this.time = time
                    this.crc = crc
                    this.compressedSize = cSize
                    this.size = size
                    this.extra = extra
                    parseExtra()
                }
            }
        }

        /**
         * 0 maps to -1, so the entry's time setter leaves it unset; other values decode as in the
         * time getter.
         */
        private fun dosToMillis(dosDateTime: Int): Long {
            if (dosDateTime == 0) return -1L
            val dt = GregorianCalendar()
            dt.set(Calendar.MILLISECOND, 0)
            val dosDate = dosDateTime shr 16 and 0xffff
            val dosTime = dosDateTime and 0xffff

            dt.set((1980 + ((dosDate shr 9) and 0x7f)),
                    ((dosDate shr 5) and 15) - 1,
                    (dosDate and 31),
                    (dosTime shr 11) and 31,
                    (dosTime shr 5) and 63,
                    (dosTime and 31) shl 1)

            return dt.time.time
        }

        /**
         * Stops at -1 and also after any short read, and returns the bytes actually skipped. n =
         * 10000 with full reads takes 4096, 4096 and 1808.
         */
        private fun skipFully(stream: InputStream, n: Long): Long {
            var left = n
            val buf = ByteArray(4096)
            while (left > 0) {
                val amountToTransfer = minOf(left, buf.size.toLong()).toInt()
                val amount = stream.read(buf, 0, amountToTransfer)
                if (amount == -1) break
                left -= amount.toLong()
                if (amount < amountToTransfer) break
            }
            return n - left
        }

        /**
         * Low 32 bits first, then high, little-endian as Zip requires.
         */
        private fun writeLong(stream: OutputStream, value: Long) {
            writeInt(stream, value.toInt())
            writeInt(stream, (value shr 32).toInt())
        }

        /**
         * Writes the four bytes low byte first.
         */
        private fun writeInt(stream: OutputStream, value: Int) {
            stream.write(value and 0xff)
            stream.write((value shr 8) and 0xff)
            stream.write((value shr 16) and 0xff)
            stream.write((value shr 24) and 0xff)
        }

        /**
         * Writes only the low 16 bits, low byte first.
         */
        private fun writeShort(stream: OutputStream, value: Int) {
            stream.write(value and 0xff)
            stream.write((value shr 8) and 0xff)
        }

        @Throws(IOException::class)
        fun computeCrc(s: InputStream, tmpBuf: ByteArray): Long {
            // Reads to end of stream without closing it, and returns the unsigned CRC-32.
            val crc = CRC32()
            while (true) {
                val n = s.read(tmpBuf)
                if (n < 0) break
                crc.update(tmpBuf, 0, n)
            }
            return crc.value
        }
    }
}
