/*
 * The constructor reads the last 128 bytes of the source once and splits them into fixed fields:
 * title, artist and album of 30 bytes at offsets 3, 33 and 63, the year of 4 at 93, the comment
 * from 97, and the genre byte at 127. After that the fields are plain mutable properties behind
 * the TagInfo getters and setters. Parsing never fills version or frame, so they stay null until
 * set.
 */
package com.selrevan.id3v2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.selrevan.util.CommonUtilsKt;

/**
 * The 128-byte ID3v1 (or v1.1, with a track number) tag at the end of a file.
 */
public final class ID3v1Tag implements TagInfo {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String comment;
    private String track;
    private String genre;
    private String version;
    private TagEntry frame;

    /**
     * Throws FrameSyncException when the source is shorter than a tag or its last 128 bytes do
     * not start with "TAG".
     */
    public ID3v1Tag(StreamSource source) throws IOException {
        long length = source.length();
        if (length < 128) {
            throw new MpegFrameReader.FrameSyncException();
        }
        byte[] b = new byte[128];
        // The stream is requested at length - 128, where the tag has to begin.
        InputStream s = source.openStream(length - 128);
        try {
            CommonUtilsKt.readFully(s, b, 0, 128);
        } finally {
            // Closed in finally so the stream is released even when reading throws.
            s.close();
        }
        if (b[0] != 'T' || b[1] != 'A' || b[2] != 'G') {
            throw new MpegFrameReader.FrameSyncException();
        }
        title = text(b, 3, 30);
        artist = text(b, 33, 30);
        album = text(b, 63, 30);
        // The year is kept as found, with no numeric check.
        year = text(b, 93, 4);
        // v1.1: a zero byte before the last comment byte makes that byte the track number
        if (b[125] == 0 && b[126] != 0) {
            // The comment is cut to 28 bytes here; the byte is masked so a track above 127 stays
            // positive, 200 gives "200".
            comment = text(b, 97, 28);
            track = String.valueOf(b[126] & 0xFF);
        } else {
            // With b[126] also zero, the text still stops at the zero in b[125].
            comment = text(b, 97, 30);
        }
        // 255 means no genre
        if ((b[127] & 0xFF) != 255) {
            // The genre stays its numeric code as text, 17 gives "17", with no name lookup.
            genre = String.valueOf(b[127] & 0xFF);
        }
    }

    // Latin-1 text padded with zeros or spaces; null when empty.
    private static String text(byte[] b, int offset, int len) {
        int end = offset;
        // Stops at the first zero in the field, so any bytes after it are ignored.
        while (end < offset + len && b[end] != 0) {
            end++;
        }
        // trim then strips space padding, so a field of only spaces gives null.
        String s = new String(b, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
        return s.isEmpty() ? null : s;
    }

    @Override
    public void setAlbum(String str) {
        this.album = str;
    }

    @Override
    public void setArtist(String str) {
        this.artist = str;
    }

    @Override
    public void setComment(String str) {
        this.comment = str;
    }

    @Override
    public void setFrame(TagEntry tagEntry) {
        this.frame = tagEntry;
    }

    @Override
    public void setGenre(String str) {
        this.genre = str;
    }

    @Override
    public void setTrack(String str) {
        this.track = str;
    }

    @Override
    public void setVersion(String str) {
        this.version = str;
    }

    @Override
    public void setYear(String str) {
        this.year = str;
    }

    @Override
    public void setTitle(String str) {
        this.title = str;
    }

    @Override
    public String getYear() {
        return this.year;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getTrack() {
        return this.track;
    }

    @Override
    public String getGenre() {
        return this.genre;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public TagEntry getFrame() {
        return this.frame;
    }

    @Override
    public String getArtist() {
        return this.artist;
    }

    @Override
    public String getAlbum() {
        return this.album;
    }
}
