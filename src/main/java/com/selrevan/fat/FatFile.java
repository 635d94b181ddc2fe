/*
 * A regular file whose reads and writes go through FatItem.transfer over its cluster chain,
 * growing the chain when a write runs past the end. Size changes reach only the in-memory header
 * until syncParent or another parent writeEntries call writes the parent's records.
 */
package com.selrevan.fat;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class FatFile extends FatItem {
	private FatDirectory parent;

	public FatDirectory getParent() {
		return parent;
	}

	/**
	 * The chain is taken before the parent record goes, so its clusters can still be freed after
	 * the parent is rewritten.
	 */
	public synchronized void delete() throws IOException {
		int[] chain = getClusters();
		getParent().removeEntry(this);
		getParent().writeEntries();
		allocateChain(chain, 0);
	}

	public final void syncParent() throws IOException {
		getParent().writeEntries();
	}

	public final long getDataSize() {
		return getEntry().getFileSize();
	}

	synchronized public final void readAt(long offset, byte[] buf, int size) throws IOException {
		if (size < 0) throw new IOException("Invalid size: " + size);
		int[] chain = getClusters();
		ByteBuffer bb = ByteBuffer.wrap(buf, 0, size);
		transfer(chain, offset, bb,false);
		// Confirms transfer moved exactly size bytes into the array.
		if (!(bb.position() == size)) throw new IllegalStateException("Check failed.".toString());
	}

	synchronized public final void setSize(long newSize) throws IOException {
		allocateChain(getClusters(), newSize);
		getEntry().setFileSize(newSize);
	}

	synchronized public final void writeAt(long offset, byte[] buf, int size) throws IOException {
		long end = offset + size;
		// Grows but never shrinks: size 100 with 50 bytes written at 80 gives setSize(130).
		if (end > getDataSize()) setSize(end);
		int[] chain = getClusters();
		ByteBuffer bb = ByteBuffer.wrap(buf, 0, size);
		transfer(chain, offset, bb, true);
	}

	public FatFile(DosTimes fs, FileHeader entry, FatDirectory parent) {
		super(fs, entry, null);
		this.parent = parent;
	}
}
