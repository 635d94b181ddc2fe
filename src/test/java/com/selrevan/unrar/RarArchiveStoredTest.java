package com.selrevan.unrar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import org.junit.Test;

// No free tool here writes RAR files, so the test writes a RAR 4 archive with one stored
// (method 0x30) file from the format's header layout and reads it back with RarArchive.
public class RarArchiveStoredTest {

    // HEAD_CRC, HEAD_TYPE, HEAD_FLAGS, HEAD_SIZE, then the body; HEAD_CRC is the low 16 bits of
    // the CRC32 of everything after it.
    private static byte[] block(int type, int flags, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 2, b.capacity() - 2);
        b.putShort(0, (short) crc.getValue());
        return b.array();
    }

    @Test
    public void storedFileIsListedAndReadBack() throws Exception {
        byte[] data = "Hello from a stored RAR entry.\n".getBytes(StandardCharsets.UTF_8);
        byte[] name = "docs/hello.txt".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);

        ByteBuffer file = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(data.length).putInt(data.length).put((byte) 3).putInt((int) crc.getValue())
                .putInt((44 << 25) | (5 << 21) | (1 << 16) | (12 << 11)).put((byte) 29).put((byte) 0x30)
                .putShort((short) name.length).putInt(0x81A4).put(name);

        ByteArrayOutputStream rar = new ByteArrayOutputStream();
        rar.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        rar.write(block(0x73, 0, new byte[6]));
        rar.write(block(0x74, 0x8000, file.array()));
        rar.write(data);
        rar.write(block(0x7B, 0x4000, new byte[0]));
        final byte[] bytes = rar.toByteArray();

        RarArchive archive = new RarArchive(null, offset -> {
            InputStream s = new ByteArrayInputStream(bytes);
            s.skip(offset);
            return s;
        });
        List<FileHeader> entries = archive.getFileHeaders();
        assertEquals(1, entries.size());
        FileHeader entry = entries.get(0);
        assertEquals("docs/hello.txt", entry.getName());
        assertFalse(entry.isDirectory());
        assertEquals(data.length, entry.getUnpackedSize());

        // Closing after the whole entry was read checks the data against the header's CRC32.
        try (InputStream in = archive.openEntry(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8];
            for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
                out.write(buf, 0, n);
            }
            assertArrayEquals(data, out.toByteArray());
        }
    }
}
