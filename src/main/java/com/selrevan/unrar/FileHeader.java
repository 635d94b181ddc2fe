/*
 * Holds the metadata of one archived file and parses it from raw header bytes in two layouts. The
 * shared HeaderParser reads fields in strict on-disk order from an ArchiveReader: RAR4 through
 * parseFileHeader and v5 through parseFileHeaderV5. Each parser builds the result through the
 * private constructor. Each parse attaches a Decryptor2 carrying the stored CRC32, or a
 * KeyedDecryptor from a v5 hash record, which callers later obtain through getDecryptor to wrap
 * the data stream. getDataOffset ties the header to its data by subtracting the packed size from
 * the block end.
 */
package com.selrevan.unrar;

import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * An {@link ArchiveBlock} describing a file stored in the archive
 */
public final class FileHeader extends ArchiveBlock {
	private final String name;
	private final boolean directory;
	private final long packedSize;
	private final long unpackedSize;
	private final boolean solid;
	private final int dictionarySize;
	private final Decryptor2 decryptor;
	private final int method;
	private final int hostOs;
	private final long modifiedTime;
	private final boolean encrypted;

	private byte[] initVector;
	private final byte[] salt;
	private final int kdfCount;
	private byte[] key;
	private final boolean hashed;

	public boolean isDirectory() {
		return directory;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public Decryptor2 getDecryptor() {
		return decryptor;
	}

	public String getName() {
		return name;
	}

	/**
	 *  The offset of file data in the original, packed archive
	 * 
	 * @return the origin data offset
	 */
	public long getDataOffset() {
		// With an end offset of 150 and a packed size of 50, the data starts at 100.
		return getEndOffset() - packedSize;
	}

	public byte[] getInitVector() {
		return initVector;
	}

	public int getKdfCount() {
		return kdfCount;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public long getPackedSize() {
		return packedSize;
	}

	public byte[] getSalt() {
		return salt;
	}

	public byte[] getKey() {
		return key;
	}

	public boolean isSolid() {
		return solid;
	}

	public int getHostOs() {
		return hostOs;
	}

	public long getUnpackedSize() {
		return unpackedSize;
	}

	public boolean isHashed() {
		return hashed;
	}

	public int getDictionarySize() {
		return dictionarySize;
	}

	public boolean isStored() {
		// RAR4 stores the method as an ASCII digit minus 0x30, so '0' gives 0 here.
		return method == 0;
	}

	private FileHeader(long endOffset, String fileName, boolean dir, long packedSize, long unpackedSize,
			long modifiedTime, boolean splitBefore, boolean splitAfter, boolean solid, int dictSize,
			Decryptor2 decryptor, int hostOs, int method, int attr, boolean encrypted, boolean unixLink, byte[] key,
			byte[] initVector, byte[] salt, int kdfCount, boolean hashed) {
		super(endOffset);
		this.directory = dir;
		this.packedSize = packedSize;
		this.unpackedSize = unpackedSize;
		this.modifiedTime = modifiedTime;
		this.solid = solid;
		this.dictionarySize = dictSize;
		this.decryptor = decryptor;
		this.hostOs = hostOs;
		this.method = method;
		this.encrypted = encrypted;
		this.key = key;
		this.initVector = initVector;
		this.salt = salt;
		this.kdfCount = kdfCount;
		this.hashed = hashed;

		// Backslash separators become slashes, so "a\b.txt" is stored as "a/b.txt".
		this.name = fileName.replace('\\', '/');
	}
	public static final HeaderParser parser = new HeaderParser();

	/**
	 * A helper class used to read {@link FileHeader} values from raw archive
	 * bytes
	 */
	public static final class HeaderParser {

		private HeaderParser() {
		}

		/**
		 * Decodes the Unicode file name stored after the plain one, starting at
		 * {@code offset}
		 */
		private String decodeName(byte[] buffer, int offset) {
			UnsignedByteReader chr = UnsignedByteReader.instance;

			// the plain name ends right before `offset`
			int asciiSize = offset - 1;
			int maxPos = buffer.length;
			StringBuilder sb = new StringBuilder(buffer.length);
			int chBits = 0;
			int hi;

			// The first encoded byte is the high byte shared by flag-1 characters, e.g. 0x04
			// becomes 0x0400.
			if (offset < maxPos)
				hi = (buffer[offset++] & 0xff) << 8;
			else
				hi = 0;

			int highByte = 0;
			int destPos = 0;
			while (offset < maxPos) {
				if (chBits == 0) {
					if (offset >= maxPos)
						break;
					// Each flag byte holds four 2-bit commands, taken from the top bits down as
					// the byte is shifted left by two after each one.
					highByte = buffer[offset++];
					chBits = 8;
				}

				int flags = (highByte >> 6) & 3;
				switch (flags) {
				// One byte used directly as the character.
				case 0:
					if (offset < maxPos) {
						sb.append(chr.byteAt(buffer, offset++));
						destPos++;
					}
					break;
				// Low byte plus the shared high byte: with hi 0x0400 and byte 0x10 the result is
				// U+0410.
				case 1:
					if (offset < maxPos) {
						sb.append((char) (chr.byteAt(buffer, offset++) + hi));
						destPos++;
					}
					break;
				// Two bytes, low then high, form the character.
				case 2:
					if (offset + 1 < maxPos) {
						sb.append((char) (chr.byteAt(buffer, offset) + (chr.byteAt(buffer, offset + 1) << 8)));
						destPos++;
						offset += 2;
					}
					break;
				// Run command: the low seven bits plus two give the count, so 0x01 copies three
				// characters of the plain name starting at destPos. With bit 0x80, a correction
				// byte is added to each copied byte, masked to 8 bits and combined with hi. The
				// run stops early once the plain name ends.
				default:
					if (offset < maxPos) {
						int length = chr.byteAt(buffer, offset++);
						if (BitFlags.hasFlag(length, 0x80)) {
							if (offset < maxPos) {
								byte correction = buffer[offset++];
								for (length = (length & 0x7f) + 2; length > 0 && destPos < asciiSize; length--, destPos++) {
									sb.append((char) (((buffer[destPos] + correction) & 0xff) + hi));
								}
							}
						} else {
							for (length += 2; length > 0 && destPos < asciiSize; length--, destPos++) {
								sb.append(chr.byteAt(buffer, destPos));
							}
						}
					}
					break;
				}

				highByte <<= 2;
				chBits -= 2;
			}

			return sb.toString();
		}

		/**
		 * Converts a DOS date-time to milliseconds since the epoch
		 */
		private long dosTimeToMillis(int raw) {
			// Uses the default time zone; milliseconds are cleared first because the six-field set
			// leaves those of the current time.
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.MILLISECOND, 0);
			// Fields are packed from the high bits: 7-bit year from 1980, 4-bit month (Calendar
			// counts months from 0), 5-bit day, 5-bit hour, 6-bit minute and 5-bit halved seconds;
			// e.g. raw 0x00210000 is midnight on 1 January 1980.
			cal.set((raw >>> 25 & 0x7f) + 1980, // year
					(raw >>> 21 & 0x0f) - 1, // month
					raw >>> 16 & 0x1f, // day
					raw >>> 11 & 0x1f, // hour
					raw >> 5 & 0x3f, // minute
					(raw & 0x1f) * 2); // second

			Date date = cal.getTime();
			return date.getTime();
		}

		/**
		 * Parses the <u>remaining</u> {@link FileHeader} of a RAR4 file block.
		 *
		 * @throws EOFException if the header block is corrupt
		 */
		public final FileHeader parseFileHeader(long endOffset, int flags, ArchiveReader rf, boolean prevSolidFlag)
				throws EOFException {
			// Bits 0x01 and 0x02 mark data continued from or into another volume; 0xE0 holds the
			// dictionary code, and all three bits set mean a directory.
			boolean splitBefore = BitFlags.hasFlag(flags, 0x01), splitAfter = BitFlags.hasFlag(flags, 0x02);
			int type = flags & 0xE0;
			boolean dir = type == 0xE0;

			// The reads must follow the on-disk order, since each call advances rf.
			long pckSize = rf.readUnsignedInt();
			long unpSize = rf.readUnsignedInt();
			int hostOS = rf.readByte();

			// CRC32 and date/time
			Decryptor2 decryptor = new HashedDecryptor(rf.readInt());
			long modificationTime = dosTimeToMillis(rf.readInt());
			// The method byte is an ASCII digit, so subtracting 0x30 maps '0' to 0 (stored).
			int release = rf.readByte(), method = rf.readByte() - 0x30;
			int nameSize = rf.readShort();
			int attr = rf.readInt();

			// Releases below 20 mark directories only through the 0x10 attribute bit.
			if (release < 20 && BitFlags.hasFlag(attr, 0x10))
				dir = true;

			// checking if file is UNIX symlink
			boolean unixLink = hostOS == 3 && (attr & 0xF000) == 0xA000;

			// conditional values
			if (BitFlags.hasFlag(flags, 0x100)) {
				// Flag 0x100 adds high 32-bit halves for both sizes; without it, an all-ones
				// unpacked size means unknown and is widened to all 64 bits.
				pckSize |= rf.readUnsignedInt() << 32;
				unpSize |= rf.readUnsignedInt() << 32;
			} else if (unpSize == 0xFFFFFFFFL) {
				// RAR4 unknown unpacked size
				unpSize = 0xFFFFFFFFFFFFFFFFL;
			}

			// extra parts
			byte[] buffer = rf.readBytes(nameSize);
			String fileName;
			// With flag 0x200 the buffer holds the plain name, a zero byte, then the encoded
			// Unicode form.
			if (BitFlags.hasFlag(flags, 0x200)) {
				// a zero byte separates the plain name from the encoded one
				int index;
				for (index = 0; index < buffer.length; index++)
					if (buffer[index] == 0)
						break;
				// With no zero byte, filePos becomes 0; when nothing follows the separator, the
				// bytes are read as UTF-8 instead.
				if (index == buffer.length)
					index = -1;

				int filePos = index + 1;
				fileName = nameSize > filePos ? decodeName(buffer, filePos) : new String(buffer, kotlin.text.Charsets.UTF_8);
			} else
				fileName = new String(buffer, kotlin.text.Charsets.UTF_8);

			// Flag 0x400 appends an 8-byte value after the name.
			byte[] key = BitFlags.hasFlag(flags, 0x400) ? rf.readBytes(8) : null;

			// creating result
			boolean useSolidFlag = BitFlags.hasFlag(flags, 0x10) || release <= 15 && prevSolidFlag;
			// Passing endOffset plus the packed size puts the block end after its data, which
			// getDataOffset undoes. The dictionary size is 65536 << (type >>> 5), e.g. type 0x40
			// gives 262144. Flag 4 sets encrypted.
			FileHeader result = new FileHeader(endOffset + pckSize, fileName, dir, pckSize, unpSize, modificationTime,
					splitBefore, splitAfter, useSolidFlag, dir ? 0 : (65536 << (type >>> 5)), decryptor, release,
					method, attr, BitFlags.hasFlag(flags, 4), unixLink, key, null, null, 0, false);
			return result;
		}

		/** Parses the <u>remaining</u> {@link FileHeader} of a v5+ block. */
		public final FileHeader parseFileHeaderV5(long endOffset, boolean encrypted, long packedSize, int extraSize,
				int flags, ArchiveReader rf) throws IOException, NoSuchAlgorithmException {
			// v5 file flags: 0x01 directory, 0x02 Unix time present, 0x04 CRC32 present, 0x08 size
			// unknown, which turns the unpacked size into all ones.
			int fileFlags = rf.readVarintInt();
			long unpSize = rf.readVarint();
			long _unpkSize = BitFlags.hasFlag(fileFlags, 0x08) ? 0xFFFFFFFFFFFFFFFFL : unpSize;
			// file attributes are not kept
			rf.readVarintInt();
			long modificationTime = 0;

			if (BitFlags.hasFlag(fileFlags, 0x02)) {
				// Stored seconds are scaled to milliseconds.
				modificationTime = (long) rf.readInt() * 1000;
			}

			// Without flag 0x04 there is no CRC, and the decryptor stays null unless a hash record
			// sets one.
			Decryptor2 decryptor = !BitFlags.hasFlag(fileFlags, 0x04) ? null : new HashedDecryptor(rf.readInt());

			int compInfo = rf.readVarintInt();
			// compInfo bits: 0-5 version (0 means 50, other values give -1), 6 solid, 7-9 method,
			// 10-13 dictionary exponent.
			int method = (compInfo >>> 7) & 0x7;

			int version = (compInfo & 0x003f) == 0 ? 50 : -1;

			// host OS is not kept
			rf.readVarintInt();
			int nameSize = rf.readVarintInt();

			boolean dir = BitFlags.hasFlag(fileFlags, 0x01);
			byte[] buffer = rf.readBytes(nameSize);
			String fileName = new String(buffer, kotlin.text.Charsets.US_ASCII);

			FileHeader block;
			boolean unixLink = false;
			byte[] salt = null;
			byte[] initV = null;
			byte[] key = null;
			int kdfCount = 0;
			boolean hashed = false;
			if (extraSize != 0) {
				// Extra records sit at the end of the block, so their start is found from
				// rf.getEnd(); parsing is skipped if that start lies before the current position.
				int extraStart = rf.getEnd() - extraSize;
				if (extraStart >= rf.getPos()) {
					rf.setPos(extraStart);

					while (rf.remaining() >= 2) {
						// Each record is a size varint counting from after itself, then a type
						// varint and data; a record claiming more than remains ends the loop.
						int recSize = rf.readVarintInt();
						if (recSize <= 0 || rf.remaining() == 0 || recSize > rf.remaining())
							break;

						// nextPos is fixed before the type is read, so the setPos at the end of
						// the loop skips any fields left unread.
						int nextPos = rf.getPos() + recSize;
						int type = rf.readVarintInt();
						int remaining = nextPos - rf.getPos();
						if (remaining < 0) {
							break;
						}

						switch (type) {
						case 1:
							// encryption record, version 0 only
							if (rf.readVarintInt() == 0) {
								int encFlags = rf.readVarintInt();
								boolean hasPswCheck = BitFlags.hasFlag(encFlags, 0x01);
								hashed = BitFlags.hasFlag(encFlags, 0x02);
								kdfCount = rf.readByte();
								key = rf.readBytes(0x10);
								initV = rf.readBytes(0x10);
								encrypted = true;
								if (hasPswCheck) {
									salt = rf.readBytes(0x08);
									byte[] p = rf.readBytes(0x04);
									// The 8 bytes kept in salt are hashed with SHA-256, and the
									// first 4 digest bytes must equal the next 4 bytes read;
									// otherwise salt is reset to null.
									MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

									sha256.update(salt, 0x00, 0x08);
									byte[] pswCheckAux = sha256.digest();

									if (!Arrays.equals(p, Arrays.copyOfRange(pswCheckAux, 0x00, 0x04))) {
										// the check value does not match its checksum
										salt = null;
									}
								}
							}
							break;

						case 2:
							// A version 0 hash record carries a 32-byte value that replaces the
							// CRC decryptor with a KeyedDecryptor.
							if (rf.readVarintInt() == 0) {
								decryptor = new KeyedDecryptor(rf.readBytes(0x20));
							}
							break;

						case 3:
							// Needs at least five bytes: a flags varint plus a time. Flag 0x02
							// says a modification time is present; 0x01 picks 32-bit Unix seconds,
							// otherwise a 64-bit Windows time is read as low then high unsigned
							// halves.
							if (remaining >= 5) {
								int timeFlags = rf.readVarintInt();
								boolean unixTime = BitFlags.hasFlag(timeFlags, 0x01);

								if (BitFlags.hasFlag(timeFlags, 0x02)) {
									if (unixTime)
										modificationTime = (long) rf.readInt() * 1000;
									else
										modificationTime = FileTimeConverter.instance
												.windowsToUnixMillis(rf.readUnsignedInt() + (rf.readUnsignedInt() << 32));
								}
							}

							break;

						case 5:
							// A nonzero redirection type marks the entry as a link.
							unixLink = rf.readVarintInt() != 0;
							break;
						}

						rf.setPos(nextPos);
					}
				}
			}

			int dict;
			if (dir) {
				dict = 0;
			} else {
				// The exponent shifts 128 KiB, e.g. 0 gives 131072 and 3 gives 1048576.
				dict = 0x00020000 << (compInfo >>> 10 & 0xf);
			}

			// Block flags 0x08 and 0x10 give split before and split after.
			block = new FileHeader(endOffset, fileName, dir, packedSize, _unpkSize, modificationTime,
					BitFlags.hasFlag(flags, 0x08), BitFlags.hasFlag(flags, 0x10), BitFlags.hasFlag(compInfo, 0x40),
					dict, decryptor, version, method, 0, encrypted, unixLink, key, initV, salt, kdfCount, hashed);

			return block;
		}
	}

	@Override
	public String toString() {
		return this.name + " (" + this.unpackedSize + ")";
	}
}
