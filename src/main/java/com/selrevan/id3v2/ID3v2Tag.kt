package com.selrevan.id3v2

import com.ralrevel.LimitedInputStream
import com.selrevan.id3v2.TagInfo.TagEntry
import com.selrevan.util.readFully
import com.selrevan.util.skipFully
import com.selrevan.util.toLowerCaseRoot
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.reflect.KProperty

class ID3v2Tag : TagInfo {

    private val frames : HashMap<String, Frame> = HashMap()

    /**
     * The size of the ID3v2 tag in the MP3 file, including the main header, in bytes. This value
     * will be -1 if the tag was not read from a stream.
     */
    var tagSize = -1
        private set

    override fun getTitle(): String? {
        return songTitle
    }

    override fun setTitle(iTitle: String?) {
        songTitle = iTitle
    }

    override fun getArtist(): String? {
        return leadArtist
    }

    override fun setArtist(iArtist: String?) {
        leadArtist = iArtist
    }

    override fun getAlbum(): String? {
        return albumTitle
    }

    override fun setAlbum(iAlbum: String?) {
        albumTitle = iAlbum
    }

    override fun getGenre(): String? {
        return songGenre
    }

    override fun setGenre(iGenre: String?) {
        songGenre = iGenre
    }

    override fun getComment(): String? {
        return songComment
    }

    override fun setComment(iComment: String?) {
        songComment = iComment
    }

    override fun getTrack(): String? {
        return trackNumberOnAlbum
    }

    override fun setTrack(iTrack: String?) {
        trackNumberOnAlbum = iTrack;
    }

    override fun getYear(): String? {
        return yearReleased
    }

    override fun setYear(iYear: String?) {
        yearReleased = iYear
    }

    override fun getVersion(): String? {
        return authorComposer
    }

    override fun setVersion(iVersion: String?) {
        authorComposer = iVersion
    }

    /* tag entries */

    private val titleProperty = TagProperty("TIT2")

    private val artistProperty = TagProperty("TPE1")

    private val albumProperty = TagProperty("TALB")

    private val yearProperty = TagProperty("TYER")

    private val genreProperty = TagProperty("TCON")

    private val trackProperty = TagProperty("TRCK")

    private val composerProperty = TagProperty("TCOM")

    private val commentProperty = CommentProperty("COMM")

    private var songTitle : String? by titleProperty
    private var leadArtist : String? by artistProperty
    private var albumTitle : String? by albumProperty
    private var trackNumberOnAlbum : String? by trackProperty
    private var yearReleased : String? by yearProperty
    private var songGenre : String? by genreProperty
    private var authorComposer : String? by composerProperty
    private var songComment : String? by commentProperty

    private open class TagProperty(protected val frameId : String) {

        open fun createFrame() : Frame.TextFrame {
            return Frame.TextFrame(frameId)
        }

        operator fun getValue(thisRef: ID3v2Tag, property: KProperty<*>): String? {
            val tf = thisRef.frames[frameId] as Frame.TextFrame?
            return tf?.text?.trim()
        }

        operator fun setValue(thisRef: ID3v2Tag, property: KProperty<*>, s: String?) {
            if (null == s || s.isEmpty()) {
                thisRef.frames.remove(frameId)
            } else {
                var f : Frame.TextFrame? = thisRef.frames[frameId] as Frame.TextFrame?
                if (null == f) {
                    f = createFrame()
                    thisRef.frames[frameId] = f
                }
                f.text = s.trim()
            }
        }
    }

    private class CommentProperty(frameId : String) : TagProperty(frameId) {

        override fun createFrame(): Frame.CommentFrame {
            return Frame.CommentFrame(frameId)
        }
    }

    /**
     * Constructs an empty ID3v2 tag instance.
     */
    constructor()

    /**
     * Constructs a ID3v2 tag instance from the specific fixed width metadata.
     * @param tc base TagInfo
     */
    constructor( tc : TagInfo) : this() {
        title = tc.title
        artist = tc.artist
        album = tc.album
        year = tc.year
        comment = tc.comment
        val na = tc.genre
        if (null != na) {
            genre = "($na)"
        }
    }

    /**
     * Constructs a ID3v2 tag instance from the specific input stream.
     *
     * @param ins the source stream
     * @param readPicture flag indicating whether pictures should be extracted
     * @throws IOException if a problem occurred reading from the stream
     */
    @Throws(IOException::class)
    constructor( ins : InputStream, readPicture: Boolean ) {

        var stillNeedsPicture = readPicture
        var header = ByteArray(4)

        /*
         * Load and verify tag header
         */
        ins.readFully(header, 0, 3)
        if (header[0] != 'I'.toByte() || header[1] != 'D'.toByte() || header[2] != '3'.toByte()) {
            throw MpegFrameReader.FrameSyncException()
        }
        ins.readFully(header, 0, 3)

        val headerVersion = header[0]
        val headerFlags = header[1]
        if (headerVersion < 2 || headerVersion > 4 || headerFlags != 0.toByte()) {
            throw MpegFrameReader.FrameSyncException()
        }

        /*
         * Read the 'sync safe' integer tag size
         */
        ins.readFully(header, 0, 4)
        val size = (header[0].toInt() shl 21) + (header[1].toInt() shl 14) +
                (header[2].toInt() shl 7) + header[3].toInt()

        // Wrap the input stream to ensure that frames do not read past the end of the tag
        val tagIns = LimitedInputStream( ins, size.toLong() )
        tagSize = size + 10

        /*
         * Frame loop, reads one frame at a time. Stops when frames
         * are no longer detected or the tag size reaches 0.
         */
        frameLoop@
        while (true) {

            var newFrame: Frame? = null
            try {
                /*
                 * Advance stream to the start of the next frame. The first character
                 * of a frame ID is always an upper case letter, so skip anything else.
                 *
                 * Return will occur at the end of the stream, meaning that no more
                 * frames are available
                 */
                read@
                do {
                    val value = tagIns.read()
                    if (value == -1) {
                        return
                    }
                    val b = value.toByte()

                    if (b in 'A'.toByte() .. 'Z'.toByte()) {
                        header[0] = b
                        break@read
                    }
                } while (true)

                /*
                 * V2.2 section
                 */
                if (headerVersion == 2.toByte()) {

                    tagIns.readFully(header, 1, 2); var fid = String(header, 0, 3)

                    header[0] = 0
                    tagIns.readFully(header, 1, 3); val fsize = decodeSyncSafeInt(header)

                    /*
                     * If we arrive here we assume that the bytes read so far might
                     * represent a valid frame, but this could also just be misplaced
                     * data, which a negative 'fsize' value or one exceeding the tag reveals
                     */
                    if (fsize < 0 || fsize > size) {
                        if (frames.isEmpty() ) {
                            throw MpegFrameReader.FrameSyncException()
                        }
                        break@frameLoop
                    }

                    when (fid) {
                        "TT2" -> newFrame = Frame.TextFrame("TIT2", tagIns, fsize)
                        "TAL" -> newFrame = Frame.TextFrame("TALB", tagIns, fsize)
                        "TRK" -> newFrame = Frame.TextFrame("TRCK", tagIns, fsize)
                        "TP1" -> newFrame = Frame.TextFrame("TPE1", tagIns, fsize)
                        "TYE" -> newFrame = Frame.TextFrame("TYER", tagIns, fsize)
                        "TCO" -> newFrame = Frame.TextFrame("TCON", tagIns, fsize)
                        "TCM" -> newFrame = Frame.TextFrame("TCOM", tagIns, fsize)
                        "COM" -> newFrame = Frame.CommentFrame("COMM", tagIns, fsize)
                        "PIC" -> {
                            if (stillNeedsPicture) {
                                newFrame = Frame.PictureFrame(tagIns, fsize, headerVersion)
                                stillNeedsPicture = false
                            } else {
                                tagIns.skipFully(fsize)
                            }
                        }
                        else -> tagIns.skipFully(fsize)
                    }

                } else { /* V2.3 / V2.4 section */

                    /*
                     * Read the remaining three bytes of the four byte frame id
                     */
                    tagIns.readFully(header, 1, 3); val fid = String(header)

                    /*
                     * Read the frame's 'normal' (not sync safe) integer size.
                     */
                    tagIns.readFully(header, 0, 4); val fsize = decodeSyncSafeInt(header)

                    if (fsize < 0 || fsize > size) {
                        if (frames.isEmpty()) {
                            throw MpegFrameReader.FrameSyncException()
                        }
                        break@frameLoop
                    }

                    /*
                     * skip the flag bytes
                     */
                    tagIns.readFully(header, 0, 2)

                    try {
                        /*
                         * The following creates frame accessor object as defined by the frame's id. If frames creation
                         * results in an IndexOutOfBounds exception, it's likely that there is an invalid frame. In
                         * this case, we rethrow it as an IOException.
                         */
                        when (fid) {
                            "TIT2", "TPE1", "TALB", "TCON", "TCOM", "TEXT", "TRCK", "TYER" -> newFrame = Frame.TextFrame(
                                fid,
                                tagIns,
                                fsize
                            )
                            "COMM" -> newFrame = Frame.CommentFrame(fid, tagIns, fsize)
                            "APIC" -> {
                                if (stillNeedsPicture) {
                                    newFrame = Frame.PictureFrame(tagIns, fsize, headerVersion)
                                    stillNeedsPicture = false
                                } else {
                                    tagIns.skipFully(fsize)
                                }
                            }
                            else -> tagIns.skipFully(fsize)
                        }
                    } catch ( e : IndexOutOfBoundsException ) {
                        throw IOException(e.message)
                    }
                }
            } catch (e: EOFException) {
                break@frameLoop
            } catch (e: IndexOutOfBoundsException) {
                throw IOException(e.message)
            }

            /*
             * Skipped frames leave newFrame null
             */
            if (null != newFrame) {
                frames[ newFrame!!.frameId ] = newFrame
            }
        }

        /*
         * If no frames were read, the 'data' was probably not ID3 data, so
         * throw an exception here so higher-level code knows what to do...
         */
        if (frames.isEmpty())
            throw MpegFrameReader.FrameSyncException()
    }

    private fun totalFrameSize() : Int {
        var size = 0
        frames.values.iterator().forEach { size += (it.dataSize + 10) }
        return size
    }

    private abstract class Frame(val frameId : String) {

        abstract val dataSize : Int

        @Throws(IOException::class)
        abstract fun writeData(os : OutputStream)

        @Throws(IOException::class)
        fun write(os : OutputStream) {

            val fid = frameId.toByteArray()
            if (fid.size != 4)
                throw IOException()
            os.write(fid)

            val size = dataSize
            fid[0] = ((size shr 24) and 0xFF).toByte()
            fid[1] = ((size shr 16) and 0xFF).toByte()
            fid[2] = ((size shr 8 ) and 0xFF).toByte()
            fid[3] = ( size and 0xFF ).toByte()

            os.write(fid)

            os.write(flags)

            writeData(os)
        }

        companion object Codec {

            private val flags = ByteArray(2)

            private fun encodingForUnicodeFlag(hasNonAsciiChar: Boolean): String {
                return if (hasNonAsciiChar) "UTF-16LE" else "ISO-8859-1"
            }

            private fun encodingForCode(encoding : Int ) : String {
                return when( encoding ) {
                    0 -> "Windows-1252"
                    1 -> "UTF-16LE"
                    2 -> "UTF-16BE"
                    3 -> "UTF-8"
                    else -> "Windows-1252"
                }
            }

            private fun readTerminatedText(bytes : ByteArray, rOffset : IntArray, encoding : Int ) : String {

                var i = rOffset[0]
                var isWide = when (encoding ) {
                    1,2 -> 1
                    else -> 0
                }

                if (isWide != 0) {
                    while (i + 1 < bytes.size) {
                        if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte()) {
                            break
                        }
                        i += 2
                    }
                    if (i > bytes.size) {
                        i = bytes.size
                    }
                } else {
                    while (i < bytes.size) {
                        if (bytes[i] == 0.toByte()) {
                            break
                        }
                        i++
                    }
                }

                val s = String(bytes, rOffset[0], i - rOffset[0], Charset.forName(encodingForCode(encoding)))

                /* skip the terminator */
                rOffset[0] = minOf(i + if (isWide != 0) 2 else 1, bytes.size)
                return s
            }

            private fun encodeWithCharset(text: String, charset: String): ByteArray {

                val bytes: ByteArray
                try {
                    bytes = text.toByteArray(charset(charset))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    return ByteArray(1)
                }

                return bytes
            }

            private fun readFully(stream: InputStream, length: Int): ByteArray {

                val rv = ByteArray(length)
                stream.readFully(rv, 0, length)
                return rv
            }


            /**
             * Reads a string from a byte array. The provided byte array may, or may not begin
             * with a BOM.
             *
             * @param bytes source byte array
             * @param offset the offset to start reading from
             * @param encoding the encoding type of the string [0,1,2,3]
             */
            private fun readTextNoBom(bytes: ByteArray, offset: Int, encoding: Int): String {

                var start = offset
                var length = bytes.size - offset
                var encodingName = encodingForCode(encoding)

                /* check for BOM */
                if (encoding == 1 && length >= 2) {
                    val b1 = bytes[start]
                    val b2 = bytes[start + 1]
                    if (b1 == 0xFE.toByte() && b2 == 0xFF.toByte()) {
                        start += 2
                        length -= 2
                        encodingName = "UTF-16BE"
                    } else if (b1 == 0xFF.toByte() && b2 == 0xFE.toByte()) {
                        start += 2
                        length -= 2
                    }
                }

                val charset = Charset.forName(encodingName)
                val si = String(bytes, start, length, charset)

                /*
                 * Strip leading and trailing NUL and BOM characters
                 */
                val lastIdx = si.length - 1
                var begIdx = 0
                var endIdx = lastIdx
                var lastCharZero = false
                while (begIdx <= lastIdx) {
                    val curChar: Char = si.get( if (lastCharZero) endIdx else begIdx )
                    val isZero = (curChar.toInt() == 0) || (curChar.toInt() == 0xFEFF)
                    if (lastCharZero == false) {
                        if (isZero) {
                            begIdx++
                        } else {
                            lastCharZero = true
                        }
                    } else {
                        if (!isZero)
                            break
                        endIdx--
                    }
                }

                return si.substring(begIdx, endIdx + 1)
            }

            /**
             * Checks that given string requires Unicode encoding
             *
             * @param text the string to check
             * @return true if the text contains non-ISO Latin1 character
             */
            protected fun needsUnicode(text: String): Boolean {

                var i = text.length
                while (--i >= 0) {
                    val c = text[i]

                    if (c.toInt() >= 0x100 || (c in '\u007F'..'\u009F'))
                        return true
                }

                return false
            }
        } /* end companion */

        open class TextFrame : Frame {

            constructor(id : String) : super(id)

            constructor(id : String, s : InputStream, i : Int) : super(id) {
                val data = Codec.readFully( s, i )
                text = Codec.readTextNoBom( data, 1, data[0].toInt() )
            }

            override val dataSize: Int
                get() = encode().size

            @Throws(IOException::class)
            public override fun writeData(os : OutputStream ) {
                os.write(encode())
            }

            open fun encode() : ByteArray {

                val hasNonAsciiChar = (Codec.needsUnicode(text))
                val encodedText = Codec.encodeWithCharset(text, Codec.encodingForUnicodeFlag(hasNonAsciiChar))

                val encodedTextWithDesc = ByteArray(encodedText.size + 1)
                encodedTextWithDesc[0] = if (hasNonAsciiChar) 1.toByte() else 0.toByte()
                System.arraycopy(encodedText, 0, encodedTextWithDesc, 1, encodedText.size)

                return encodedTextWithDesc
            }

            var text : String = ""

            override
            fun toString() : String {
                return "$frameId: $text"
            }
        }

        class CommentFrame : TextFrame {

            private var description : String = ""
            private var language : String = "eng"

            constructor(id : String) : super(id)

            constructor(id : String, s : InputStream, i : Int) : super(id) {
                val data = Codec.readFully( s, i )
                language = String(data, 1, 3)
                val encoding = data[0].toInt()
                var offset = intArrayOf(4)
                description = Codec.readTerminatedText(
                    data,
                    offset,
                    encoding
                )
                text = Codec.readTextNoBom( data, offset[0], encoding )
            }

            override fun encode(): ByteArray {

                val hasNonAsciiChar = (Codec.needsUnicode(text) || Codec.needsUnicode(description))
                val encoding = (Codec.encodingForUnicodeFlag(hasNonAsciiChar))

                val textBuf = Codec.encodeWithCharset(text, encoding)
                val descBuf = Codec.encodeWithCharset(description, encoding)

                var offset = descBuf.size + 4 + if (hasNonAsciiChar) 2 else 1
                val encodedText = ByteArray(textBuf.size + offset)

                /* 0 encoding 0 */
                encodedText[0] = if (hasNonAsciiChar) 1.toByte() else 0.toByte()

                /* 1->3 language */
                val langBytes = language.toByteArray()
                System.arraycopy(langBytes, 0, encodedText, 1, 3)

                /* 4->n description */
                System.arraycopy(descBuf, 0, encodedText, 4, descBuf.size)

                /* text after the terminated description */
                System.arraycopy(textBuf, 0, encodedText, offset, textBuf.size)

                return encodedText
            }
        }

        class PictureFrame : Frame {

            constructor( albumArt : TagEntry) : super("APIC") {
                artwork = albumArt
            }

            constructor( s : InputStream, i : Int, version : Byte ) : this( TagEntry() ) {

                val data = Codec.readFully( s, i )
                val encoding = data[0]

                var index : Int
                if ( version == 2.toByte() ) {

                    index = 4
                    artwork.name = "image/" + String(data, 1, 3).toLowerCaseRoot()
                } else {

                    index = 1
                    while (index < data.size) {

                        if (data[index] == 0.toByte()) {
                            break
                        }

                        index++
                    }

                    artwork.name = String(data, 1, index - 1)

                    /* plus 1 because we're looking at the char past the NULL */
                    index++
                }

                /* get type designator */
                artwork.type = data[index]

                /* read the picture description */
                var offset = intArrayOf(index + 1)
                artwork.value = Codec.readTerminatedText(
                    data,
                    offset,
                    encoding.toInt()
                )

                /* determine the end address of the data by checking the size instead */
                index = data.size - offset[0]
                val albumData = ByteArray(index)
                System.arraycopy(data, offset[0], albumData, 0, index)
                artwork.data = albumData
            }

            val artwork : TagEntry

            override val dataSize: Int
                get() {
                    var dataSize = encode().size
                    val artworkData = artwork.data

                    if (null != artworkData) {
                        dataSize += artworkData.size
                    }

                    return dataSize
                }

            @Throws(IOException::class)
            override fun writeData(os : OutputStream) {

                os.write(encode())

                val artData = artwork.data
                if ( null != artData ) {
                    os.write(artData)
                }
            }

            fun encode() : ByteArray {

                val artworkDescriptor = artwork.value ?: ""
                val hasNonAsciiChar = Codec.needsUnicode( artworkDescriptor )

                /* encoding */
                val encoding = Codec.encodingForUnicodeFlag(hasNonAsciiChar)

                /* mime-type */
                val artworkName = artwork.name
                val mimeByes = artworkName?.toByteArray() ?: ByteArray(0)

                /* artwork descriptor */
                val descBytes = Codec.encodeWithCharset(artworkDescriptor, encoding)

                /* sum up all relevant byte lengths */
                val dataSize = 1 + mimeByes.size + 1 + 1 + (descBytes.size) + (if (hasNonAsciiChar) 2 else 1)

                val encodedData = ByteArray(dataSize)
                var offset = 1

                /* ascii / utf-16le indicator */
                encodedData[0] = if (hasNonAsciiChar) 1.toByte() else 0.toByte()

                /* write mime-type, null-byte is already in-place from
                   the ByteArray initializer */
                System.arraycopy(mimeByes, 0, encodedData, offset, mimeByes.size)
                offset += mimeByes.size + 1

                /* write image type designator */
                encodedData[offset] = artwork.type
                offset++

                /* write image description */
                System.arraycopy(descBytes, 0, encodedData, offset, descBytes.size)

                return encodedData
            }

            override fun toString() : String {
                return frameId
            }
        }

    }


    override fun setFrame(frame: TagInfo.TagEntry?) {
        frames.remove("APIC")
        if (null != frame) {
            val f = Frame.PictureFrame(frame)
            frames[f.frameId] = f
        }
    }

    override fun getFrame(): TagInfo.TagEntry? {
        val f = frames["APIC"] as? Frame.PictureFrame
        return f?.artwork
    }

    override fun toString() : String {
        val sb = frames.values.joinToString( separator = "\n", prefix = "IDV2\n")
        return sb
    }

    /**
     * Writes this tag with an ID3v2.3 header and all of its frames to the given stream.
     *
     * @param os the target stream
     */
    @Throws(IOException::class)
    fun write(os: OutputStream) {
        val header = byteArrayOf('I'.toByte(), 'D'.toByte(), '3'.toByte(), 3, 0, 0)
        os.write(header)
        SyncSafe.encodeSyncSafeInt(totalFrameSize(), header)
        os.write(header, 0, 4)
        for (frame in frames.values) {
            frame.write(os)
        }
    }

    companion object SyncSafe {
        /**
         * Converts the first four bytes of the given array to a big-endian integer value,
         * using bit shift operations.
         *
         * @param b the data to convert, must hold at least 4 bytes
         * @return the integer value
         */
        private fun decodeSyncSafeInt(b: ByteArray): Int {
            return ((b[0].toInt() and 0xFF) shl 0x18) or
                    ((b[1].toInt() and 0xFF) shl 0x10) or
                    ((b[2].toInt() and 0xFF) shl 0x08) or
                    (b[3].toInt() and 0xFF)
        }

        /**
         * Converts the lower order bits of the given integer value to four sync-safe bytes.
         *
         * @param value value to transform
         * @param b buffer to write to, must be at least 4 bytes
         */
        private fun encodeSyncSafeInt(value: Int, b: ByteArray) {
            b[0] = (value and 0xFE0_00_00 shr 0x15).toByte()
            b[1] = (value and 0x1FC000 shr 0x0E).toByte()
            b[2] = (value and 0x3F80 shr 0x07).toByte()
            b[3] = (value and 0x7F).toByte()
        }
    }
}
