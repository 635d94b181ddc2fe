/*
 * Wraps one raw directory record kept in a byte array and reads its fields straight from that
 * array: the 8+3 short name, the attribute byte at offset 11, and the UTF-16 name characters of a
 * long-name record. The Companion either reads a 32-byte record from a ByteBuffer or builds a
 * volume label record, and writeTo puts the bytes back. The constructor keeps the array it is
 * given, so addAttributes changes the caller's bytes.
 */
package com.selrevan.fat;

import kotlin.text.StringsKt;

import com.selrevan.util.CommonUtilsKt;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class DirEntry {

	public static final Companion Companion = new Companion();

	// byte offsets of the UTF-16 characters in a long name entry
	protected static final byte[] NAME_CHAR_OFFSETS = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};

	/**
	 * Record bytes as given to the constructor; read and createVolumeLabel always pass 32 bytes,
	 * and every getter reads from this same array.
	 */
	private final byte[] data;

	protected final int getAttributes() {
		return data[11];
	}

	public final byte[] getData() {
		return this.data;
	}

	/**
	 * Bytes 0–7 form the name and bytes 8–10 the extension, each byte mapped to a char 0–255, and
	 * both are trimmed; the dot is added only for a non-empty extension, so "README  TXT" gives
	 * "README.TXT" and "FOO     " with three blanks gives "FOO".
	 */
	public final String getShortName() {
		char[] name = new char[8];
		char[] ext = new char[3];

		for (int i = 0; i <= 7; i++) {
			// Masking keeps a high byte such as -27 as char 229 instead of a negative value
			// widened to 0xFFE5.
			name[i] = (char) (data[i] & 0xFF);
		}
		// 0x05 stands for a leading 0xE5 character
		if (data[0] == 5) name[0] = 229;

		for (int i = 0; i <= 2; i++) {
			ext[i] = (char) (data[i + 8] & 0xFF);
		}
		StringBuilder sb = new StringBuilder();
		String e = StringsKt.trim(new String(name)).toString();
		String x = StringsKt.trim(new String(ext)).toString();
		boolean xz = x.length() == 0;
		sb.append(e);
		if (!xz) sb.append(".").append(x);
		return sb.toString();
	}

	private final boolean hasAttribute(int flag) {
		return CommonUtilsKt.hasFlag(getAttributes(), flag);
	}

	public final boolean isDeleted() {
		// Compared unsigned, because the signed byte for 0xE5 is -27 and would never equal 229.
		return (data[0] & 255) == 229;
	}

	// read-only, volume label, system and hidden all set
	public final boolean isLongNameEntry() {
		return
			hasAttribute(1) && hasAttribute(8) &&
			hasAttribute(4) && hasAttribute(2);
	}

	// volume label set, directory not set
	public final boolean isVolumeLabel() {
		return !isLongNameEntry() && (getAttributes() & 0x18) == 8;
	}

	public final void addAttributes(int attr) {
		// ORs into the existing byte, so bits already set stay set and none are cleared here.
		data[11] = (byte) (attr | getAttributes());
	}

	/**
	 * Each offset holds the low byte and the next index the high byte, so bytes 0x41, 0x00 give
	 * 'A'; this yields up to 13 characters per record and stops at the first NUL so padding is not
	 * appended.
	 */
	public final void appendName(StringBuilder sb) {
		for (byte i : NAME_CHAR_OFFSETS) {
			char c = (char) (((data[i + 1] & 0xFF) << 8) | (data[i] & 0xFF));
			if (c == 0) break;
			sb.append(c);
		}
	}

	public void writeTo(ByteBuffer bb) {
		bb.put(data);
	}

	public DirEntry(byte[] data) {
		this.data = data;
	}

	public String toString() {
		return getShortName();
	}

	public static final class Companion {
		private Companion() {}

		/**
		 * Copies up to 11 name bytes to the start of a zeroed 32-byte record and leaves all other
		 * bytes zero; "DATA" fills bytes 0–3 only.
		 */
		public final DirEntry createVolumeLabel(String s) {
			byte[] arr = new byte[32];
			Charset ascii = Charset.forName("ASCII");
			byte[] b = s.getBytes(ascii);
			final int max_len = 11;
			System.arraycopy(b, 0, arr, 0, Math.min(max_len, s.length()));
			DirEntry e = new DirEntry(arr);
			e.addAttributes(8);	// volume label
			return e;
		}

		/**
		 * Consumes exactly 32 bytes from the buffer's position, and ByteBuffer.get throws
		 * BufferUnderflowException if fewer remain.
		 */
		public final DirEntry read(ByteBuffer buf) {
			byte[] data = new byte[32];
			buf.get(data);
			return new DirEntry(data);
		}

		public final byte[] getNameCharOffsets() {
			return NAME_CHAR_OFFSETS;
		}
	}
}
