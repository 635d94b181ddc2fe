package com.elnerel.Xplorf.entry;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;

/**
 * An archive root whose tree is kept in memory by its file system; it remembers which rewrite of
 * the archive (the file system's rootChange count) its content belongs to.
 */
public class ArchiveDirEntry extends ArchiveListEntry {
	private long rootChange;

	public ArchiveDirEntry(BaseFileSystem fs, long time) {
		super(fs, time);
	}

	public final long getRootChange() {
		return rootChange;
	}

	public final void applyRootChange(long change) {
		rootChange = change;
	}
}
