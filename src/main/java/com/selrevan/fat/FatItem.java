/*
 * Shared base for files and directories, holding the header, the DosTimes instance and a cached
 * cluster chain. getClusters loads the chain lazily from the header's first cluster, and
 * allocateChain and resizeChain grow or shrink it through the allocator while keeping the cache
 * and the header's first cluster in step. transfer turns a byte position into a chain index and an
 * offset and moves data through the allocator's ClusterIo one cluster-sized piece at a time.
 */
package com.selrevan.fat;

import com.selrevan.util.CommonUtilsKt;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class FatItem {
	private final FileHeader entry;
	private final DosTimes fileSystem;
	private int[] clusters;

	// data area starts with cluster 2
	private long byteOffset(int cluster, int pos) {
		// Masking reads the cluster number as unsigned; cluster 5, 4096-byte clusters and pos 10
		// give dataStart + 3*4096 + 10.
		return fileSystem.getBoot().getDataStart() + ((cluster & 0xFFFFFFFFL) - 2) * fileSystem.getClusterSize() + pos;
	}

	private int[] resizeChain(int[] chain, int reqNewClusters) throws IOException {
		int oldClusters = chain.length;
		int[] newChain;
		if (reqNewClusters == oldClusters) return chain;
		else if (reqNewClusters > oldClusters) newChain = fileSystem.getAllocator().allocate(chain, reqNewClusters - oldClusters);
		else newChain = fileSystem.getAllocator().release(chain, oldClusters - reqNewClusters);
		clusters = newChain;
		// An empty chain stores first cluster 0.
		entry.setFirstCluster(newChain.length == 0 ? 0 : newChain[0]);
		return newChain;
	}

	public final int chainBytes(int[] chain) {
		return chain.length * fileSystem.getClusterSize();
	}

	public abstract void delete() throws IOException;

	public final FileHeader getEntry() {
		return entry;
	}

	protected final DosTimes getFileSystem() {
		return fileSystem;
	}

	public final String getName() {
		return entry.getName();
	}

	public final String getKey() {
		return CommonUtilsKt.toLowerCaseRoot(getName());
	}

	public abstract FatDirectory getParent();

	/**
	 * Cached after the first call; only a null field triggers a lookup.
	 */
	synchronized public final int[] getClusters() throws IOException {
	    int[] c = clusters;
	    if (c == null) {
	    	c = fileSystem.getAllocator().getChain(entry.getFirstCluster());
			this.clusters = c;
		}
		return c;
	}

	public final long getSize() {
		long size = entry.getFileSize();
		return size;
	}

	/**
	 * Moves buf.remaining() bytes, applying position % cs only to the first piece; with cs 512,
	 * position 700 and 400 bytes, it does 324 bytes in chain[1] from offset 188, then 76 bytes in
	 * chain[2] from 0. Each piece sets the buffer limit, and a chain that runs out throws
	 * EOFException.
	 */
	public final void transfer(int[] chain, long position, ByteBuffer buf, boolean out) throws IOException {
		int remaining = buf.remaining();
		int cs = fileSystem.getClusterSize();
		if (cs == 0) throw new IOException("Invalid cluster size: 0");

		int chain_idx = (int) (position / cs);
		int chain_pos = (int) (position % cs);
			DosTimes.ClusterIo io = fileSystem.getAllocator().getIo();
			while (remaining > 0) {
			    int pos = chain_pos;
			    chain_pos = 0;
				int toRead = Math.min(remaining, cs - pos);
				buf.limit(buf.position() + toRead);
				if (chain_idx >= chain.length) {
					throw new EOFException("Reading beyond file size");
				}
				int cluster = chain[chain_idx++];
				long offset = byteOffset(cluster, pos);
				if (out) {
					io.write(offset, buf);
				} else {
					io.read(offset, buf);
				}
				remaining -= toRead;
			}
	}
	public final int[] allocateChain(int[] chain, long newSize) throws IOException {
		// Rounds up: 0 bytes give 0 clusters, 1 gives 1, and 1025 with 512-byte clusters gives 3.
		int newClusters = (int) ((newSize + fileSystem.getClusterSize() - 1) / fileSystem.getClusterSize());
		return resizeChain(chain, newClusters);
	}

	public final void rename(String newName) throws IOException {
		getParent().renameEntry(this, newName);
	}

	public String toString() {
		return getName();
	}

	public FatItem(DosTimes fs, FileHeader entry, int[] clusters) {
		fileSystem = fs;
		this.entry = entry;
		this.clusters = clusters;
	}
}
