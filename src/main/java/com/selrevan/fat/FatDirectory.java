/*
 * Holds a directory's children in memory, loaded lazily from its cluster chain and rewritten whole
 * after each change. loadEntries parses the 32-byte records once, collecting long-name records
 * until the short record they belong to and building a FileHeader from both. createDirectory,
 * createFile and renameEntry update the entries list along with two lookup sets and then call
 * writeEntries, which resizes the chain to fit every record (plus a label record for the root) and
 * writes it back. removeEntry does not write, so callers such as delete call writeEntries
 * themselves.
 */
package com.selrevan.fat;

import com.elnerel.Xplorf.App;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.selrevan.util.CommonUtilsKt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

abstract public class FatDirectory extends FatItem {
	/**
	 * Holds getKey of every child; createDirectory and createFile refuse a name whose
	 * toLowerCaseRoot form is already here.
	 */
	private final HashSet<String> nameKeys = new HashSet();
	/**
	 * Handed to assignShortName whenever a name is set; addEntry and removeEntry keep it in step
	 * with entries.
	 */
	private final HashSet<String> shortNames = new HashSet();
	/**
	 * Null means not yet loaded; loadEntries reads the disk only while this is null.
	 */
	private List<FatItem> entries;

	public FatDirectory(DosTimes fs, FileHeader entry, int[] clusters) {
		super(fs, entry, clusters);
	}

	/**
	 * Passes null clusters, so getClusters reads the chain from the header's first cluster on
	 * first use.
	 */
	static private final class FatSubdirectory extends FatDirectory {
		private FatDirectory parent;

		public FatDirectory getParent() {
			return parent;
		}

		public FatSubdirectory(DosTimes fs, FileHeader entry, FatDirectory parent) {
			super(fs, entry, null);
			this.parent = parent;
		}

		/**
		 * Only "." and ".." may remain; any other child throws. The parent's records are rewritten
		 * before this directory's clusters are freed by resizing to 0 bytes.
		 */
		public synchronized void delete() throws IOException {
			for (FatItem i : getEntries()) {
				switch (i.getName()) {
					case ".":
					case "..": continue;
				}
				throw new IOException("Directory is not empty");
			}
			getParent().removeEntry(this);
			getParent().writeEntries();
			allocateChain(getClusters(), 0);
		}
	}

	private void addEntry(FatItem e) {
		// Creating the list here also marks a brand-new directory as loaded, so loadEntries never
		// parses the stale contents of its freshly allocated cluster.
		if (entries == null) entries = new ArrayList<>();
		entries.add(e);
		nameKeys.add(e.getKey());
		shortNames.add(e.getEntry().getShortName());
	}

	private void createEntry(FileHeader header) {
		FatItem e;
		if (header.isDirectory()) e = new FatSubdirectory(getFileSystem(), header, this);
		else e = new FatFile(getFileSystem(), header, this);
		addEntry(e);
	}

	synchronized public final FatDirectory createDirectory(String name) throws IOException {
		loadEntries();
		if (nameKeys.contains(CommonUtilsKt.toLowerCaseRoot(name))) throw new IOException("Item already exists");
		FileHeader eh = new FileHeader(name, null);
		eh.assignShortName(name, shortNames);
		eh.addAttributes(16);	// directory
		// Allocates one cluster onto an empty chain; element 0 is the new cluster number.
		int c = getFileSystem().getAllocator().allocate(new int[0], 1)[0];
		eh.setFirstCluster(c);
		FatDirectory d = new FatSubdirectory(getFileSystem(), eh, this);
		addEntry(d);
		// The parent's record is written before the new directory's own records.
		writeEntries();

		FileHeader dot = new FileHeader((String) null, null);
		dot.setShortName(".", "");
		dot.addAttributes(16);
		dot.setFirstCluster(c);
		dot.copyTimes(eh);
		// "." points at the new directory's own cluster.
		d.createEntry(dot);

		FileHeader dotDot = new FileHeader((String) null, null);
		dotDot.setShortName("..", "");
		dotDot.addAttributes(16);
		// ".." of a directory directly under the root points to cluster 0
		int cp = this instanceof FatRoot ? 0 : getEntry().getFirstCluster();
		dotDot.setFirstCluster(cp);
		dotDot.copyTimes(eh);
		d.createEntry(dotDot);
		// Writes the two dot records, 64 bytes, and zero-fills the rest of the cluster whenever 64
		// is not a multiple of the cluster size.
		d.writeEntries();

		return d;
	}

	synchronized public final FatFile createFile(String name, long size, Long time) throws IOException {
		loadEntries();
		if (nameKeys.contains(CommonUtilsKt.toLowerCaseRoot(name))) throw new IOException("Item already exists");
		// file size is stored in 32 bits
		if (size >= 4294967296L) throw new IOException("file size is too big");
		FileHeader eh = new FileHeader(name, time);
		eh.assignShortName(name, shortNames);
		// Starts with no clusters; a size of 0 or more is then allocated through setSize, while a
		// negative size leaves the file empty at cluster 0.
		eh.setFirstCluster(0);
		FatFile f = new FatFile(getFileSystem(), eh, this);
		if (size >= 0) f.setSize(size);
		addEntry(f);
		writeEntries();
		return f;
	}

	/**
	 * Matches names exactly with equals, unlike the lower-cased key check; returns null when
	 * nothing matches.
	 */
	public final FatItem findEntry(String name) throws IOException {
		for (FatItem i : getEntries()) {
			if (Intrinsics.areEqual(i.getName(), name)) return i;
		}
		return null;
	}

	protected final int[] loadEntries() throws IOException {
		int[] chain = getClusters();
		if (entries != null) return chain;
		entries = new ArrayList<>();
		// Reads the whole chain, chainBytes bytes, into one buffer.
		ByteBuffer buf = ByteBuffer.allocate(chainBytes(chain));
		transfer(chain,0, buf,false);

		List<DirEntry> long_entry = new ArrayList<>();
		buf.flip();
		// Stops at the buffer's end or at a record whose first byte is 0; the absolute get peeks
		// without moving the position.
		while (buf.remaining() > 0 && buf.get(buf.position()) != 0) {
			DirEntry de = DirEntry.Companion.read(buf);
			if (de.isLongNameEntry()) {
				long_entry.add(de);
				continue;
			}
			if (de.isVolumeLabel()) {
				if (this instanceof FatRoot) {
					FatRoot r = (FatRoot) this;
					String s = DosTimes.LabelCodec.Companion.decode(de.getData(), 0);
					r.setVolumeLabelRaw(s);
				} else {
					App.Companion.log("volume label in non root dir");
				}
				// long name parts collected so far are kept
				continue;
			} else {
				// A deleted record is skipped, but the clear below still drops any long-name parts
				// gathered for it.
				if (!de.isDeleted()) {
					FileHeader e = FileHeader.Companion.buildHeader(de, long_entry);
					createEntry(e);
				}
			}
			long_entry.clear();
		}



		return chain;
	}

	synchronized public final List<FatItem> getEntries() throws IOException {
		loadEntries();
		List<FatItem> l = entries;
		if (l != null) {
			// A copy is returned, so a caller looping over it, as delete does, is not disturbed by
			// later adds or removes.
			l = CollectionsKt.toList(l);
			if (l != null) return l;
		}
		return CollectionsKt.emptyList();
	}

	/**
	 * Does nothing if the directory was never loaded, and writes nothing to disk.
	 */
	public final void removeEntry(FatItem file) {
		if (entries != null) {
			entries.remove(file);
			nameKeys.remove(file.getKey());
			shortNames.remove(file.getEntry().getShortName());
		}
	}

	/**
	 * Removing first frees the item's old short name in shortNames before assignShortName picks a
	 * new one; an unchanged name returns without writing.
	 */
	public final void renameEntry(FatItem file, String newName) throws IOException {
		if (!Intrinsics.areEqual(file.getName(), newName)) {
			removeEntry(file);
			FileHeader eh = file.getEntry();
			eh.setLongName(newName);
			eh.assignShortName(newName, shortNames);
			addEntry(file);
			writeEntries();
		}
	}

	synchronized public final void writeEntries() throws IOException {
		FatRoot r = (FatRoot) (this instanceof FatRoot ? this : null);

		String volume_label = r != null ? r.getVolumeLabel() : null;

		int eCount = 0;
		if (entries != null) {
			// Sums the records each child's header writes, so a long name adds its extra records.
			for (FatItem i : entries) eCount += i.getEntry().getEntryCount();
		}

		// The root's label takes one more record.
		if (volume_label != null) eCount++;

		// 32 bytes per directory entry
		long bytes = eCount * 32L;
		// loadEntries runs first so children still on disk are loaded before the chain is resized;
		// for 5 records, 160 bytes, and 512-byte clusters the chain becomes 1 cluster.
		int[] chain = allocateChain(loadEntries(), bytes);

		ByteBuffer buf = ByteBuffer.allocate(chainBytes(chain));
		buf.order(ByteOrder.LITTLE_ENDIAN);
		if (volume_label != null) {
			DirEntry de = DirEntry.Companion.createVolumeLabel(volume_label);
			de.writeTo(buf);
		}

		if (entries != null) {
			for (FatItem i : entries) {
				i.getEntry().writeTo(buf);
			}
		}
		// When the records fill the chain exactly no room is left; otherwise zeros follow the last
		// record, which is where loadEntries stops reading.
		if (bytes % getFileSystem().getClusterSize() != 0) {
            while (buf.remaining() != 0) buf.putInt(0);
		}

		// Flip makes the whole written buffer, records and padding, the range that transfer
		// writes.
		buf.flip();
		transfer(chain,0, buf,true);
	}
}
