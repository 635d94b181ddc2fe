/*
 * Wraps one 32-byte FAT directory entry, held in the inherited data array, together with an
 * optional long name. Fields are read and written as little-endian values at fixed offsets.
 * writeTo first emits the long-name entries, with the highest sequence number first, and then the
 * short entry itself. assignShortName builds an 8.3 name and adds a ~N tail when the name was
 * sanitized, is too long or is already taken. buildHeader does the reverse of writeTo: it joins
 * long-name parts back into one string.
 */
package com.selrevan.fat

import com.selrevan.util.toUpperCaseRoot
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import kotlin.math.min

class FileHeader : DirEntry {
  /**
   * Null means the header has no long name, so it occupies a single 32-byte entry.
   */
  private var longName: String? = null

  // Creates an empty file header or directory header of 32 bytes.
  constructor(name: String?, time: Long? = null) : this(ByteArray(32), name) {
    // Initialize all timestamps to the given time, or to the current time.
    val t = time ?: System.currentTimeMillis()
    // The modification time is set through its private setter; the access time keeps only the
    // date.
    setCreationTime(t)
    setAccessTime(t)
    modificationTime = t
  }

  // Creates a header for a file or a directory on top of a byte array.
  // The constructor does not set any timestamps.
  constructor(data: ByteArray, name: String?) : super(data) {
    this.longName = name
  }

  // Returns the number of header entries this file/directory uses.
  val entryCount: Int
    get() {
      val longName = longName
      // Each long-name entry holds 13 characters, rounded up, plus one short entry; a 20-character
      // name gives 1 + (20 + 12) / 13 = 3.
      return if (longName != null) 1 + (longName.length + 12) / 13 else 1
    }

  // Copies the header and the long name to stream.
  override fun writeTo(buffer: ByteBuffer) {
    val longName = longName

    if (longName != null) {
      // allocate a 32 byte buffer for a long file name
      val data = ByteArray(32)
      // set the LFN attribute bit set
      data[11] = 0x0F.toByte()
      // compute and put the checksum
      data[13] = computeChecksum()
      // how many LFN entries we need
      val lfnEntries = (longName.length + 12) / 13
      val offsets = NAME_CHAR_OFFSETS

      var first = true
      // Entries go out from the last slice of the name to the first, so the highest sequence
      // number comes first.
      var i = lfnEntries - 1
      while (i >= 0) {
        var b = (i + 1).toByte()

        if (first) {
          // The entry written first carries the 0x40 flag that marks the final part of the name.
          b = (b.toInt() or 0x40).toByte()
        }

        data[0x00] = b

        val partialCharCount = i * 13

        for (o in offsets.indices) {
          val offset = offsets[o].toInt()

          // Past the end of the name, one 0x0000 terminator is written, then 0xFFFF padding.
          val charIndex = partialCharCount + o
          val ch =
              if (charIndex < longName.length) {
                longName[charIndex].code
              } else if (charIndex == longName.length) {
                0x0000
              } else {
                0xFFFF
              }
          // Each character is stored as two bytes, low byte first.
          data[offset + 0x01] = ((ch shr 8) and 0xFF).toByte()
          data[offset] = (ch and 0xFF).toByte()
        }

        // The same array is reused for every entry; all name slots and byte 0 are rewritten each
        // pass.
        buffer.put(data)
        first = false
        --i
      }
    }

    // The short entry always follows its long-name entries.
    super.writeTo(buffer)
  }

  fun copyTimes(fileHeader: FileHeader) {
    // The creation milliseconds byte (0x0D) and the size and cluster fields are not copied.
    putShort(0x10, fileHeader.getShort(0x10)) // Creation date
    putShort(0x0E, fileHeader.getShort(0x0E)) // Creation time
    putShort(0x18, fileHeader.getShort(0x18)) // Modification date
    putShort(0x16, fileHeader.getShort(0x16)) // Modification time
    putShort(0x12, fileHeader.getShort(0x12)) // Last access date
  }

  private fun putInt(offset: Int, value: Int) {
    data[offset + 0x00] = (value and 0xFF).toByte()
    data[offset + 0x01] = ((value ushr 8) and 0xFF).toByte()
    data[offset + 0x02] = ((value ushr 16) and 0xFF).toByte()
    data[offset + 0x03] = ((value ushr 24) and 0xFF).toByte()
  }

  private fun computeChecksum(): Byte {
    var crc = 0

    for (i in 0..10) {
      // Rotates the 8-bit sum right by one and adds the next name byte. Only the low 8 bits count,
      // so the sign extension of data[i] does not change the result.
      crc = (((crc and 0x01) shl 7) + ((crc and 0xFF) shr 1)) + data[i]
    }

    return (crc and 0xFF).toByte()
  }

  val name: String
    get() = longName ?: shortName

  /**
   * Each byte is masked, so the result is unsigned: bytes FF FF FF FF read as 4294967295, not -1.
   */
  private fun getInt(offset: Int): Long =
      ((data[offset].toInt() and 0xff) or
          ((data[offset + 1].toInt() and 0xff) shl 8) or
          ((data[offset + 2].toInt() and 0xff) shl 16)).toLong() or
          ((data[offset + 3].toInt() and 0xff).toLong() shl 24)

  var fileSize: Long
    get() = getInt(0x1C)
    set(size) = putInt(0x1C, size.toInt())

  val firstCluster: Int
    get() = (getShort(0x14) shl 16) or getShort(0x1A)

  private fun getShort(offset: Int): Int =
      data[offset].toInt() and 0xff or ((data[offset + 1].toInt() and 0xff) shl 8)

  private fun putShort(offset: Int, value: Int) {
    data[offset] = (value and 0xFF).toByte()
    data[offset + 1] = ((value ushr 8) and 0xFF).toByte()
  }

  var modificationTime: Long
    get() = DosDateTime.fromDos(getShort(0x18), getShort(0x16))
    private set(millis) {
      val codec = DosDateTime
      putShort(0x18, codec.toDosDate(millis))
      putShort(0x16, codec.toDosTime(millis))
    }

  private fun setCreationTime(millis: Long) {
    val codec = DosDateTime
    putShort(0x10, codec.toDosDate(millis))
    putShort(0x0E, codec.toDosTime(millis))
  }

  private fun setAccessTime(millis: Long) {
    putShort(0x12, DosDateTime.toDosDate(millis))
  }

  fun setLongName(newName: String) {
    // A long name equal to the short name is dropped, so writeTo emits no long-name entries for
    // it.
    longName = if (newName == shortName) null else newName
  }

  fun setShortName(name: String, extension: String) {
    val data = data

    // Set the short name
    Arrays.fill(data, 0, 11, 32.toByte())
    val cs = Charset.forName("ASCII")
    System.arraycopy(name.toByteArray(cs), 0, data, 0, min(name.length, 8))
    System.arraycopy(extension.toByteArray(cs), 0, data, 8, min(extension.length, 3))

    // If the first byte of a name is 0xE5, set it to 0x05.
    if (data[0x00] == 0xE5.toByte()) {
      data[0x00] = 5
    }
  }

  fun setFirstCluster(firstCluster: Int) {
    putShort(0x14, firstCluster shr 16 and 0xFFFF)
    putShort(0x1A, firstCluster and 0xFFFF)
  }

  // Derives a unique 8.3 short name from the long name and stores it in this header.
  fun assignShortName(lfnName: String, existingShortNames: Collection<String>) {
    // Leading dots are skipped below, so "..foo.txt" becomes "FOO.TXT".
    val longName = lfnName.toUpperCaseRoot().trim()
    var i = 0

    while (i < longName.length) {
      if (longName[i] != '.') {
        break
      }

      ++i
    }

    val dirtyName = longName.substring(i)
    var requiresDecoding = false
    // Only the first dot splits the name: "A.B.C" gives base "A" and extension "B.C", which
    // sanitizes to "B_C".
    val dotIndex = dirtyName.indexOf('.')
    var baseName: String
    var extension: String

    if (dotIndex == -1) {
      baseName = dirtyName
      extension = ""
      if (hasInvalidChars(baseName)) {
        baseName = sanitize(baseName)
        requiresDecoding = true
      }
    } else {
      baseName = dirtyName.substring(0, dotIndex)
      if (hasInvalidChars(baseName)) {
        baseName = sanitize(baseName)
        requiresDecoding = true
      }
      extension = dirtyName.substring(dotIndex + 1)
      // The extension is always sanitized but does not force a ~N tail.
      extension = sanitize(extension)
      if (extension.length > 3) {
        extension = extension.substring(0, 3)
      }
    }

    baseName = baseName.replace(" ", "")
    extension = extension.replace(" ", "")
    setShortName(baseName, extension)

    // shortName is read back from the bytes just written, so the comparison uses the padded and
    // truncated form.
    if (requiresDecoding || baseName.length > 8 || existingShortNames.contains(shortName)) {
      val maxSequenceNumber = 999999
      val prefixMaxLen = min(baseName.length, 8)

      for (seq in 1 until maxSequenceNumber) {
        val postfix = "~$seq"
        // The prefix shrinks as the tail grows: "LONGFILENAME" gives "LONGFI~1" and, at seq 10,
        // "LONGF~10". If every candidate is taken, the last one tried stays in place.
        val prefixLen = min(prefixMaxLen, 8 - postfix.length)
        val prefix = baseName.substring(0, prefixLen)
        setShortName(prefix + postfix, extension)
        if (!existingShortNames.contains(shortName)) {
          break
        }
      }
    }
  }

  override fun toString(): String {
    val longName = longName
    return longName?.let { "$it [$shortName]" } ?: shortName
  }

  // Directory bit (0x10) set and volume label bit (0x08) clear.
  val isDirectory: Boolean
    get() = attributes and 0x18 == 0x10

  companion object {
    private fun hasInvalidChars(input: String): Boolean {
      for (i in 0 until input.length) {
        if (!isValidChar(input[i])) {
          return true
        }
      }

      return false
    }

    private fun isValidChar(ch: Char): Boolean {
      // Lowercase letters fail this test, which is why assignShortName upper-cases the name first.
      return (ch in '0'..'9') ||
          (ch in 'A'..'Z') ||
          (ch == '!') ||
          (ch == '#') ||
          (ch == '$') ||
          (ch == '%') ||
          (ch == '&') ||
          (ch == '\'') ||
          (ch == '(') ||
          (ch == ')') ||
          (ch == '-') ||
          (ch == '@') ||
          (ch == '^') ||
          (ch == '_') ||
          (ch == '`') ||
          (ch == '{') ||
          (ch == '}') ||
          (ch == '~')
    }

    private fun sanitize(input: String): String {
      // Each invalid character becomes '_', so the length is kept.
      val sb = StringBuilder(input.length)
      for (i in 0 until input.length) {
        val ch = input[i]
        if (isValidChar(ch)) {
          sb.append(ch)
        } else {
          sb.append("_")
        }
      }

      return sb.toString()
    }

    fun buildHeader(e: DirEntry, lfnParts: List<DirEntry>): FileHeader {
      if (lfnParts.isNotEmpty()) {
        val sb = StringBuilder(lfnParts.size * 13)

        // Parts are appended from the last element to the first, in reverse of their list order.
        for (i in lfnParts.size - 1 downTo 0) {
          lfnParts[i].appendName(sb)
        }
        return FileHeader(e.data, sb.toString())
      } else {
        return FileHeader(e.data, null)
      }
    }
  }
}
