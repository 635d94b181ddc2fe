/*
 * Reads an MPEG audio source to find its tag, the bit rate of its first frame header, and a
 * duration estimated from the file length, and can copy the audio back out with a new tag in
 * front. The constructor opens the source at offset 0 and tries an ID3v2 tag on a markable stream.
 * It rewinds if that attempt fails with a frame sync error, then scans the same stream with
 * findFrame and parseHeader, which set bitRate. If no ID3v2 tag was read, an ID3v1 tag is tried on
 * the whole source. writeWithTag later uses the tag found here to decide how many leading and
 * trailing bytes to drop.
 */
package com.selrevan.id3v2;

import com.ralrevel.CountingStream;
import com.selrevan.util.CommonUtilsKt;
import com.ralrevel.LimitedInputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MpegFrameReader {
	/**
	 * Shared byte helpers; readByte turns end of stream into EOFException, which is how findFrame
	 * knows to stop scanning.
	 */
	public static final ByteReader Companion = new ByteReader(null);

	// Each entry holds in its upper 16 bits the header pattern (bit rate index,
	// MPEG-1 bit and layer bits) and in its lower 16 bits the bit rate in kbit/s.
	private static final int[] BIT_RATE_TABLE = {
		// Version 1,  Layer I.
		1966112, 3014720, 4063328, 5111936, 6160544, 7209152, 8257760,
		9306368, 10354976, 11403584, 12452192, 13500800, 14549408, 15598016,

		// Version 1,  Layer II.
		1835040, 2883632, 3932216, 4980800, 6029392, 7077984, 8126576,
		9175168, 10223776, 11272384, 12320992, 13369600, 14418240, 15466880,

		// Version 1,  Layer III.
		1703968, 2752552, 3801136, 4849720, 5898304, 6946896, 7995488,
		9044080, 10092672, 11141280, 12189888, 13238496, 14287104, 15335744,

		// Version 2,  Layer I.
		1441824, 2490416, 3539000, 4587584, 5636176, 6684768, 7733360,
		8781952, 9830544, 10879136, 11927728, 12976320, 14024928, 15073536,

		// Version 2,  Layer II.
		1310728, 2359312, 3407896, 4456480, 5505064, 6553648, 7602232,
		8650816, 9699408, 10748000, 11796592, 12845184, 13893776, 14942368,

		// Version 2,  Layer III.
		1179656, 2228240, 3276824, 4325408, 5373992, 6422576, 7471160,
		8519744, 9568336, 10616928, 11665520, 12714112, 13762704, 14811296,
	};

	/**
	 * Caught around both tag constructors and treated as "no tag here": the stream is rewound, or
	 * tag is left null.
	 */
	public static final class FrameSyncException extends IOException {}

	private TagInfo tag;
	/**
	 * Stays 0 until a header matches a table entry, then holds that entry's low 16 bits.
	 */
	private int bitRate;
	/**
	 * Stays -1 unless a frame was found, its bit rate is nonzero and the source length is known.
	 */
	private int durationSeconds;
	private final StreamSource source;

	public MpegFrameReader(StreamSource file, boolean fullInit) throws IOException {
		super();
		Intrinsics.checkNotNullParameter(file, "file");
		this.source = file;
		this.durationSeconds = -1;

		InputStream s = file.openStream(0L);
		// mark and reset are needed to rewind after a failed ID3v2 attempt, so streams without
		// them get a 32 KB buffer.
		if (!s.markSupported()) s = new BufferedInputStream(s, 32 * 1024);

		CountingStream n_s = new CountingStream(s);
		try {
			try {
				try {
					// reset only works if the tag parser read no more than 32 bytes before
					// failing; otherwise reset may throw and the source is reopened at offset 0
					// instead.
					n_s.mark(32);
					tag = new ID3v2Tag(n_s, fullInit);
				} catch (FrameSyncException e) {
					try {
						n_s.reset();
					} catch (IOException e2) {
						n_s.close();
						n_s = new CountingStream(source.openStream(0L));
					}
				}
			} finally {
				// This runs in finally, so the frame scan happens even if tag parsing threw some
				// other exception. It starts wherever the stream now is: after the tag, or back at
				// the start after a rewind.
				long s_pos = findFrame(n_s);
				long totalLength = file.length();
				if ((s_pos != -1) && (bitRate != 0) && (totalLength != -1)) {
					// Example: length 1,000,000, frame at 10,000 and bitRate 128 give 990,000 * 8
					// / 128 = 61875.
					int dur = (int) ((totalLength - s_pos) * 8 / bitRate);
					durationSeconds = dur;
				}
			}
		} finally {
			CommonUtilsKt.closeSliently(n_s);
		}

		// A FrameSyncException from the ID3v1 probe leaves tag null, so getTag can return null.
		if (this.tag == null) {
			try {
				TagInfo tInfo = new ID3v1Tag(file);
				this.tag = tInfo;
			} catch (FrameSyncException e3) {
			}
		}
	}

	/**
	 * Scans byte by byte for 0xff followed by a byte with its top three bits set, then lets
	 * parseHeader check the rest. A rejected candidate does not rewind, so scanning resumes after
	 * the bytes already read. Returns the stream offset of the 0xff byte, or -1 at end of stream.
	 */
	private final long findFrame(CountingStream s) throws IOException {
		while (true) {
			int b;
			try {
				while (true) {
					if (Companion.readByte(s) == 0xff) {
						b = Companion.readByte(s);
						if ((b & 0xe0) == 0xe0) {
							break;
						}
					}
				}
			} catch (EOFException e) {
				return -1;
			}
			try {
				parseHeader(s, b);
				// Three header bytes have been read since the 0xff (the 0xff itself, b, and the
				// byte read in parseHeader), so subtracting 3 gives the 0xff's offset.
				return s.getPosition() - 3;
			} catch (IOException e) {
				// not a valid frame header, keep searching
				continue;
			}
		}
	}

	/**
	 * b2 is the second header byte; this reads the third. Any IOException, including EOF, rejects
	 * the candidate.
	 */
	private final void parseHeader(InputStream s, int b2) throws IOException {
		int b = Companion.readByte(s);
		int version = (b2 & 0x18) >> 3;


		// Joins the upper four bits of the third byte with bits 1 to 3 of the second byte. The
		// result is compared with the upper 16 bits of each table entry, and the first match wins.
		int hPat = (b & 0xf0) | ((b2 & 0x08) | (b2 & 0x06));
		Integer ea = null;
		for (int e: BIT_RATE_TABLE) {
			if ((e >> 16) == hPat) {
				ea = e;
				break;
			}
		}
		if (ea == null) throw new IOException("Invalid bit rate");
		this.bitRate = ea.intValue() & 0xffff;

		// Rejects version field value 1. This is checked after bitRate has already been assigned
		// from the table.
		if (version != 0 && version != 2 && version != 3) throw new IOException("Invalid MPEG version");
		int protectionBit = (b & 0x02);
	}

	public final StreamSource getSource() {
		return this.source;
	}

	public final TagInfo getTag() {
		return this.tag;
	}

	public final int getDuration() {
		return this.durationSeconds;
	}

	public final int getBitRate() {
		return this.bitRate;
	}

	/**
	 * Writes tagToWrite as an ID3v2 tag, if given, then copies the audio that follows the current
	 * ID3v2 tag, leaving out a trailing ID3v1 tag when one is found. buf is used only for its
	 * length, as the copy buffer size.
	 */
	public final void writeWithTag(OutputStream os, TagInfo tagToWrite, byte[] buf) throws IOException {
		Intrinsics.checkNotNullParameter(os, "os");
		int skipSize = 0;
		TagInfo tg = this.tag;
		if (tg instanceof ID3v2Tag) {
			// Only an ID3v2 tag sits at the start, so only its size is skipped; a negative size
			// counts as 0.
			skipSize = RangesKt.coerceAtLeast(((ID3v2Tag) tg).getTagSize(), 0);
		}
		InputStream s = this.source.openStream(skipSize);
		Throwable error = null;
		try {
			if (tagToWrite != null) {
				TagInfo ti = null;
				if (tagToWrite instanceof ID3v2Tag) {
					ti = tagToWrite;
				}

				ID3v2Tag dstTag = (ID3v2Tag) ti;
				// Any other TagInfo is converted through the ID3v2Tag copy constructor before
				// writing.
				if (dstTag == null) dstTag = new ID3v2Tag(tagToWrite);
				((ID3v2Tag) dstTag).write(os);
			}

			long required = -1;
			try {
				TagInfo tag1 = this.tag;
				// probe for an ID3v1 tag at the end, throws if there is none
				if (!(tag1 instanceof ID3v1Tag)) {
					new ID3v1Tag(this.source);
				}
				// Example: length 5000 and skipSize 1000 copy 3872 bytes, dropping the last 128.
				// If the probe throws, required stays -1 and everything up to the end is copied.
				required = this.source.length() - skipSize - 128;
			} catch (IOException e) {
			}
			ByteStreamsKt.copyTo(required < 0 ? s : new LimitedInputStream(s, required), os, buf.length);
		} catch (Throwable t) {
			error = t;
			throw t;
		} finally {
			// Closes s either way; when the body failed, a close failure is added to that error as
			// suppressed rather than replacing it.
			CloseableKt.closeFinally(s, error);
		}
	}

	public static final class ByteReader {
		private ByteReader() {
		}

		/**
		 * Returns 0..255, never -1.
		 */
		public final int readByte(InputStream s) throws IOException {
			Intrinsics.checkNotNullParameter(s, "$this$readByte");
			int b = s.read();
			if (b != -1) return b;
			throw new EOFException();
		}

		public final void readFully(InputStream s, byte[] buf, int pos, int len) throws IOException {
			Intrinsics.checkNotNullParameter(s, "s");
			Intrinsics.checkNotNullParameter(buf, "buf");
			CommonUtilsKt.readFully(s, buf, pos, len);
		}


		public /* synthetic */ ByteReader(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}
}
