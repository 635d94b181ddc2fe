/*
 * Records the stream offset where one archive block ends, so the header walk knows where the next
 * block starts.
 */
package com.selrevan.unrar;

public class ArchiveBlock {
    private final long endOffset;

    public ArchiveBlock(long endOffset) {
        this.endOffset = endOffset;
    }

    public final long getEndOffset() {
        return this.endOffset;
    }
}
