package com.selrevan.unrar;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.BlockHeader;
import com.github.junrar.unpack.ComprDataIO;
import com.github.junrar.unpack.Unpack;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacker for RAR 2.9 to 4.x data (LZ, PPMd and the VM filters). The decoding is done by junrar's
 * {@link Unpack}, which reads the packed data and hands its output over through {@link DataIO}.
 */
public final class Unpack29 extends UnpackTables {

    private final Unpack unpack;
    private boolean solid;

    public Unpack29(FileHeader f, InputStream s) {
        super(f, s);
        try {
            unpack = new Unpack(new DataIO());
            unpack.init(null);
            start(f);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void start(FileHeader f) {
        solid = f.isSolid();
        unpack.setDestSize(getUnpackSize());
        // A new file starts from the beginning of junrar's loop instead of resuming it.
        unpack.setSuspended(false);
    }

    @Override
    public void reset(FileHeader header, InputStream input) {
        super.reset(header, input);
        start(header);
    }

    @Override
    protected void decodeBlock() throws IOException {
        try {
            unpack.doUnpack(29, solid);
        } catch (RarException e) {
            throw new IOException(e);
        }
        // junrar returns unfinished only when it was suspended after writing a block.
        if (unpack.isFileExtracted()) {
            setFinished(true);
        }
    }

    /**
     * Reads the packed data of the current file and queues junrar's output; each write suspends
     * junrar, so one decodeBlock call yields at most one window of output.
     */
    private final class DataIO extends ComprDataIO {

        DataIO() throws IOException {
            super(null);
            try {
                // junrar asks the sub header whether the file is stored (method 0x30); the
                // data here is always compressed, so a bare file header (type 0x74) with method
                // 0x33 is given.
                byte[] base = {0, 0, 0x74, 0, 0, 0, 0};
                byte[] head = new byte[22];
                head[14] = 0x33;
                head[15] = 1;
                head[21] = 'x';
                setSubHeader(new com.github.junrar.rarfile.FileHeader(
                        new BlockHeader(new BaseBlock(base), new byte[4]), head));
            } catch (RarException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int unpRead(byte[] addr, int offset, int count) throws IOException {
            return readPacked(addr, offset, count);
        }

        @Override
        public void unpWrite(byte[] addr, int offset, int length) {
            addPending(addr, offset, length);
            unpack.setSuspended(true);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
