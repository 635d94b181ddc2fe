/*
 * Decides the archive format from the seventh signature byte once the first six have matched. 0
 * means RARFMT15, while 1 means RARFMT50 only if the next byte read from the stream is also 0, and
 * that read consumes the byte. Any other value yields null, which the caller rejects.
 */
package com.selrevan.unrar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VersionDetector extends Lambda<RarArchive.ArchiveFormat> implements Function0<RarArchive.ArchiveFormat> {
    final byte[] header;

    final RarArchive.CountingInputStream counter;

    VersionDetector(byte[] header, RarArchive.CountingInputStream counter) {
        super(0);
        this.header = header;
        this.counter = counter;
    }

    @Override
    public final RarArchive.ArchiveFormat invoke() {
        return this.header[6] == 0 ? RarArchive.ArchiveFormat.RARFMT15 : (this.header[6] == 1 && this.counter.read() == 0 ? RarArchive.ArchiveFormat.RARFMT50 : null);
    }
}
