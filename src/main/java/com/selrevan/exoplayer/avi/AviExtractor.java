/*
 * Splits an AVI (RIFF) file into one video track and at most one audio track, timestamping each
 * chunk and building a keyframe table for seeking. parseList walks the nested chunk tree
 * recursively; a first pass reads the stream headers, records where the movi list starts, and
 * jumps past it to reach idx1 or the ix00/ix01 chunks that indx entries point to. Those entries
 * become SeekPoint records, and the extractor then asks to seek back to moviStart and emits one
 * sample per read call. getPosition sets the shared frame and audio counters that outputMovieChunk
 * and outputAudioSample then advance. MP3 audio is re-framed across chunk boundaries through
 * remainingChunkBytes, partialBytes and the mp3 counters, which seek() clears.
 */
package com.selrevan.exoplayer.avi;

import android.util.Pair;

import com.selrevan.exoplayer.CodecMp4;
import com.selrevan.exoplayer.Format;
import com.selrevan.exoplayer.Logger;
import com.selrevan.exoplayer.ParserException;
import com.selrevan.exoplayer.Assertions;
import com.selrevan.exoplayer.util.CodecUtil;
import com.selrevan.exoplayer.util.NalUnitUtil;
import com.selrevan.exoplayer.util.ParsableByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AviExtractor extends BaseExtractor implements Extractor {

  // Chunk ids, read as little endian ints
  private static final int FOURCC_RIFF = 0x46464952; // RIFF
  private static final int FOURCC_LIST = 0x5453494c; // LIST
  private static final int FOURCC_avih = 0x68697661; // avih
  private static final int FOURCC_indx = 0x78646e69; // indx
  private static final int FOURCC_idx1 = 0x31786469; // idx1
  private static final int FOURCC_ix00 = 0x30307869; // ix00
  private static final int FOURCC_ix01 = 0x31307869; // ix01
  private static final int FOURCC_AVI = 0x20495641; // AVI
  private static final int FOURCC_AVIX = 0x58495641; // AVIX
  private static final int FOURCC_hdrl = 0x6c726468; // hdrl
  private static final int FOURCC_strl = 0x6c727473; // strl
  private static final int FOURCC_strh = 0x68727473; // strh
  private static final int FOURCC_strf = 0x66727473; // strf
  private static final int FOURCC_movi = 0x69766f6d; // movi
  private static final int FOURCC_rec = 0x20636572; // rec
  private static final int FOURCC_db = 0x62643030; // 00db
  private static final int FOURCC_dc = 0x63643030; // 00dc
  private static final int FOURCC_wb = 0x62773130; // 01wb

  /**
   * Bit in an idx1 entry's flags word that buildIndex tests to decide whether a video chunk
   * becomes a seek point.
   */
  private static final int AVIIF_KEYFRAME = 0x10;

  /**
   * Selects how audio positions are counted and turned into timestamps: raw adds 1024 per chunk,
   * MP3 and AC3 count frames or bytes depending on constantSampleDuration.
   */
  private static final int AUDIO_TYPE_MP3 = 0;
  private static final int AUDIO_TYPE_RAW = 1;
  private static final int AUDIO_TYPE_AC3 = 2;

  /**
   * Lifecycle: SEEKING until the movi list is found, INDEXING while reading what follows it,
   * INDEXED while visiting ix00/ix01 chunks, NONE once playback has been sent back to moviStart.
   */
  private static final int SEEK_STATE_NONE = -1;
  private static final int SEEK_STATE_SEEKING = 0;
  private static final int SEEK_STATE_INDEXING = 1;
  private static final int SEEK_STATE_INDEXED = 2;

  /**
   * Its first 4 bytes are written into each video sample in place of the chunk's own NAL length
   * field; the position is reset to 0 before every use.
   */
  private final ParsableByteArray scratch = new ParsableByteArray(NalUnitUtil.EMPTY_BYTES);
  /**
   * Shared by all the small read helpers and overwritten on every read, so a value must be decoded
   * before the next read; 8 bytes fits the longest read, a long.
   */
  private final byte[] scratchBytes = new byte[8];
  private final MainHeader mainHeader = new MainHeader();
  /**
   * Holds up to 3 MP3 header bytes left at the end of one audio chunk, to be joined with the start
   * of the next chunk.
   */
  private final byte[] partialBytes = new byte[3];

  /**
   * Starts at 0, SEEK_STATE_SEEKING, so the first read pass always hunts for the index.
   */
  private int seekState;
  /**
   * Null when no keyframe was found; isSeekable and every seek method depend on that.
   */
  private SeekPoint[] seekIndex;
  /**
   * Position in seekIndex of the next keyframe expected during playback; outputMovieChunk advances
   * it and getPosition sets it.
   */
  private int indexCursor;
  /**
   * Offset just past the movi list's type field; stored as int and masked to an unsigned 32-bit
   * value wherever it is used as a position.
   */
  private int moviStart;
  /**
   * Number of video chunks emitted so far, including empty ones; timestamps are this times the
   * frame duration.
   */
  private int sampleIndex;
  /**
   * Audio position in the unit chosen by audioType and constantSampleDuration: raw samples,
   * frames, or bytes.
   */
  private int sampleCount;
  private TrackState currentTrack;
  private TrackState audioTrack;
  private int audioType;
  private long audioScaleUs;
  /**
   * True when audio timestamps count whole frames of blockAlign samples instead of bytes.
   */
  private boolean constantSampleDuration;
  private int audioBitrate;
  private int sampleRate;
  private int channelCount;
  /**
   * Size of the NAL length prefix from the AVC config; 0 for other codecs, which turns off the
   * prefix rewrite.
   */
  private int nalLengthSize;
  /**
   * Bytes of the current audio chunk left unread after an MP3 frame was completed; read drains
   * them before parsing the next chunk.
   */
  private int remainingChunkBytes;
  /**
   * Bytes still needed to finish the MP3 frame in progress; 0 means the next bytes must be a frame
   * header.
   */
  private int mp3FrameBytesLeft;
  /**
   * Bytes of the current MP3 frame already written, possibly across several chunks; becomes the
   * sample size when the frame completes.
   */
  private int mp3OutputCount;
  private Mp3Header mp3Header;
  /**
   * Number of valid bytes in partialBytes, from 0 to 3.
   */
  private int partialHeaderSize;

  public AviExtractor(ExtractorOutput output) {
    super(output);
  }

  private String readFourCc(ExtractorInput input) throws IOException, InterruptedException {
    input.readFully(scratchBytes, 0, 4);
    return fourCcAt(scratchBytes, 0);
  }

  private static String fourCcAt(byte[] data, int offset) {
    return new String(data, offset, 4);
  }

  /**
   * Used for MP3 frame headers, which are stored most significant byte first.
   */
  private static int readIntBigEndian(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24) |
            ((data[offset + 1] & 0xFF) << 16) |
            ((data[offset + 2] & 0xFF) << 8) |
            (data[offset + 3] & 0xFF);
  }

  private int readInt(ExtractorInput input) throws IOException, InterruptedException {
    input.readFully(scratchBytes, 0, 4);
    return readIntLittleEndian(scratchBytes, 0);
  }

  /**
   * Example: bytes 0x78 0x56 0x34 0x12 give 0x12345678.
   */
  private static int readIntLittleEndian(byte[] data, int offset) {
    return ((data[offset + 3] & 0xFF) << 24) |
            ((data[offset + 2] & 0xFF) << 16) |
            ((data[offset + 1] & 0xFF) << 8) |
            (data[offset] & 0xFF);
  }

  /**
   * Callers pass counts taken from the file, so allocation may fail; they turn OutOfMemoryError
   * into IOException.
   */
  private static int[] readIntArrayLittleEndian(ExtractorInput input, int length) throws IOException,
          InterruptedException, OutOfMemoryError {
    byte[] data = new byte[length * 4];
    input.readFully(data, 0, data.length);
    int[] result = new int[length];
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(result);
    return result;
  }

  private long readLong(ExtractorInput input) throws IOException, InterruptedException {
    input.readFully(scratchBytes, 0, 8);
    return readLongLittleEndian(scratchBytes, 0);
  }

  /**
   * The low half is masked so its sign bit cannot spread into the high 32 bits.
   */
  private static long readLongLittleEndian(byte[] data, int offset) {
    return ((long) readIntLittleEndian(data, offset + 4) << 32)
            | ((long) readIntLittleEndian(data, offset) & 0xFFFFFFFFL);
  }

  /**
   * Copies exactly length bytes from input into the track output, looping because one sampleData
   * call may take fewer bytes than asked.
   */
  private static void skipFully(ExtractorInput input, TrackOutput output, int length) throws IOException,
          InterruptedException {
    while (length > 0) {
      int n = output.sampleData(input, length, false);
      length -= n;
    }
  }

  /**
   * Little endian: bytes 0x34 0x12 give 0x1234; the final mask removes the sign extension of the
   * high byte.
   */
  private int readUnsignedShort(ExtractorInput sampleStream) throws IOException, InterruptedException {
    sampleStream.readFully(scratchBytes, 0, 2);
    return (scratchBytes[1] << 8 | scratchBytes[0] & 0xFF) & 0xFFFF;
  }

  /**
   * Writes one video chunk as a sample; an empty chunk produces no sample but still advances the
   * frame counter, so later timestamps stay on the frame grid.
   */
  private void outputMovieChunk(ExtractorInput input, int length) throws IOException,
          InterruptedException {
    if (length == 0) {
      sampleIndex++;
      return;
    }

    TrackOutput output = currentTrack.output;
    boolean isKeyframe = true;

    // Only the length prefix at the start of the chunk is replaced. Example: a 1000 byte chunk
    // with a 2 byte prefix writes 4 + 998 bytes, and length becomes 1002.
    if (nalLengthSize != 0) {
      // The NAL length field is replaced by 4 bytes from the scratch buffer
      scratch.setPosition(0);
      output.sampleData(scratch, 4);
      input.skipFully(nalLengthSize);
      length += 4 - nalLengthSize;
      skipFully(input, output, length - 4);
    } else {
      skipFully(input, output, length);
    }

    // With an index, a frame is a keyframe only if it is the next indexed keyframe; without one
    // every frame is marked key. Flag value 1 marks the keyframe.
    if (seekIndex != null) {
      isKeyframe = indexCursor < seekIndex.length && sampleIndex == seekIndex[indexCursor].sampleIndex;
      if (isKeyframe) {
        indexCursor++;
      }
    }

    long timeUs = frameToUs(sampleIndex);
    int flags = isKeyframe ? 1 : 0;
    output.sampleMetadata(timeUs, flags, length, 0, null);
    sampleIndex++;
  }

  /**
   * Turns a little-endian chunk id back into text for log messages.
   */
  private String intToFourCc(int value) {
    scratchBytes[0] = (byte) value;
    scratchBytes[1] = (byte) (value >> 8);
    scratchBytes[2] = (byte) (value >> 16);
    scratchBytes[3] = (byte) (value >>> 24);
    return new String(scratchBytes, 0, 4);
  }

  /**
   * Reads idx1 entries of four ints each (id, flags, offset, size), counting video frames and
   * audio position in one pass so each keyframe seek point also records the audio position at that
   * moment.
   */
  private void buildIndex(int[] table) {
    int length = table.length;
    int frame = 0;
    int sample = 0;

    List<SeekPoint> newIdx = new ArrayList<>(length / 4 / 8);
    for (int i = 0; i < length; i += 4) {
      int size = table[i + 3];
      if (table[i] == FOURCC_db || table[i] == FOURCC_dc) {
        if ((table[i + 1] & AVIIF_KEYFRAME) != 0) {
          // moviStart lies 4 bytes past the movi type field, so subtracting 4 counts the offset
          // from that field; an entry offset of 4 with moviStart 2048 yields 2048, the first chunk
          // header.
          long pos = moviStart + table[i + 2] - 4 & 0xFFFFFFFFL;
          newIdx.add(new SeekPoint(pos, frame, sample, size));
        }
        frame++;
      } else if (table[i] == FOURCC_wb) {
        if (audioType == AUDIO_TYPE_RAW) {
          sample += 1024;
        } else if (constantSampleDuration) {
          sample++;
        } else {
          sample += size;
        }
      }
    }

    int length2 = newIdx.size();
    seekIndex = length2 == 0 ? null : newIdx.toArray(new SeekPoint[length2]);
  }

  @Override
  public boolean isSeekable() {
    return seekIndex != null;
  }

  /**
   * Example: blockAlign 1152 gives audioScaleUs 1152000000; with sampleRate 44100 and 10 frames
   * this is 261224 microseconds.
   */
  private long samplesToUs(int sampleCount) {
    return audioScaleUs * sampleCount / sampleRate;
  }

  /**
   * Returns the byte offset of the chunk header of the keyframe at or before timeUs and resets the
   * playback counters to match it, so timestamps resume from that frame.
   */
  @Override
  public long getPosition(long timeUs) {
    if (isSeekable() && timeUs != 0) {
      int index = binarySearchIndex(timeUs);
      SeekPoint point = seekIndex[index];
      // binarySearchIndex can return the first keyframe after timeUs; stepping back one keeps the
      // position at or before the request.
      if (index > 0 && seekPointUs(point) > timeUs) {
        point = seekIndex[index - 1];
        index--;
      }

      sampleIndex = point.sampleIndex;
      sampleCount = point.sampleSize;
      indexCursor = index;
      return point.timeUnits;
    }

    // Time 0 or no index restarts from the first chunk of movi with all counters cleared.
    sampleIndex = 0;
    sampleCount = 0;
    indexCursor = 0;
    return moviStart & 0xFFFFFFFFL;
  }

  /**
   * Integer division is done before the conversion to float; the result is 0 without an index,
   * without a video track, or when the stream duration is 0.
   */
  @Override
  public float getFrameRate() {
    if (isSeekable() && currentTrack != null) {
      long durUs = currentTrack.streamHeader.durationUs();
      if (durUs == 0) {
        return 0;
      }

      return mainHeader.maxBytesPerSecond * 1000000L / durUs;
    }

    return 0.0f;
  }

  /**
   * Moves timeUs onto a keyframe time: forward keeps a keyframe at or after it when there is one,
   * backward one at or before it; without an index timeUs is returned unchanged.
   */
  @Override
  public long adjustSeekPosition(long timeUs, boolean forward) {
    if (isSeekable() && timeUs != 0) {
      int index = binarySearchIndex(timeUs);

      long seekUs = seekPointUs(seekIndex[index]);
      if (forward) {
        if (index < seekIndex.length - 1 && seekUs < timeUs) {
          index++;
          seekUs = seekPointUs(seekIndex[index]);
        }
      } else if (index > 0 && seekUs > timeUs) {
        index--;
        seekUs = seekPointUs(seekIndex[index]);
      }

      return seekUs;
    }

    return timeUs;
  }

  /**
   * Finds the first seek point whose time is not before timeUs, or the last one. Example with
   * times 0, 2 s, 4 s and timeUs 3 s: mid 1 sets low to 1, then low == mid moves it to 2,
   * returning index 2. Requires a non-empty seekIndex.
   */
  private int binarySearchIndex(long timeUs) {
    int low = 0;
    int high = seekIndex.length - 1;

    while (low != high) {
      int mid = (low + high) / 2;
      if (timeUs > seekPointUs(seekIndex[mid])) {
        low = low == mid ? mid + 1 : mid;
      } else {
        high = mid;
      }
    }

    return low;
  }

  private long seekPointUs(SeekPoint point) {
    return frameToUs(point.sampleIndex);
  }

  /**
   * microSecPerFrame is widened to long first so the product cannot overflow an int; frame 250 at
   * 40000 microseconds gives 10000000.
   */
  private long frameToUs(int frame) {
    long microSecPerFrame = mainHeader.microSecPerFrame;
    long timeInMicros = frame * microSecPerFrame;
    return timeInMicros;
  }

  /**
   * Returns 0 to keep reading, 1 when seekPosition holds a new position to jump to, and -1 at end
   * of input during playback.
   */
  @Override
  public int read(ExtractorInput input, Id3TagsPage seekPosition) throws IOException,
          InterruptedException {
    // remainingChunkBytes is cleared before each call because skipMp3Sync sets it again to what is
    // left; the loop stops once a whole frame has been emitted.
    while (remainingChunkBytes > 0) {
      int remaining = remainingChunkBytes;
      remainingChunkBytes = 0;
      if (outputAudioSample(input, remaining)) {
        return 0;
      }
    }

    boolean pending;
    try {
      pending = parseList(input, seekPosition, Long.MAX_VALUE, null);
    } catch (EOFException e) {
      // End of input ends playback only in state NONE; in the index passes it means the area after
      // movi has been read, so the next ix chunk is visited or playback starts.
      if (seekState == SEEK_STATE_NONE) {
        return -1;
      }

      if ((seekState != SEEK_STATE_INDEXING && seekState != SEEK_STATE_INDEXED)
              || !advanceIndexCursor(seekPosition)) {
        seekToStart(seekPosition);
        return 1;
      }

      seekState = SEEK_STATE_INDEXED;
      return 1;
    }

    if (pending) {
      return 1;
    }

    return 0;
  }

  /**
   * Clears only the MP3 and leftover-chunk state; the frame and audio counters are set by
   * getPosition.
   */
  @Override
  public void seek() {
    mp3OutputCount = mp3FrameBytesLeft = remainingChunkBytes = partialHeaderSize = 0;
  }

  /**
   * Accepts input that starts with RIFF, declares a size that fits inside the known length (an
   * unknown length of -1 is accepted), and has the AVI form type.
   */
  @Override
  public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
    byte[] header = new byte[12];
    input.peekFully(header, 0, 12);
    if (fourCcAt(header, 0).equals("RIFF")) {
      long riffSize = readIntLittleEndian(header, 4) + 8 & 0xFFFFFFFFL;
      long length = input.getLength();
      if ((length == -1L || riffSize <= length) && fourCcAt(header, 8).equals("AVI ")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Turns the video track's ix entries into seek points, counting every audio entry whose offset
   * is at or before each keyframe; the idx1 table is kept when the video track has no ix entries.
   */
  private void buildIndexFromTracks() {
    if (currentTrack == null || currentTrack.sampleOffsets == null) {
      return;
    }

    int length = currentTrack.sampleOffsets.length;
    List<SeekPoint> newIdx = new ArrayList<>(length / 30);

    int sampleAudio = 0;
    int audioIndex = 0;
    int sampleCount = 0;

    for (int chunk = 0; chunk < length; chunk++) {
      int value = currentTrack.sampleSizes[chunk];
      // Entries with the top bit clear are treated as keyframes; the bit is masked off to leave
      // the size.
      int size = value & 0x7FFFFFFF;

      if (value >= 0) {
        long pos = currentTrack.sampleOffsets[chunk];

        if (audioTrack != null && audioTrack.sampleOffsets != null) {
          while (audioIndex < audioTrack.sampleOffsets.length && audioTrack.sampleOffsets[audioIndex] <= pos) {
            if (audioType == AUDIO_TYPE_RAW) {
              sampleAudio += 1024;
            } else if (constantSampleDuration) {
              sampleAudio++;
            } else {
              sampleAudio += audioTrack.sampleSizes[audioIndex];
            }

            audioIndex++;
          }
        }

        newIdx.add(new SeekPoint(pos, sampleCount, sampleAudio, size));
      }

      sampleCount++;
    }

    int length2 = newIdx.size();
    seekIndex = length2 == 0 ? null : newIdx.toArray(new SeekPoint[length2]);
    // The per-chunk arrays are dropped once the compact table exists.
    currentTrack.clearIndex();

    if (audioTrack != null) {
      audioTrack.clearIndex();
    }
  }

  /**
   * Walks video index chunks first and audio ones after, marking each track ended when its list
   * runs out; parseList gives each ix chunk to the first track not yet ended, so this order pairs
   * every chunk with its track.
   */
  private boolean advanceIndexCursor(Id3TagsPage seekPosition) {
    for (int i = 0; i < 2; i++) {
      TrackState track = i == 0 ? currentTrack : audioTrack;

      if (track != null && track.indexTimes != null) {
        if (track.nextIndexEntry < track.indexTimes.length) {
          seekPosition.position = track.indexTimes[track.nextIndexEntry];
          track.nextIndexEntry++;
          return true;
        }

        track.ended = true;
      }
    }

    buildIndexFromTracks();
    return false;
  }

  /**
   * Ends the index passes: publishes the seek map, finishes track setup, and sends the next read
   * to the first chunk inside movi.
   */
  private void seekToStart(Id3TagsPage seekPosition) {
    seekState = SEEK_STATE_NONE;

    if (seekIndex == null) {
      Logger.w("Index not found, seeking disabled");
      output().setSeekMap(this);
    }

    seekPosition.position = (moviStart & 0xFFFFFFFFL);
    output().setSeekMap(this);
    output().endTracks();
  }

  /**
   * Emits one audio sample and returns true, or returns false when an MP3 chunk has not yet
   * completed a frame.
   */
  private boolean outputAudioSample(ExtractorInput input, int length) throws IOException,
          InterruptedException {
    TrackOutput output = audioTrack.output;
    if (audioType == AUDIO_TYPE_MP3) {
      length = skipMp3Sync(input, output, length);
      if (length == 0) {
        return false;
      }
    } else {
      skipFully(input, output, length);
    }

    long timeUs = 0;
    // Raw: 2048 samples at 48000 Hz give 42666 microseconds. Byte counting: 16000 bytes at 128000
    // bit/s give 1000000 microseconds, then the byte count grows by the sample length.
    if (audioType == AUDIO_TYPE_RAW) {
      int count = sampleCount;
      sampleCount += 1024;
      if (sampleRate != 0) {
        timeUs = count * 1000000L / sampleRate;
      }
    } else if (constantSampleDuration) {
      timeUs = samplesToUs(sampleCount);
      sampleCount++;
    } else {
      if (audioBitrate > 0) {
        timeUs = sampleCount * 1000000L * 8 / audioBitrate;
      }

      sampleCount += length;
    }

    int flags = 1;
    output.sampleMetadata(timeUs, flags, length, 0, null);
    return true;
  }

  /**
   * Copies MP3 data into the track one frame at a time and returns the size of a completed frame,
   * or 0. It first finds a header that matches the stream's sample rate and channel count,
   * dropping bytes one by one until it does.
   */
  private int skipMp3Sync(ExtractorInput input, TrackOutput output, int length) throws IOException,
          InterruptedException {
    int skip = 0;
    int sampleSize = 0;

    while (mp3FrameBytesLeft == 0) {
      // Fewer than 4 bytes cannot hold a header, so they wait in partialBytes until the next
      // chunk.
      if (length < 4) {
        // Keep the partial header until the next chunk
        Assertions.checkState(partialHeaderSize == 0);
        partialHeaderSize = length;
        input.readFully(partialBytes, 0, partialHeaderSize);
        return 0;
      }

      if (partialHeaderSize > 0) {
        System.arraycopy(partialBytes, 0, scratchBytes, 0, partialHeaderSize);
      }

      // Peeks rather than reads, so the header bytes stay in the input to be copied as part of the
      // frame.
      input.peekFully(scratchBytes, partialHeaderSize, 4 - partialHeaderSize);

      int hdr = readIntBigEndian(scratchBytes, 0);
      boolean valid = Mp3Header.populate(hdr, mp3Header);
      // After bytes were dropped, a match is accepted only if a valid header also follows one
      // frame later, and that check runs only when that header lies inside this chunk.
      if (valid && mp3Header.sampleRate == sampleRate && mp3Header.channels == channelCount) {
        if (skip > 0 && length >= mp3Header.frameSize + 4) {
          // After skipped bytes, confirm the sync with the following frame header
          input.advancePeekPosition(mp3Header.frameSize - 4);
          input.peekFully(scratchBytes, 0, 4);
          int nextHdr = readIntBigEndian(scratchBytes, 0);
          valid = Mp3Header.getFrameSize(nextHdr) != -1;
        }

        if (valid) {
          Assertions.checkState(mp3OutputCount == 0);
          mp3FrameBytesLeft = mp3Header.frameSize;
          break;
        }
      }

      // No frame here: drop one byte, taking it from the saved partial bytes first.
      if (partialHeaderSize > 0) {
        System.arraycopy(partialBytes, 1, partialBytes, 0, 2);
        partialHeaderSize--;
      } else {
        input.skipFully(1);
        length--;
      }

      // In byte-counting mode each dropped byte still advances the audio position, keeping later
      // timestamps in step with the data.
      if (!constantSampleDuration) {
        sampleCount++;
      }

      skip++;
    }

    if (skip > 0) {
      Logger.w("mp3 sync skipped samples: " + skip);
    }

    // Example: a 417 byte frame, 2 saved bytes and a 1000 byte chunk: 2 bytes come from
    // partialBytes and 415 from input, the frame completes, 417 is returned and 585 bytes stay in
    // remainingChunkBytes.
    if (mp3FrameBytesLeft > 0) {
      int rd = Math.min(mp3FrameBytesLeft, length + partialHeaderSize);
      mp3OutputCount += rd;
      mp3FrameBytesLeft -= rd;

      if (partialHeaderSize > 0) {
        ParsableByteArray partial = new ParsableByteArray(partialBytes, partialHeaderSize);
        output.sampleData(partial, partialHeaderSize);
        rd -= partialHeaderSize;
        partialHeaderSize = 0;
      }

      skipFully(input, output, rd);
      length -= rd;

      if (mp3FrameBytesLeft == 0) {
        sampleSize = mp3OutputCount;
        mp3OutputCount = 0;
      }
    }

    remainingChunkBytes = length;
    return sampleSize;
  }

  /**
   * Parses chunks until limit and returns true when seekPosition has been set. It returns false
   * after one sample chunk (so read yields once per sample), at the limit, or after an inner list
   * that returned false.
   */
  private boolean parseList(ExtractorInput input, Id3TagsPage seekPosition, long limit, TrackState trackState) throws IOException,
          InterruptedException {
    while (true) {
      // Chunks are word aligned, so an odd position (for example after returning in the middle of
      // an audio chunk) skips its pad byte.
      if ((input.getPosition() & 1) != 0) {
        input.skipFully(1);
      }

      if (input.getPosition() >= limit) {
        return false;
      }

      // Set when a sample chunk ends this pass
      boolean finished = false;

      int atomType = readInt(input);
      long atomSize = readInt(input) & 0xFFFFFFFFL;
      long position = input.getPosition();
      // Rounds the chunk end up to an even offset: position 100 with size 7 or 8 both give 108.
      long nextPosition = position + atomSize + 1L & -2L;

      if (nextPosition > limit) {
        throw new IOException("Chunk exceeds it parent");
      }

      switch (atomType) {
        case FOURCC_ix00:
        case FOURCC_ix01:
          // ix chunks are handled only when the index pass jumped here through advanceIndexCursor;
          // during playback they are skipped.
          if (seekState == SEEK_STATE_INDEXED) {
            ChunkHeader chunkHeader = new ChunkHeader(input);
            if (chunkHeader.type == 1 && !hasRoomForEntries(chunkHeader.count, atomSize, 8)) {
              Logger.w("Invalid ix?? entry count: " + chunkHeader.count);
            } else if (chunkHeader.type == 1) {
              for (int i = 0; i < 2; i++) {
                TrackState track = i == 0 ? currentTrack : audioTrack;
                if (track == null || track.ended) {
                  continue;
                }
                // The first 8 of the header's trailing bytes give the base offset; subtracting 8
                // makes each stored offset point at the chunk header instead of its data.
                long base = readLongLittleEndian(chunkHeader.scratch, 0) - 8L;
                try {
                  track.appendIndex(base, readIntArrayLittleEndian(input, chunkHeader.count * 2));
                  break;
                } catch (OutOfMemoryError e) {
                  throw new IOException("Out of memory");
                }
              }
            } else {
              Logger.w("Unexpected ix?? type: " + (int) chunkHeader.type);
            }

            // Each visited ix chunk requests a jump to the next one, or to moviStart when none
            // remain.
            if (!advanceIndexCursor(seekPosition)) {
              seekToStart(seekPosition);
            }
            return true;
          }
          break;
        // During playback a RIFF list that produced no sample stops this pass so read returns 0.
        case FOURCC_RIFF:
          atomType = readInt(input);
          if (atomType != FOURCC_AVI && atomType != FOURCC_AVIX) {
            Logger.w("Unknown RIFF type: " + intToFourCc(atomType));
          } else if (parseList(input, seekPosition, nextPosition, null)) {
            return true;
          } else if (seekState == SEEK_STATE_NONE) {
            return false;
          }
          break;
        case FOURCC_LIST:
          switch (readInt(input)) {
            case FOURCC_hdrl:
              if (parseList(input, seekPosition, nextPosition, trackState)) {
                return true;
              }
              break;
            case FOURCC_strl:
              if (parseList(input, seekPosition, nextPosition, new TrackState())) {
                return true;
              }
              break;
            case FOURCC_movi:
              // First time in: remember where movi's chunks begin and jump to its end to look for
              // the index behind it.
              if (seekState != SEEK_STATE_NONE) {
                if (seekState == SEEK_STATE_SEEKING) {
                  moviStart = (int) input.getPosition();
                  seekState = SEEK_STATE_INDEXING;
                }

                long length = input.getLength();
                // When the input length is known and movi claims to run past it, the jump goes to
                // the end of input instead, which ends this pass.
                if (length == -1L || seekState != SEEK_STATE_INDEXING || nextPosition <= length) {
                  length = nextPosition;
                }

                seekPosition.position = length;
                return true;
              }

              // During playback the movi and rec lists are descended into so their sample chunks
              // are read.
              return parseList(input, seekPosition, nextPosition, trackState);
            case FOURCC_rec:
              return parseList(input, seekPosition, nextPosition, trackState);
            default:
              break;
          }
          break;
        case FOURCC_idx1:
          if (seekState != SEEK_STATE_NONE) {
            // Whole 16 byte entries only: a 1000 byte chunk gives 250 ints, trimmed to 248, that
            // is 62 entries.
            int indexCount = (int) (atomSize / 4);
            indexCount = (indexCount / 4) * 4;
            try {
              int[] index = readIntArrayLittleEndian(input, indexCount);
              buildIndex(index);
            } catch (OutOfMemoryError e) {
              throw new IOException("Out of memory");
            }
          }
          break;
        case FOURCC_db:
        case FOURCC_dc:
          if (currentTrack != null) {
            outputMovieChunk(input, (int) atomSize);
          }
          // One sample chunk per pass, so read returns after each sample.
          finished = true;
          break;
        case FOURCC_wb:
          if (audioTrack != null) {
            outputAudioSample(input, (int) atomSize);
            // Leaves the rest of the chunk unread for read to drain; the pad skip below must not
            // run yet.
            if (remainingChunkBytes > 0) {
              return false;
            }
            finished = true;
          }
          break;
        case FOURCC_strf:
          // strf is read with the strh that came earlier in the same strl list.
          if (trackState == null || trackState.streamHeader == null) {
            break;
          }

          long end = input.getPosition() + atomSize;
          String type = trackState.streamHeader.type;

          switch (type) {
            case "auds":
              // Only the first usable audio stream is taken; 16 bytes is the fixed part of the
              // header.
              if (audioTrack == null && atomSize >= 16) {
                AudioHeader header = new AudioHeader(input);
                // With 18 or more bytes, a 16-bit count of extra format bytes follows and those
                // bytes are read.
                int jump = atomSize >= 18 ? readUnsignedShort(input) : 0;
                byte[] msData = new byte[jump];
                input.readFully(msData, 0, msData.length);

                int bitrate = -1;
                int maxInputSize = -1;
                String mime = null;

                switch (header.formatTag) {
                  // Handled as MPEG audio only when the extra data is 12 or 22 bytes long; the
                  // bitrate is set only when the checked field matches.
                  case 85:
                    maxInputSize = 4096;
                    if (msData.length == 12) {
                      short channels = (short) ((msData[0] & 0xFF) << 8 | msData[1] & 0xFF);
                      if (channels == 1 || channels == 0x100) {
                        bitrate = header.bytesPerSecond * 8;
                      }

                      mime = "audio/mpeg";
                    } else if (msData.length == 22) {
                      short adpcmCoeffCount = (short) ((msData[1] & 0xFF) << 8 | msData[0] & 0xFF);
                      if (adpcmCoeffCount == 4) {
                        bitrate = header.bytesPerSecond * 8;
                      }

                      mime = "audio/mpeg";
                    } else {
                      // Any other extra length leaves mime null, so the stream is not used.
                      maxInputSize = -1;
                    }

                    if (header.blockAlign != 1 && trackState.streamHeader.sampleSize == 0) {
                      constantSampleDuration = true;
                      audioScaleUs = 1000000L * header.blockAlign;
                    }

                    audioType = AUDIO_TYPE_MP3;
                    mp3Header = new Mp3Header();
                    msData = null;
                    break;
                  case 255:
                    audioType = AUDIO_TYPE_RAW;
                    mime = "audio/mp4a-latm";
                    break;
                  case 8192:
                  case 65534:
                    bitrate = header.bytesPerSecond * 8;
                    audioType = AUDIO_TYPE_AC3;
                    mime = "audio/ac3";
                    break;
                  default:
                    break;
                }

                // A stream without a known mime type or with no channels is dropped and audioTrack
                // stays null.
                if (mime == null || header.channels == 0) {
                  break;
                }

                audioTrack = trackState;
                // Track id 1 is used for video and 2 for audio.
                audioTrack.output = output().track(2);
                long durationUs = trackState.streamHeader.durationUs();
                List<byte[]> initData = msData != null ? Collections.singletonList(msData) : null;
                Format format = Format.createAudioSampleFormat(trackState.streamHeader.type, mime,
                        bitrate, maxInputSize, durationUs, header.channels, header.samplesPerSecond,
                        initData, "eng");

                audioBitrate = bitrate;
                sampleRate = header.samplesPerSecond;
                channelCount = header.channels;
                audioTrack.output.format(format);
              }
              break;
            case "vids":
              // Only the first video stream is used; 40 bytes is the fixed header size VideoHeader
              // reads.
              if (currentTrack != null) {
                break;
              } else if (atomSize < 40) {
                throw new IOException("Invalid video header");
              }

              VideoHeader header = new VideoHeader(input);
              String comp = header.compression.toLowerCase(Locale.US);
              List<byte[]> initData = null;
              float pixelRatio = -1;

              // Whatever follows the fixed header in strf is codec config data.
              int remaining = (int) (end - input.getPosition());
              byte[] mpeg4 = new byte[remaining];
              input.readFully(mpeg4, 0, remaining);

              String mime = null;

              if (CodecUtil.isAvc(comp)) {
                try {
                  ParsableByteArray header2 = new ParsableByteArray(mpeg4);
                  Pair<List<byte[]>, Integer> res = parseAvcConfig(header2);

                  initData = res.first;
                  nalLengthSize = res.second;
                } catch (ParserException e) {
                  Logger.e("Failed to parse NAL: " + e.getMessage());
                  initData = Collections.emptyList();
                  nalLengthSize = 4;
                }

                mime = "video/avc";
              } else if (CodecUtil.isMpeg4(comp)) {
                initData = Collections.singletonList(mpeg4);
                mime = "video/mp4v-es";
              } else if ("mjpg".equals(comp)) {
                mime = "video/x-motion-jpeg";
              } else {
                Logger.w("Unsupported video codec: " + comp);
                throw new ParserException("Unsupported video codec: " + comp);
              }

              currentTrack = trackState;
              currentTrack.output = output().track(1);
              long durationUs = trackState.streamHeader.durationUs();
              if (mime.equals("video/mp4v-es") && remaining > 0) {
                CodecMp4.VideoConfig conf = new CodecMp4.VideoConfig(mpeg4);
                if (conf.success) {
                  pixelRatio = conf.aspectRatio();
                }
              }

              Format format = Format.createVideoSampleFormat(trackState.streamHeader.type, mime, -1, -1, durationUs, header.width, header.height, initData, 0, pixelRatio);

              currentTrack.output.format(format);
              break;
          }

          break;
        case FOURCC_strh:
          // 48 bytes is exactly what StreamHeader reads.
          if (trackState != null && atomSize >= 48) {
            trackState.streamHeader = new StreamHeader(input);
          }
          break;
        case FOURCC_indx:
          // Only type 0 super indexes are used; their entries give the file offsets of the ix
          // chunks.
          if (trackState != null) {
            ChunkHeader chunkHeader = new ChunkHeader(input);
            if (chunkHeader.type != 0) {
              Logger.w("Unsupported indx type: "
                      + chunkHeader.type);
            } else if (!hasRoomForEntries(chunkHeader.count, atomSize, 16)) {
              Logger.w("Invalid indx entry count: " + chunkHeader.count);
            } else {
              int index = chunkHeader.count;
              ChunkHeader.IndexEntry entry = chunkHeader.new IndexEntry();
              // Stores only the 8 byte offset of each entry; advanceIndexCursor later uses these
              // as seek positions.
              trackState.indexTimes = new long[index];
              for (int i = 0; i < index; i++) {
                entry.read(input);
                trackState.indexTimes[i] = entry.offset;
              }
            }
          }
          break;
        case FOURCC_avih:
          // Reads 40 bytes; the rest of the chunk is skipped below.
          mainHeader.read(input);
          break;
        default:
          break;
      }

      // Skips whatever the handler left unread, up to the padded chunk end, so handlers may read
      // only part of a chunk.
      int paddedSize = (int) (nextPosition - input.getPosition());
      if (paddedSize > 0) {
        input.skipFully(paddedSize);
      }

      if (finished) {
        return false;
      }
    }
  }

  /**
   * Reads the SPS and PPS units from an AVC config record starting at byte 4, and returns them
   * with the NAL length size (1, 2 or 4; 3 is rejected). Running past the data becomes a
   * ParserException.
   */
  private static Pair<List<byte[]>, Integer> parseAvcConfig(ParsableByteArray header) throws ParserException {
    try {
      header.setPosition(4);
      int lengthSize = (header.readUnsignedByte() & 3) + 1;
      if (lengthSize == 3) {
        throw new ParserException();
      }
      List<byte[]> result = new ArrayList<>();
      int numSequenceParameterSets = header.readUnsignedByte() & 31;
      for (int i = 0; i < numSequenceParameterSets; i++) {
        result.add(NalUnitUtil.readNalUnit(header));
      }
      int numPictureParameterSets = header.readUnsignedByte();
      for (int j = 0; j < numPictureParameterSets; j++) {
        result.add(NalUnitUtil.readNalUnit(header));
      }
      return Pair.create(result, lengthSize);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new ParserException("Error parsing AVC codec private data");
    }
  }

  private int readUnsignedByte(ExtractorInput input) throws IOException, InterruptedException {
    input.readFully(scratchBytes, 0, 1);
    return scratchBytes[0] & 0xFF;
  }

  // Index chunks start with a 24 byte header followed by the entries
  private static boolean hasRoomForEntries(int count, long chunkSize, int entrySize) {
    // Example: a chunk of 104 bytes with 8 byte entries has room for (104 - 24) / 8 = 10 entries;
    // negative counts fail.
    return count >= 0 && count <= (chunkSize - 24) / entrySize;
  }

  /**
   * Reads ten 32-bit fields and keeps the first and the fifth.
   */
  private class MainHeader {
    int microSecPerFrame;
    int maxBytesPerSecond;

    void read(ExtractorInput input) throws IOException, InterruptedException {
      microSecPerFrame = readInt(input);
      readInt(input);
      readInt(input);
      readInt(input);
      maxBytesPerSecond = readInt(input);
      readInt(input);
      readInt(input);
      readInt(input);
      readInt(input);
      readInt(input);
    }
  }

  /**
   * timeUnits holds the byte offset returned by getPosition, sampleIndex the video frame number,
   * and sampleSize the audio counter passed as samples.
   */
  private static class SeekPoint {
    final long timeUnits;
    final int sampleIndex;
    final int sampleSize;

    SeekPoint(long units, int index, int samples, int size) {
      this.timeUnits = units;
      this.sampleIndex = index;
      this.sampleSize = samples;
    }
  }

  /**
   * Reads the 48 byte stream header and keeps the stream type, scale, rate, length and sampleSize.
   */
  private class StreamHeader {
    String type;
    int scale;
    int rate;
    int length;
    int sampleSize;

    StreamHeader(ExtractorInput input) throws IOException, InterruptedException {
      type = readFourCc(input);
      readFourCc(input);

      readInt(input);
      readUnsignedShort(input);
      readUnsignedShort(input);

      readInt(input);
      scale = readInt(input);
      rate = readInt(input);
      readInt(input);
      length = readInt(input);
      readInt(input);
      readInt(input);
      sampleSize = readInt(input);
    }

    /**
     * Example: length 1500, scale 1, rate 25 gives 60000000 microseconds.
     */
    private long durationUs() {
      return length * (long) scale * 1000000L / rate;
    }
  }

  /**
   * Per-stream state created for each strl list: its header and output, the ix chunk offsets from
   * indx with a cursor into them, and the chunk entries gathered from ix chunks.
   */
  private class TrackState {
    StreamHeader streamHeader;
    TrackOutput output;
    long[] sampleOffsets;
    int[] sampleSizes;
    long[] indexTimes;
    int nextIndexEntry;
    boolean ended;

    /**
     * Appends (offset, size) int pairs, growing both arrays by copying; offsets are relative to
     * pos.
     */
    void appendIndex(long pos, int[] table) {
      int addLength = table.length / 2;
      int oldLength = sampleOffsets != null ? sampleOffsets.length : 0;
      int length = oldLength + addLength;

      if (sampleOffsets != null) {
        long[] newOffsets = new long[length];
        System.arraycopy(sampleOffsets, 0, newOffsets, 0, oldLength);
        sampleOffsets = newOffsets;

        int[] newSizes = new int[length];
        System.arraycopy(sampleSizes, 0, newSizes, 0, oldLength);
        sampleSizes = newSizes;
      } else {
        sampleOffsets = new long[addLength];
        sampleSizes = new int[addLength];
      }

      for (int i = 0; i < addLength; i++) {
        // Example: base 9992 plus entry offset 100 gives 10092, masked to 32 bits.
        sampleOffsets[oldLength + i] = pos + table[i * 2] & 0xFFFFFFFFL;
        sampleSizes[oldLength + i] = table[i * 2 + 1];
      }
    }

    void clearIndex() {
      sampleOffsets = null;
      sampleSizes = null;
    }
  }

  /**
   * Consumes exactly the 24 byte index header that hasRoomForEntries subtracts: 2 + 1 + 1 + 4 + 4
   * + 12 bytes, keeping the type, the entry count and the last 12 bytes.
   */
  private class ChunkHeader {
    byte type;
    int count;
    final byte[] scratch = new byte[12];

    ChunkHeader(ExtractorInput input) throws IOException, InterruptedException {
      readUnsignedShort(input);
      readUnsignedByte(input);
      type = (byte) readUnsignedByte(input);
      count = readInt(input);
      readFourCc(input);
      input.readFully(scratch, 0, scratch.length);
    }

    /**
     * Reads one 16 byte indx entry, matching the entry size checked by hasRoomForEntries.
     */
    private class IndexEntry {
      long offset;

      void read(ExtractorInput input) throws IOException, InterruptedException {
        offset = readLong(input);
        readInt(input);
        readInt(input);
      }
    }
  }

  /**
   * Reads the 40 byte fixed video header and keeps width, height and the compression code.
   */
  private class VideoHeader {
    String compression;
    int width;
    int height;

    VideoHeader(ExtractorInput input) throws IOException, InterruptedException {
      readInt(input);

      width = readInt(input);
      height = readInt(input);

      readUnsignedShort(input);
      readUnsignedShort(input);

      compression = readFourCc(input);

      readInt(input);
      readInt(input);
      readInt(input);
      readInt(input);
      readInt(input);
    }
  }

  /**
   * Reads the 16 byte fixed audio header; the last 16-bit field is skipped.
   */
  private class AudioHeader {
    final int formatTag;
    final int channels;
    final int samplesPerSecond;
    final int bytesPerSecond;
    final int blockAlign;

    AudioHeader(ExtractorInput input) throws IOException, InterruptedException {
      formatTag = readUnsignedShort(input);
      channels = readUnsignedShort(input);
      samplesPerSecond = readInt(input);
      bytesPerSecond = readInt(input);
      blockAlign = readUnsignedShort(input);
      readUnsignedShort(input);
    }
  }
}
