package com.elnerel.Xplorf.entry;

import com.elnerel.Xplorf.FileSystem.BaseFileSystem;

/**
 * The root of an archive shown as a folder: it stands in the listing of the folder holding the
 * archive file and expands into the archive's content. It keeps the archive's MIME type, and may
 * show a title of its own instead of the file name.
 */
public class ArchiveListEntry extends DirEntry implements MimeTyped {
	private String mimeType;
	private String customTitle;
	private boolean installable;
	private boolean locked;
	private int listPosition = -1;

	public ArchiveListEntry(BaseFileSystem fs, long time) {
		super(fs, time);
	}

	protected ArchiveListEntry(ArchiveListEntry e) {
		super(e);
		mimeType = e.mimeType;
		customTitle = e.customTitle;
		installable = e.installable;
		locked = e.locked;
		listPosition = e.listPosition;
	}

	@Override
	public String getMimeType() {
		return mimeType != null ? mimeType : super.getMimeType();
	}

	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public String getDisplayName() {
		return customTitle != null ? customTitle : super.getDisplayName();
	}

	public final String getCustomTitle() {
		return customTitle;
	}

	public final void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}

	/** True for an APK or XAPK that can be installed as well as browsed. */
	public final boolean isInstallable() {
		return installable;
	}

	public final void setInstallable(boolean installable) {
		this.installable = installable;
	}

	public final boolean isLocked() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** Position the entry keeps in its pane's list, or -1 to be sorted with the others. */
	public final int getListPosition() {
		return listPosition;
	}

	public final void setListPosition(int listPosition) {
		this.listPosition = listPosition;
	}

	/** The archive's content is served by the archive's file system, not by the folder holding the archive file. */
	@Override
	public BaseFileSystem getFileSystemOf(ListEntry le) {
		return getFileSystem();
	}

	/** An archive opened inside a folder is a root entry: leaving it closes it. */
	@Override
	public boolean isRootEntry() {
		return getParent() != null;
	}
}
