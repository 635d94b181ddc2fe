/*
 * Root directory whose chain starts at the boot's root cluster, plus a volume label kept in memory
 * that writeEntries stores as an extra record. It cannot be deleted and has no parent.
 */
package com.selrevan.fat;

import kotlin.text.StringsKt;

import java.io.IOException;

public final class FatRoot extends FatDirectory {
	// volume label is at most 11 characters
	public final void setVolumeLabel(String v) throws IOException {
		synchronized (this) {
			loadEntries();
			volumeLabel = StringsKt.take(v, 11);
			writeEntries();
		}
	}

	/**
	 * loadEntries may replace this through setVolumeLabelRaw; writeEntries adds a label record
	 * whenever it is non-null, even when empty.
	 */
	private String volumeLabel = "";

	public final String getVolumeLabel() throws IOException {
		synchronized (this) {
			// Loading first lets a label stored on disk replace the initial empty value before it
			// is returned.
			loadEntries();
			String v = volumeLabel;
			return v;
		}
	}

	public final void setVolumeLabelRaw(String raw) {
		volumeLabel = raw;
	}

	public void delete() {
		cantDelete();
	}

	public Void cantDelete() {
		throw new IllegalStateException("Can't delete");
	}

	public FatDirectory getParent() {
		throw new IllegalStateException("No parent");
	}

	public FatRoot(DosTimes fs) throws IOException {
		super(fs, new FileHeader((String) null, null), fs.getAllocator().getChain(fs.getBoot().getRootCluster()));
	}
}
