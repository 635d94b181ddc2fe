/*
 * Holds one track's description as built by parseTrak and read by the extractor: a type code,
 * timescale and duration, the media format, the NAL length-field size and edit-list arrays, all in
 * final fields.
 */
package com.selrevan.exoplayer.extractor.mp4;

import com.selrevan.exoplayer.MediaFormat;

public final class Track {
    /**
     * Compared with AtomParsers.getTypeVideo() to find the video track for frame rate and seek
     * snapping.
     */
    private final int type;
    private final long timescale;
    private final long durationUs;
    private final MediaFormat mediaFormat;
    /**
     * Byte count of each NAL unit's length prefix, read into a 4-byte buffer by readSample; -1
     * means samples are copied without NAL rewriting.
     */
    private final int nalUnitLengthFieldLength;

    private final long[] editListMediaTimes;

    private final long[] editListDurations;

    public final long[] getEditListMediaTimes() {
        return this.editListMediaTimes;
    }

    public final long[] getEditListDurations() {
        return this.editListDurations;
    }

    public final MediaFormat getMediaFormat() {
        return this.mediaFormat;
    }

    public final long getDurationUs() {
        return this.durationUs;
    }

    public final int getNalUnitLengthFieldLength() {
        return this.nalUnitLengthFieldLength;
    }

    public final long getTimescale() {
        return this.timescale;
    }

    public final int getType() {
        return this.type;
    }

    public Track(int type, long timescale, long durationUs, MediaFormat mediaFormat, int nalUnitLengthFieldLength, long[] editListMediaTimes, long[] editListDurations) {
        this.type = type;
        this.timescale = timescale;
        this.durationUs = durationUs;
        this.mediaFormat = mediaFormat;
        this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
        this.editListMediaTimes = editListMediaTimes;
        this.editListDurations = editListDurations;
    }
}
