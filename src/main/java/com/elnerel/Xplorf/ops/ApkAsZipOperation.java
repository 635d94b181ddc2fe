/*
 * Switches how an APK or other zip-based file appears in a pane. A plain file is replaced by a
 * browsable zip root, and an APK with split parts is replaced by a directory listing the base APK
 * and each split as a zip. Either view can be turned back into the plain file entry.
 * canDisplayContextMenuOnEntry decides which direction applies and fills the menu range, and
 * runOnEntry checks it again before swapping the entry in the source pane. The nested split
 * classes build their listing through createZipEntry when the directory is listed.
 */
package com.elnerel.Xplorf.ops;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.DummyFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.FileSystem.ZipFileSystem;
import com.elnerel.Xplorf.FileSystem.ZipFileSystem.ReadOnlyZipFileSystem;
import com.elnerel.Xplorf.entry.ApkFile;
import com.elnerel.Xplorf.entry.ArchiveListEntry;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.ListEntryBase;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ApkAsZipOperation extends Operation {
	/**
	 * Returned by isDefaultEnabled, so the operation starts out disabled.
	 */
	private static final boolean DEFAULT_ENABLED = false;
	public static final ApkAsZipOperation INSTANCE = new ApkAsZipOperation();

	private ApkAsZipOperation() {
		super(R.drawable.op_apk_as_zip, R.string.open_apk_as_zip, "ApkAsZipOperation", 0);
	}

	/**
	 * Builds a locked zip root at list position 0 over the file at le's path, keeping le's path
	 * and MIME type. The entry's own file system is reused only when it is a MediaStoreFileSystem;
	 * otherwise a local file system is chosen for the path. When the chosen file system is not
	 * le's own, the zip is opened read-only.
	 */
	private ArchiveListEntry createZipEntry(ListEntry le) {
		BaseFileSystem fs2 = le.resolveFileSystem();
		if (!(fs2 instanceof MediaStoreFileSystem)) fs2 = null;
		BaseFileSystem fs = (MediaStoreFileSystem) fs2;
		if (fs == null) fs = LocalFileSystem2.Companion.fileSystemFor(le.getPath2(), false);
		ZipFileSystem fs1 = !Intrinsics.areEqual(fs, le.resolveFileSystem()) ? new ReadOnlyZipFileSystem(fs, le.getPath2()) : new ZipFileSystem(fs, le.getPath2());
		File f = new File(le.getPath2());
		// Size and modification time are read with java.io.File on the path, even when a
		// MediaStore file system is used.
		fs1.setFileSize(f.length());
		ZipFileSystem.ZipRootEntry e = fs1.createRootEntry(f.lastModified());
		e.setLocked(true);
		e.setListPosition(0);
		e.setPath(le.getPath2());
		e.setMimeType(le.getMimeType());
		return e;
	}

	@Override
	public void runOnEntry(final Browser browser, Pane srcPane, Pane dstPane, final ListEntry le, boolean other) {
		// Runs the same test as the menu, so an action on an entry that no longer qualifies does
		// nothing.
		if (!canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null)) return;

		DirEntry parent = le.getParent();
		// Entries without a parent are left unchanged.
		if (parent != null) {
			if (le instanceof ApkFile && ((ApkFile) le).hasSplitApks()) {
				DirEntry zipE = new SplitApkEntry(browser.getApp(), (ApkFile) le);
				JSONObject js = new JSONObject();
				DirEntry.Properties p = new DirEntry.Properties(js);
				String[] aList = ((ApkFile) le).getApplicationInfo().splitPublicSourceDirs;
				// The count is the number of public split paths plus one for the base APK: two
				// splits give 3, and a null array gives 1.
				p.setNumFiles((aList != null ? aList.length : 0) + 1);
				zipE.fromJson(js);

				srcPane.replaceEntry(le, zipE);
				srcPane.selectDir(zipE);
				srcPane.goToDir(zipE);
			} else
			if (le instanceof SplitApkEntry) {
				((SplitApkEntry) le).detachFrom(srcPane);
				ListEntry e = ((SplitApkEntry) le).getApkEntry();
				e.setParent(parent);
				srcPane.replaceEntry(le, e);
				srcPane.selectDir(parent);
			} else if (le instanceof FileEntry) {
				// Any other qualifying file, such as an APK without splits or a jar that passed
				// the signature check, is opened as a zip root titled with the file's display
				// name.
				ArchiveListEntry e = createZipEntry(le);
				e.setCustomTitle(le.getDisplayName());
				srcPane.replaceEntry(le, e);
				srcPane.selectDir(e);
				srcPane.goToDir(e);
			} else if (le instanceof ArchiveListEntry) {
				ArchiveListEntry ae = (ArchiveListEntry) le;
				// Reverting a zip view detaches the archive, then rebuilds a plain file entry from
				// its path and size in the parent's file system.
				ae.detachFrom(srcPane);

				BaseFileSystem fs = parent.getFileSystem();
				FileEntry e;
				// An APK needs a LocalFileSystem so that newEntry can create the entry for the
				// path; any other file system only shows an error.
				if (Intrinsics.areEqual("apk", le.getExtension())) {
					if (!(fs instanceof LocalFileSystem)) {
						App.Companion.showError(browser, "Invalid file system " + fs.getTypeName(), true);
						return;
					}
					e = ((LocalFileSystem) fs).newEntry(le.getPath2());
				} else
					e = new FileEntry(fs);
				e.setSize(le.getSize());
				e.setTime(ae.getLength());
				e.setPath(le.getPath2());
				// The MIME type is worked out again for the rebuilt entry, not copied from the
				// archive.
				e.resolveMimeType();

				srcPane.replaceEntry(le, e);
				srcPane.selectDir(parent);
			}
		}
	}

	@Override
	public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Operation.Range range) {
		// A local entry with the APK MIME type qualifies only if the file still exists, and it
		// sets the end of the range. The other listed extensions qualify only when their first
		// four bytes are the zip signature.
		if (le instanceof FileEntry) {
			if (le.getFileSystem() instanceof LocalFileSystem) {
				if (Intrinsics.areEqual(((FileEntry) le).getMimeType(), "application/vnd.android.package-archive")) {
					if (range != null) range.setEnd(R.drawable.op_apk_as_zip);
					return new File(le.getPath2()).exists();
				}
				String ext = le.getExtension();
				if (ext != null) {
					switch (ext) {
						case "ipa":
						case "jar":
						case "aar":
						case "docx":
						case "xlsx": {
							try {
								InputStream in = le.openStream();
								Throwable cause = null;
								try {
									byte[] b = new byte[4];
									CommonUtilsKt.readFully(in, b);
									// zip local file header signature "PK\3\4"
									return b[0] == 'P' && b[1] == 'K' && (b[2] & 0xFF) == 3 && (b[3] & 0xFF) == 4;
								} catch (Throwable t) {
									cause = t;
									throw t;
								} finally {
									// closeFinally closes the stream and attaches any close
									// failure to an earlier throwable, like try-with-resources.
									CloseableKt.closeFinally(in, cause);
								}
							} catch (IOException e) {
								// An unreadable file prints its trace and falls through to false.
								e.printStackTrace();
							}
							break;
						}
					}
				}
			}
		} else if (le instanceof ArchiveListEntry) {
			// A zip view inside a split listing cannot be reverted by itself; the split directory
			// is reverted instead.
			if (le.getParent() instanceof SplitApkEntry) return false;

			if (le.resolveFileSystem() instanceof LocalFileSystem) { // Only for files in local file systems
				String ext = le.getExtension();
				if (Intrinsics.areEqual(ext, "apk")) {
					if (range != null) range.setStart(R.string.zip_back_to_apk);
					return true;
				}
			}
		} else if (le instanceof SplitApkEntry) {
			if (range != null) range.setStart(R.string.zip_back_to_apk);
			return true;
		}
		return false;
	}

	@Override
	public boolean isDefaultEnabled() {
		return DEFAULT_ENABLED;
	}

	/**
	 * Directory entry standing for an APK with split parts. It takes its display name from the
	 * APK, and its contents come from SplitApkFileSystem.
	 */
	private static final class SplitApkEntry extends ListEntryBase {
		private final ApkFile apkEntry;

		public SplitApkEntry(App app, ApkFile ae) {
			super(new SplitApkFileSystem(app, ae));

			this.apkEntry = ae;
			setPath(ae.getPath2());
		}

		public final ApkFile getApkEntry() {
			return this.apkEntry;
		}

		@Override
		public void setSubtitle(PaneItemHolder vh, CharSequence subTitle) {
			// A null subtitle falls back to the APK's styled label.
			if (subTitle == null) subTitle = this.apkEntry.getStyledLabel();
			super.setSubtitle(vh, subTitle);
		}

		@Override
		public String getDisplayName() {
			return this.apkEntry.getDisplayName();
		}

		/**
		 * File system that only lists: first the base APK through createZipEntry, then each split
		 * source path as a zip carrying the APK MIME type.
		 */
		private static final class SplitApkFileSystem extends DummyFileSystem {
			private final ApkFile apkEntry;
			private final String title;

			public SplitApkFileSystem(App app, ApkFile ae) {
				super(app);
				this.apkEntry = ae;
				this.title = "Split APK";
			}

			@Override
			public String getTypeName() {
				return this.title;
			}

			@Override
			protected void listDirectory(final BaseFileSystem.DirListing lister) {
				lister.addEntry(ApkAsZipOperation.INSTANCE.createZipEntry(this.apkEntry));

				String[] a = this.apkEntry.getApplicationInfo().splitSourceDirs;
				// With a null split array, only the base APK is listed.
				if (a != null) {
					for (String p : a) {
						// Chooses the file system the same way createZipEntry does, but split zips
						// are always read-only and are not locked.
						BaseFileSystem fs2 = this.apkEntry.resolveFileSystem();
						if (!(fs2 instanceof MediaStoreFileSystem)) fs2 = null;
						BaseFileSystem fs = (MediaStoreFileSystem) fs2;
						if (fs == null) fs = LocalFileSystem2.Companion.fileSystemFor(p, false);
						ReadOnlyZipFileSystem fs1 = new ReadOnlyZipFileSystem(fs, p);
						File f = new File(p);
						fs1.setFileSize(f.length());
						ZipFileSystem.ZipRootEntry e = fs1.createRootEntry(f.lastModified());
						e.setPath(p);
						e.setMimeType("application/vnd.android.package-archive");
						lister.addEntry(e);
					}
				}
			}
		}
	}
}
