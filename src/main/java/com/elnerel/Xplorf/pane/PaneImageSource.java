/*
 * Adapts a list of ListEntry items to the image viewer's ImageSource.ImageList. It answers counts,
 * names, URIs, thumbnails and streams by position, and acts on the item at the current index. An
 * optional Pane enables marking, where setCurrentMarked updates the entry's flag, the pane's
 * marked collection and the pane display together. Rename and delete go through each entry's own
 * file system, and only on success change the local entry or list. The list passed in is kept as
 * the items field, so deletions here remove from that same list.
 */
package com.elnerel.Xplorf.pane;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.ImgViewer.ImageSource;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ImageEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ThumbnailCache.Thumbnail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PaneImageSource extends ImageSource.ImageList {
	public PaneImageSource(App app, Pane pane) {
		// Starts with a new empty list.
		this(app, new ArrayList(), pane);
	}

	public PaneImageSource(App app, List<ListEntry> list) {
		// A null pane disables marking: supportsMarking returns false and setCurrentMarked does
		// nothing.
		this(app, list, (Pane) null);
	}

	public PaneImageSource(App app, List<ListEntry> list, Pane pane) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(app, "app");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "list");
		this.app = app;
		this.items = list;
		this.pane = pane;
	}

	/**
	 * All current-item methods need getCurrentIndex to be within items; otherwise List.get throws.
	 */
	private ListEntry currentItem() {
		return getItem(getCurrentIndex());
	}

	private final Pane pane;
	private final App app;
	private final java.util.List<ListEntry> items;

	public final java.util.List<ListEntry> getItems() {
		return items;
	}

	protected final ListEntry getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public boolean supportsMarking() {
		return pane != null;
	}

	@Override
	public boolean renameCurrent(String str) {
		try {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "newName");
			ListEntry entry = currentItem();
			boolean rename = entry.getFileSystem().renameEntry(entry, str);
			// The local name changes only when the file system reports success.
			if (rename) {
				entry.setName(str);
			}
			return rename;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public int getModifyMode() {
		ListEntry currentItem = currentItem();
		BaseFileSystem fileSystem = currentItem.getFileSystem();
		// Modes: 0 means not editable, 1 means editable on the local file system, 2 means editable
		// on any other file system.
		if (!fileSystem.isEditable(currentItem)) {
			return 0;
		}
		return fileSystem instanceof LocalFileSystem ? 1 : 2;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public String getCurrentName() {
		return currentItem().getName();
	}

	@Override
	public Uri getCurrentFileUri() {
		// The URI treats the entry path as a local file, whatever file system the entry belongs
		// to.
		return Uri.fromFile(new File(currentItem().getPath()));
	}

	@Override
	public String getResourcePath(int position) {
		ListEntry entry = getItem(position);
		// Entries that aren't ImageEntry have no resource path, so the result is null;
		// getDimensions likewise returns 0 for them.
		if (!(entry instanceof ImageEntry)) {
			entry = null;
		}
		ImageEntry imageEntry = (ImageEntry) entry;
		if (imageEntry != null) {
			return imageEntry.getResourcePath();
		}
		return null;
	}

	@Override
	public Uri getUri(int position) {
		return getItem(position).getContentUri();
	}

	@Override
	public int getDimensions(int position) {
		ListEntry entry = getItem(position);
		if (!(entry instanceof ImageEntry)) {
			entry = null;
		}
		ImageEntry imageEntry = (ImageEntry) entry;
		if (imageEntry != null) {
			return imageEntry.getDimensions();
		}
		return 0;
	}

	@Override
	public Drawable loadThumbnail(int position, int width, int height) {
		ListEntry entry = getItem(position);
		// Returns null when the app's thumbnail cache has no thumbnail for the entry.
		Thumbnail t = app.getThumbnailCache().getThumbnail(entry, null);
		if (t != null) {
			return t.getDrawable();
		}
		return null;
	}

	@Override
	public void setCurrentMarked(boolean mark) {
		if (pane == null) {
			return;
		}
		FileEntry entry = getFileEntry(getCurrentIndex());
		// Acts only on a FileEntry whose mark actually changes, so repeated calls never add the
		// same entry to the marked collection twice.
		if (entry != null && entry.isMarked() != mark) {
			entry.setMarked(mark);
			if (mark) {
				pane.getMarked().add(entry);
			} else {
				pane.getMarked().remove(entry);
			}
			// Tells the pane to redraw the entry for the Mark reason.
			pane.updateEntry(entry, Pane.UpdateReason.Mark);
		}
	}

	@Override
	public boolean deleteCurrent() {
		ListEntry entry = currentItem();
		// On a failed delete the list stays unchanged.
		if (!entry.getFileSystem().deleteQuietly(entry, true)) {
			return false;
		}
		// Later items shift down by one, so the same index now names the following item.
		this.items.remove(getCurrentIndex());
		return true;
	}

	@Override
	public FileEntry getFileEntry(int index) {
		ListEntry le = getItem(index);
		if (!(le instanceof FileEntry)) {
			le = null;
		}
		return (FileEntry) le;
	}

	@Override
	public kotlin.Pair<InputStream, Long> openStream(int position, boolean seekable) throws IOException {
		// Only the upper bound is checked; a negative position fails inside List.get.
		if (position >= getCount()) {
			throw new IOException("Invalid entry");
		}
		ListEntry le = getItem(position);
		BaseFileSystem fs = le.resolveFileSystem();
		// Entries whose file system needs the network cannot be opened on the UI thread, so this
		// throws before any stream is opened.
		if (fs.getRequiresNetwork() && App.isUiThread()) {
			throw new NetworkOnMainThreadException();
		}
		// The pair holds the opened stream and the entry's size.
		return kotlin.TuplesKt.to(fs.openInputStreamAt(le, seekable ? 4 : 2), le.getSize());
	}

	// rethrows checked exceptions from renaming without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
