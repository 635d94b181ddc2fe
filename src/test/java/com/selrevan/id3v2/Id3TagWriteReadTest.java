/*
 * Writes an ID3v2 title and artist into a small untagged MP3 through MpegFrameReader.writeWithTag.
 * It then reads the file back to check the tag text, the bit rate, and that the audio follows the
 * tag byte for byte.
 */
package com.selrevan.id3v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric because com.selrevan.util, whose stream helpers the tag code uses, makes a main-looper Handler.
@RunWith(RobolectricTestRunner.class)
public class Id3TagWriteReadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adapts a File to StreamSource. Each openStream call opens a new FileInputStream and skips to
     * pos, leaving the closing to the caller.
     */
    private static StreamSource source(final File f) {
        return new StreamSource() {
            public long length() { return f.length(); }
            public InputStream openStream(long pos) throws IOException {
                InputStream s = new FileInputStream(f);
                s.skip(pos);
                return s;
            }
        };
    }

    @Test
    public void tagWrittenIntoMp3IsReadBack() throws IOException {
        // Untagged audio: ten MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz
        byte[] audio = new byte[10 * 417];
        // Each 417-byte frame (144 × 128000 / 44100, rounded down) gets a four-byte header and is
        // otherwise zero.
        for (int i = 0; i < audio.length; i += 417) {
            audio[i] = (byte) 0xFF; audio[i + 1] = (byte) 0xFB; audio[i + 2] = (byte) 0x90; audio[i + 3] = 0x64;
        }
        File plain = tmp.newFile("plain.mp3");
        Files.write(plain.toPath(), audio);
        ID3v2Tag tag = new ID3v2Tag();
        // The umlaut checks that non-ASCII text survives the round trip.
        tag.setTitle("Stürmische Nacht");
        tag.setArtist("The Testers");
        File tagged = tmp.newFile("tagged.mp3");
        try (FileOutputStream os = new FileOutputStream(tagged)) {
            new MpegFrameReader(source(plain), false).writeWithTag(os, tag, new byte[4096]);
        }
        MpegFrameReader reader = new MpegFrameReader(source(tagged), true);
        assertEquals("Stürmische Nacht", reader.getTag().getTitle());
        assertEquals("The Testers", reader.getTag().getArtist());
        assertEquals(128, reader.getBitRate());
        byte[] written = Files.readAllBytes(tagged.toPath());
        // The tag size marks where the audio begins. The rest of the file must equal the original
        // frames exactly, with nothing added before or after them.
        int tagSize = ((ID3v2Tag) reader.getTag()).getTagSize();
        assertArrayEquals(audio, Arrays.copyOfRange(written, tagSize, written.length));
    }
}
