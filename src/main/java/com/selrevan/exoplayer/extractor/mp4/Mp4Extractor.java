/*
 * Demuxes a non-fragmented MP4 or QuickTime stream in two phases driven by read(). First it walks
 * box headers, keeping a stack of open containers and buffering the payloads of selected leaf
 * boxes. When moov closes, it builds one TrackBundle per usable track from the parsed sample
 * tables. It then emits samples in file-offset order across tracks, rewriting length-prefixed NAL
 * units into start-code form, and hands skips that are backward or too far back to the caller
 * through PositionHolder. The class is also its own SeekMap: getPosition sets each track's sample
 * index and seek() resets the parser state, so together they reposition reading.
 */
package com.selrevan.exoplayer.extractor.mp4;

import com.selrevan.exoplayer.MediaFormat;
import com.selrevan.exoplayer.extractor.Extractor;
import com.selrevan.exoplayer.extractor.ExtractorInput;
import com.selrevan.exoplayer.extractor.ExtractorOutput;
import com.selrevan.exoplayer.extractor.PositionHolder;
import com.selrevan.exoplayer.extractor.SeekMap;
import com.selrevan.exoplayer.extractor.TrackOutput;
import com.selrevan.exoplayer.extractor.mp4.Atom.ContainerAtom;
import com.selrevan.exoplayer.extractor.mp4.Atom.LeafAtom;
import com.selrevan.exoplayer.Assertions;
import com.selrevan.exoplayer.util.NalUnitUtil;
import com.selrevan.exoplayer.util.ParsableByteArray;
import com.selrevan.exoplayer.Util;

import kotlin.text.Charsets;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class Mp4Extractor extends Extractor implements SeekMap {
	/**
	 * Holds the brand list that sniff() checks ftyp entries against.
	 */
	public static final BrandChecker Companion = new BrandChecker();
	/**
	 * Sized for the widest field read through it, the 64-bit atom size.
	 */
	private final byte[] scratch = new byte[8];
	/**
	 * Containers still open during header walking, innermost on top; each one's size is its
	 * absolute end position.
	 */
	private final Stack<ContainerAtom> containerAtoms = new Stack<>();
	private final boolean seekable = true;

	private final ParsableByteArray nalStartCode = new ParsableByteArray(NalUnitUtil.NAL_START_CODE);
	private final ParsableByteArray nalLengthBuffer = new ParsableByteArray(4);
	/**
	 * 0 means freshly started or sought, 1 reading an atom header, 2 reading an atom payload, and
	 * any other value reading samples (3 once moov is processed).
	 */
	private int parserState;
	private String atomType;
	/**
	 * Payload length of the current atom, excluding its 8- or 16-byte header.
	 */
	private long atomSize;

	/**
	 * Buffer for the current atom's payload, or null when that payload is to be skipped.
	 */
	private ParsableByteArray atomData;

	/**
	 * Output bytes of the current sample written so far; kept across calls so a read interrupted
	 * mid-sample continues where it stopped.
	 */
	private int sampleBytesWritten;
	/**
	 * Bytes left in the current NAL unit; zero means the next input bytes are a length field.
	 */
	private int nalUnitBytesRemaining;
	private boolean isQuickTime;

	/**
	 * Assigned when moov is processed, null before that, and holds only tracks with a non-empty
	 * sample table.
	 */
	public List<TrackBundle> tracks;

	public Mp4Extractor(ExtractorOutput out) {
		super(out);
	}

	public static final class BrandChecker {
		private BrandChecker() {
		}

		/**
		 * Accepts any brand starting with 3gp plus the listed exact codes; matching is
		 * case-sensitive and includes trailing spaces, so "M4A" without its space is rejected.
		 */
		private final boolean isSupportedBrand(String str) {
			if (str.startsWith("3gp")) {
				return true;
			}
			switch (str) {
				case "3g2a":
				case "3g2b":
				case "3ge6":
				case "3gg6":
				case "3gr6":
				case "3gs6":
				case "M4A ":
				case "M4V ":
				case "M4VP":
				case "MSNV":
				case "av01":
				case "avc1":
				case "dby1":
				case "f4v ":
				case "hev1":
				case "hvc1":
				case "iso2":
				case "iso3":
				case "iso4":
				case "iso5":
				case "iso6":
				case "isom":
				case "kddi":
				case "mp41":
				case "mp42":
				case "qt  ":
					return true;
				default:
					return false;
			}
		}
	}

	public static final class SampleTable {
		private final int[] flags;
		private final long[] offsets;
		private final int[] sizes;
		private final long[] timestampsUs;
		private final int maximumSize;

		public final long[] getOffsets() {
			return this.offsets;
		}

		public final int[] getSizes() {
			return this.sizes;
		}

		public final int getMaximumSize() {
			return this.maximumSize;
		}

		public final long[] getTimestampsUs() {
			return this.timestampsUs;
		}

		public final int[] getFlags() {
			return this.flags;
		}

		public final int getSampleCount() {
			return this.offsets.length;
		}

		/**
		 * Floors timeUs in the timestamp array, then walks backward to the first sample whose
		 * lowest flag bit is set. Returns -1 when timeUs precedes all samples or no flagged sample
		 * lies at or before it. E.g. with flagged samples at 0 and 2,000,000, a timeUs of
		 * 1,500,000 returns the index of the sample at 0.
		 */
		public final int getPrecedingSyncSampleIndex(long timeUs) {
			for (int index = Util.binarySearchFloor(this.timestampsUs, timeUs, true, false); index >= 0; index--) {
				if ((this.flags[index] & 1) != 0) {
					return index;
				}
			}
			return -1;
		}

		/**
		 * Mirror of the preceding search: ceils timeUs and walks forward, returning -1 when no
		 * flagged sample lies at or after it.
		 */
		public final int getFollowingSyncSampleIndex(long timeUs) {
			int length = this.timestampsUs.length;
			for (int index = Util.binarySearchCeil(this.timestampsUs, timeUs, true, false); index < length; index++) {
				if ((this.flags[index] & 1) != 0) {
					return index;
				}
			}
			return -1;
		}

		/**
		 * All four per-sample arrays must have the same length, otherwise IllegalStateException is
		 * thrown; getSampleCount relies on offsets standing for all of them.
		 */
		public SampleTable(long[] offsets, int[] sizes, int maximumSize, long[] timestampsUs, int[] flags) {
			this.offsets = offsets;
			this.sizes = sizes;
			this.maximumSize = maximumSize;
			this.timestampsUs = timestampsUs;
			this.flags = flags;
			if (!(sizes.length == timestampsUs.length)) {
				throw new IllegalStateException("Check failed.".toString());
			} else if (!(offsets.length == timestampsUs.length)) {
				throw new IllegalStateException("Check failed.".toString());
			} else if (flags.length == timestampsUs.length) {
			} else {
				throw new IllegalStateException("Check failed.".toString());
			}
		}
	}

	public static final class TrackBundle {
		/**
		 * Index of the next sample to emit; it equals the sample count once the track is
		 * exhausted, and getPosition resets it on seek.
		 */
		private int currentSampleIndex;
		private final Track track;
		private final SampleTable sampleTable;
		private final TrackOutput trackOutput;

		public TrackBundle(Track track, SampleTable sampleTable, TrackOutput trackOutput) {
			this.track = track;
			this.sampleTable = sampleTable;
			this.trackOutput = trackOutput;
		}

		public final int getCurrentSampleIndex() {
			return this.currentSampleIndex;
		}

		public final SampleTable getSampleTable() {
			return this.sampleTable;
		}

		public final Track getTrack() {
			return this.track;
		}

		public final TrackOutput getTrackOutput() {
			return this.trackOutput;
		}

		public final void setCurrentSampleIndex(int currentSampleIndex) {
			this.currentSampleIndex = currentSampleIndex;
		}
	}

	private final void enterAtomHeaderState() {
		this.parserState = 1;
	}

	/**
	 * Picks the track whose next sample sits earliest in the file, so samples come out in file
	 * order and the input mostly moves forward. Exhausted tracks are ignored, null is returned
	 * when all are done, and ties keep the first track in list order.
	 */
	private final TrackBundle getEarliestTrack() {
		long earliestOffset = Long.MAX_VALUE;
		TrackBundle earliestTrack = null;
		for (TrackBundle trackBundle : this.tracks) {
			int currentSampleIndex = trackBundle.getCurrentSampleIndex();
			if (currentSampleIndex != trackBundle.getSampleTable().getSampleCount()) {
				long offset = trackBundle.getSampleTable().getOffsets()[currentSampleIndex];
				if (offset < earliestOffset) {
					earliestTrack = trackBundle;
					earliestOffset = offset;
				}
			}
		}
		return earliestTrack;
	}

	/**
	 * Closes the innermost container. A closing moov builds the tracks, drops any containers still
	 * open and switches to sample reading, which it signals by returning true. Any other container
	 * is attached to its parent, or discarded when it was top-level.
	 */
	private final boolean popAtom() {
		ContainerAtom containerAtom = this.containerAtoms.pop();
		if (containerAtom.getType().equals("moov")) {
			processMoov(containerAtom);
			this.containerAtoms.clear();
			this.parserState = 3;
			return true;
		}
		if (!this.containerAtoms.isEmpty()) {
			ContainerAtom parent = this.containerAtoms.peek();
			parent.addContainerChild(containerAtom);
		}
		return false;
	}

	/**
	 * Reads the ftyp payload in order: the major brand, a minor version that is skipped, then
	 * compatible brands four bytes at a time. A qt brand in any of these places marks the file as
	 * QuickTime, which parseTrak then receives.
	 */
	private final boolean isQuickTimeBrand(ParsableByteArray ba) {
		ba.setPosition(0);
		String majorBrand = ba.readFourCc();
		if (majorBrand.equals("qt  ")) {
			return true;
		}
		ba.skipBytes(4);
		while (ba.bytesLeft() > 0) {
			if ("qt  ".equals(ba.readFourCc())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at trak children and needs an mvhd leaf directly under moov. A track is kept only
	 * if parseTrak succeeds, the mdia/minf/stbl chain exists and the sample table has samples. The
	 * output track id is the index among all of moov's container children, so ids can skip
	 * numbers: a udta box at index 0 makes the first trak id 1.
	 */
	private final void processMoov(ContainerAtom moov) {
		ArrayList<TrackBundle> list = new ArrayList<>(4);
		int size = moov.getContainerChildren().size();
		long earliestOffset = Long.MAX_VALUE;
		for (int i = 0; i < size; i++) {
			ContainerAtom child = moov.getContainerChildren().get(i);
			if (child.getType().equals("trak")) {
				LeafAtom mvhd = moov.getLeafChild("mvhd");
				if (mvhd != null) {
					Track track = AtomParsers.INSTANCE.parseTrak(child, mvhd, this.isQuickTime);
					if (track != null) {
						ContainerAtom mdia = child.getContainerChild("mdia");
						if (mdia != null) {
							ContainerAtom minf = mdia.getContainerChild("minf");
							if (minf != null) {
								ContainerAtom stbl = minf.getContainerChild("stbl");
								if (stbl != null) {
									SampleTable sampleTable = AtomParsers.INSTANCE.parseStbl(track, stbl);
									if (!(sampleTable == null || sampleTable.getSampleCount() == 0)) {
										TrackOutput trackOutput = getExtractorOutput().track(i);
										TrackBundle trackBundle = new TrackBundle(track, sampleTable, trackOutput);
										// Max input size is the largest sample size plus 30, e.g.
										// 4000 becomes 4030.
										MediaFormat format = track.getMediaFormat().copyWithMaxInputSize(sampleTable.getMaximumSize() + 30);
										trackBundle.getTrackOutput().setFormat(format);
										list.add(trackBundle);
										long offset = sampleTable.getOffsets()[0];
										if (offset < earliestOffset) {
											earliestOffset = offset;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Assigned before setSeekMap because the seek map methods iterate tracks.
		this.tracks = list;
		getExtractorOutput().endTracks();
		getExtractorOutput().setSeekMap(this);
	}

	/**
	 * Returns false only when a zero size or end of input is met with no container open, or when
	 * that case closes moov; read() then returns -1. Otherwise it sets the next state. E.g. a
	 * header with size 16 and type stsz gives atomSize 8 and an 8-byte payload buffer.
	 */
	private final boolean readAtomHeader(ExtractorInput input) throws IOException, InterruptedException {
		long size = 0L;
		try {
			size = ((long) readInt32(input)) & 4294967295L;
		} catch (EOFException e) {
			// End of input is treated as an atom of size zero.
		}
		this.atomSize = size;
		// A zero size, including end of input, closes the innermost container: the input skips to
		// that container's end and every container ending at the same position is popped.
		if (size == 0) {
			if (this.containerAtoms.isEmpty()) {
				return false;
			}
			long endPosition = this.containerAtoms.peek().getSize();
			input.skipFully((int) (endPosition - input.getPosition()));
			while (!this.containerAtoms.isEmpty() && this.containerAtoms.peek().getSize() == endPosition) {
				if (popAtom()) {
					return false;
				}
			}
			enterAtomHeaderState();
			return true;
		}
		String type = readFourCc(input);
		this.atomType = type;
		long headerAtomSize = this.atomSize;
		if (headerAtomSize == 1) {
			// A size of 1 means the real size follows as a 64-bit value.
			long largeSize = readLong(input);
			this.atomSize = largeSize;
			// The 16 bytes removed are the 4-byte size, the 4-byte type and the 8-byte large size.
			this.atomSize = largeSize - 16;
		} else {
			// E.g. a 32-bit size of 8 leaves an empty payload.
			this.atomSize = headerAtomSize - 8;
		}
		if (this.atomSize < 0) {
			throw new IOException("Invalid atom size: " + this.atomSize);
		}
		switch (type) {
			case "edts":
			case "mdia":
			case "minf":
			case "moov":
			case "stbl":
			case "trak":
			case "udta":
				// The end is absolute: the position just past the header plus the payload size,
				// e.g. position 40 with a 100-byte payload ends at 140.
				this.containerAtoms.add(new ContainerAtom(type, input.getPosition() + this.atomSize));
				enterAtomHeaderState();
				return true;
			case "co64":
			case "ctts":
			case "elst":
			case "ftyp":
			case "hdlr":
			case "mdhd":
			case "meta":
			case "mvhd":
			case "stco":
			case "stsc":
			case "stsd":
			case "stss":
			case "stsz":
			case "stts":
			case "tkhd":
				long inputLength = input.getLength();
				// These payloads are buffered in memory, so their size must fit an int and, when
				// the input length is known, the remaining bytes; a length of -1 means unknown and
				// skips that second check.
				if (this.atomSize > Integer.MAX_VALUE
						|| (inputLength != -1 && this.atomSize > inputLength - input.getPosition())) {
					throw new IOException("Invalid atom size: " + this.atomSize);
				}
				this.atomData = new ParsableByteArray((int) this.atomSize);
				this.parserState = 2;
				return true;
			default:
				// Payloads of unlisted types are not parsed; readAtomPayload skips them.
				this.atomData = null;
				this.parserState = 2;
				return true;
		}
	}

	private final boolean readAtomPayload(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
		// Computed before the payload is consumed, so it is the atom's end even when the payload
		// is left to a caller seek.
		long endPosition = input.getPosition() + this.atomSize;
		ParsableByteArray data = this.atomData;
		boolean seekRequired = true;
		if (data != null) {
			input.readFully(data.data, 0, (int) this.atomSize);
			if ("ftyp".equals(this.atomType)) {
				this.isQuickTime = isQuickTimeBrand(data);
			} else if (!this.containerAtoms.isEmpty()) {
				ContainerAtom containerAtom = this.containerAtoms.peek();
				containerAtom.addLeafChild(new LeafAtom(this.atomType, data));
			}
			seekRequired = false;
		} else if (this.atomSize >= 262144) {
			// Large unparsed atoms are skipped by seeking instead of reading.
			seekPosition.position = input.getPosition() + this.atomSize;
		} else {
			Assertions.checkArgument(this.atomSize >= 0);
			input.skipFully((int) this.atomSize);
			seekRequired = false;
		}
		// One atom can end several containers at once, e.g. a final stsz can end stbl, minf, mdia
		// and trak together, so pops repeat while the top's end matches.
		while (!this.containerAtoms.isEmpty() && this.containerAtoms.peek().getSize() == endPosition) {
			if (popAtom()) {
				return false;
			}
		}
		enterAtomHeaderState();
		// True makes read() return 1 so the caller moves the input to seekPosition.
		return seekRequired;
	}

	private final String readFourCc(ExtractorInput input) throws IOException, InterruptedException {
		readIntoScratch(input, 4);
		byte[] bytes = this.scratch;
		return new String(bytes, 0, 4, Charsets.US_ASCII);
	}

	/**
	 * Big-endian; each byte is masked so its sign does not spread into the higher bits.
	 */
	private final int readInt32(ExtractorInput input) throws IOException, InterruptedException {
		readIntoScratch(input, 4);
		byte[] bytes = this.scratch;
		return (bytes[3] & 255) | ((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8);
	}

	/**
	 * Big-endian 64-bit value, built the same way as readInt32.
	 */
	private final long readLong(ExtractorInput input) throws IOException, InterruptedException {
		readIntoScratch(input, 8);
		byte[] bytes = this.scratch;
		return ((255 & ((long) bytes[7])) << 0) | ((255 & ((long) bytes[0])) << 56) | ((255 & ((long) bytes[1])) << 48) | ((255 & ((long) bytes[2])) << 40) | ((255 & ((long) bytes[3])) << 32) | ((255 & ((long) bytes[4])) << 24) | ((255 & ((long) bytes[5])) << 16) | ((255 & ((long) bytes[6])) << 8);
	}

	/**
	 * Returns -1 when every track is exhausted, 1 after setting seekPosition, and 0 once one full
	 * sample is emitted.
	 */
	private final int readSample(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
		TrackBundle earliestTrack = getEarliestTrack();
		if (earliestTrack == null) {
			return -1;
		}
		TrackOutput trackOutput = earliestTrack.getTrackOutput();
		int currentSampleIndex = earliestTrack.getCurrentSampleIndex();
		long offset = earliestTrack.getSampleTable().getOffsets()[currentSampleIndex];
		// Distance from the input position to the sample. Adding sampleBytesWritten offsets input
		// already consumed for a sample that was partly written on an earlier call.
		long skipAmount = ((offset - input.getPosition()) + ((long) this.sampleBytesWritten));
		// Samples behind the current position, or 256 KiB or more ahead, are reached by asking the
		// caller to seek to their offset instead of skipping.
		if (skipAmount < 0 || skipAmount >= 262144) {
			seekPosition.position = offset;
			return 1;
		}
		input.skipFully((int) skipAmount);
		int sampleSize = earliestTrack.getSampleTable().getSizes()[currentSampleIndex];
		int nalUnitLengthFieldLength = earliestTrack.getTrack().getNalUnitLengthFieldLength();
		if (nalUnitLengthFieldLength != -1) {
			// NAL length prefixes are replaced by start codes, which may change the sample size.
			byte[] lengthBytes = this.nalLengthBuffer.data;
			// The upper three bytes are zeroed so that a 1- to 3-byte length read into the tail of
			// this 4-byte buffer decodes as an unsigned int.
			lengthBytes[0] = 0;
			lengthBytes[1] = 0;
			lengthBytes[2] = 0;
			// E.g. a 2-byte length field goes into bytes 2 and 3, so lengthOffset is 2.
			int lengthOffset = 4 - nalUnitLengthFieldLength;
			while (this.sampleBytesWritten < sampleSize) {
				if (this.nalUnitBytesRemaining == 0) {
					input.readFully(lengthBytes, lengthOffset, nalUnitLengthFieldLength);
					this.nalLengthBuffer.setPosition(0);
					this.nalUnitBytesRemaining = this.nalLengthBuffer.readUnsignedIntToInt();
					// Rewound before each write so the same four start-code bytes go out for every
					// NAL unit.
					this.nalStartCode.setPosition(0);
					trackOutput.writeSampleData(this.nalStartCode, 4);
					this.sampleBytesWritten += 4;
					// Each 4-byte start code replaces a shorter length field, so the sample grows
					// by lengthOffset per NAL unit. With 2-byte lengths, a 100-byte sample holding
					// two NAL units comes out as 104 bytes, and that grown size is what
					// sampleMetadata reports.
					sampleSize += lengthOffset;
				} else {
					// readSampleData may write fewer bytes than asked, so the loop repeats until
					// the NAL unit is done.
					int written = trackOutput.readSampleData(input, this.nalUnitBytesRemaining, false);
					this.sampleBytesWritten += written;
					this.nalUnitBytesRemaining -= written;
				}
			}
		} else {
			while (this.sampleBytesWritten < sampleSize) {
				int written = trackOutput.readSampleData(input, sampleSize - this.sampleBytesWritten, false);
				this.sampleBytesWritten += written;
				this.nalUnitBytesRemaining -= written;
			}
		}
		trackOutput.sampleMetadata(earliestTrack.getSampleTable().getTimestampsUs()[currentSampleIndex], earliestTrack.getSampleTable().getFlags()[currentSampleIndex], sampleSize, 0, null);
		earliestTrack.setCurrentSampleIndex(earliestTrack.getCurrentSampleIndex() + 1);
		// Reset only after the sample is complete, so an exception thrown earlier leaves them for
		// the next call to continue from.
		this.sampleBytesWritten = 0;
		this.nalUnitBytesRemaining = 0;
		return 0;
	}

	private final void readIntoScratch(ExtractorInput input, int length) throws IOException, InterruptedException {
		input.readFully(this.scratch, 0, length);
	}

	@Override
	public boolean isSeekable() {
		return this.seekable;
	}

	@Override
	public long getPosition(long timeUs) {
		long earliestOffset = Long.MAX_VALUE;
		for (TrackBundle trackBundle : this.tracks) {
			SampleTable sampleTable = trackBundle.getSampleTable();
			int sampleIndex = sampleTable.getPrecedingSyncSampleIndex(timeUs);
			if (sampleIndex == -1) {
				sampleIndex = sampleTable.getFollowingSyncSampleIndex(timeUs);
				if (sampleIndex == -1) {
					sampleIndex = 0;
				}
			}
			trackBundle.setCurrentSampleIndex(sampleIndex);
			long offset = sampleTable.getOffsets()[sampleIndex];
			if (offset < earliestOffset) {
				earliestOffset = offset;
			}
		}
		return earliestOffset;
	}

	@Override
	public float getFrameRate() {
		TrackBundle videoTrack = null;
		for (TrackBundle trackBundle : this.tracks) {
			if (trackBundle.getTrack().getType() == AtomParsers.INSTANCE.getTypeVideo()) {
				videoTrack = trackBundle;
				break;
			}
		}
		if (videoTrack != null) {
			long durationUs = videoTrack.getTrack().getMediaFormat().durationUs;
			if (durationUs > 0) {
				return (float) ((((double) videoTrack.getSampleTable().getSampleCount()) * 1000000.0d) / ((double) durationUs));
			}
		}
		return 0.0f;
	}

	@Override
	public long adjustSeekTimeUs(long timeUs, boolean forward) {
		for (TrackBundle trackBundle : this.tracks) {
			if (trackBundle.getTrack().getType() != AtomParsers.INSTANCE.getTypeVideo()) {
				continue;
			}
			SampleTable sampleTable = trackBundle.getSampleTable();
			int sampleIndex;
			if (!forward) {
				sampleIndex = sampleTable.getPrecedingSyncSampleIndex(timeUs);
				if (sampleIndex == -1) {
					sampleIndex = sampleTable.getFollowingSyncSampleIndex(timeUs);
				}
			} else {
				sampleIndex = sampleTable.getFollowingSyncSampleIndex(timeUs);
				if (sampleIndex == -1) {
					sampleIndex = sampleTable.getPrecedingSyncSampleIndex(timeUs);
				}
			}
			if (sampleIndex >= 0 && sampleIndex < sampleTable.getTimestampsUs().length) {
				timeUs = sampleTable.getTimestampsUs()[sampleIndex];
			}
			break;
		}
		return timeUs;
	}

	@Override
	public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
		// Loops until a handler yields a result; header and payload handlers that finish normally
		// just move the state on.
		while (true) {
			int state = this.parserState;
			if (state != 0) {
				if (state == 1) {
					if (!readAtomHeader(input)) {
						return -1;
					}
				} else if (state != 2) {
					return readSample(input, seekPosition);
				} else {
					if (readAtomPayload(input, seekPosition)) {
						return 1;
					}
				}
			} else if (input.getPosition() == 0) {
				enterAtomHeaderState();
			} else {
				this.parserState = 3;
			}
		}
	}

	@Override
	public void seek() {
		// Tracks and their sample indexes are kept; only header walking and partial-sample state
		// are reset.
		this.containerAtoms.clear();
		this.sampleBytesWritten = 0;
		this.nalUnitBytesRemaining = 0;
		this.parserState = 0;
	}

	@Override
	public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
		long length = input.getLength();
		// Peeks at most the first 128 bytes, fewer when the input is known to be shorter.
		int searchLength = length != -1 && length <= 128 ? (int) length : 128;
		ParsableByteArray buffer = new ParsableByteArray(64);
		boolean isFragmented = false;
		boolean foundGoodFileType = false;
		int bytesSearched = 0;
		while (bytesSearched < searchLength) {
			input.peekFully(buffer.data, 0, 8);
			buffer.setPosition(0);
			long atomSize = buffer.readUnsignedInt();
			String atomType = buffer.readFourCc();
			int headerSize;
			if (atomSize == 1) {
				input.peekFully(buffer.data, 8, 8);
				atomSize = buffer.readUnsignedLongToLong();
				headerSize = 16;
			} else {
				headerSize = 8;
			}
			// Rejects sizes smaller than the header, including 0.
			if (atomSize < headerSize) {
				return false;
			}
			int atomSizeInt = (int) atomSize;
			int atomDataSize = atomSizeInt - headerSize;
			if (atomType.equals("ftyp")) {
				// ftyp needs at least a major brand and a minor version, 8 bytes.
				if (atomDataSize < 8) {
					return false;
				}
				atomDataSize -= 8;
				// Counts the compatible brands plus the major brand and minor version, e.g. a
				// 24-byte ftyp has 16 payload bytes, 2 compatible brands and 4 entries.
				int entryCount = atomDataSize / 4 + 2;
				input.peekFully(buffer.data, 0, entryCount * 4);
				for (int i = 0; i < entryCount; i++) {
					// Entry 1 is the minor version, not a brand.
					if (i != 1) {
						if (Companion.isSupportedBrand(buffer.readFourCc())) {
							foundGoodFileType = true;
							break;
						}
					}
				}
				if (!foundGoodFileType) {
					return false;
				}
				bytesSearched += atomSizeInt;
				continue;
			}
			if (atomType.equals("moof")) {
				// A moof box marks a fragmented file, which makes sniff() return false.
				isFragmented = true;
				break;
			}
			if (atomDataSize == 0) {
				bytesSearched += atomSizeInt;
				continue;
			}
			// Only atoms lying wholly inside the search window are stepped over; a larger one ends
			// the scan.
			if (bytesSearched + atomSize < searchLength) {
				input.advancePeekPosition(atomDataSize);
				bytesSearched += atomSizeInt;
				continue;
			}
			break;
		}
		// True only when a supported brand was found and no moof appeared within the window.
		return foundGoodFileType && !isFragmented;
	}
}
