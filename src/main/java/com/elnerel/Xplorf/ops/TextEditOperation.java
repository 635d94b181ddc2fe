/*
 * Opens a file entry for text editing, either in an external editor through ACTION_EDIT or in the
 * app's own TextEditor activity. canDisplayContextMenuOnEntry decides which entries qualify, and
 * runOnEntry rechecks it before building the intent. The operation is never offered for a
 * multi-item selection.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;

import com.ralrevel.MimeUtils;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.FileSystem.RootFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.TextEditor;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Objects;

public final class TextEditOperation extends Operation.IntentOperation {
	public static final TextEditOperation INSTANCE = new TextEditOperation();

	private TextEditOperation() {
		super(R.drawable.op_text_edit, R.string.edit_text, "TextEditOperation");
	}

	@Override
	public void runOnEntry(@NotNull Browser browser, @NotNull Pane srcPane, @Nullable Pane dstPane, @NotNull ListEntry le, boolean fromMenu) {
		if (!canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null)) return;
		FileEntry fe = (FileEntry) le;

		Intent intent;
		// The external route is used only when the viewerText setting is off and the file is on
		// LocalFileSystem; it passes the file system's URI for the entry, while TextEditor
		// receives the entry's content URI.
		if (!browser.getApp().getConfig().getViewerText() && fe.getFileSystem() instanceof LocalFileSystem) {
			intent = new Intent(Intent.ACTION_EDIT);
			intent.setDataAndType(fe.getFileSystem().getUriForEntry(fe), fe.getMimeType());
		} else {
			intent = new Intent(browser, TextEditor.class);
			intent.setDataAndType(fe.getContentUri(), fe.getMimeType());
		}
		// Launches through IntentOperation's startActivitySafe helper, not a plain startActivity.
		IntentOperation.Companion.startActivitySafe(browser, intent);
	}

	@Override
	public boolean canDisplayContextMenuOnEntry(@NotNull Browser browser, @NotNull Pane srcPane, @Nullable Pane pane, @NotNull ListEntry le, @Nullable Range range) {
		// The checks run in order: root file system entries qualify at once, skipping the recycle
		// bin, parent-deletable and MIME checks below.
		if (!(le instanceof FileEntry)) return false;
		BaseFileSystem fs = le.getFileSystem();
		if (fs instanceof RootFileSystem) return true;
		if (fs instanceof MediaStoreFileSystem) {
			if (((MediaStoreFileSystem) fs).isInRecycleBin(le)) return false;
		}
		DirEntry parent = le.getParent();
		// The parent directory must be deletable on this file system; an entry with no parent
		// skips this check.
		if (parent != null && !fs.canDelete(parent)) return false;

		String s = MimeUtils.getTopType(((FileEntry) le).getMimeType());
		// Passes when MimeUtils.getTopType yields null or exactly "text", so an entry whose MIME
		// type gives any other top type is rejected.
		return s == null || Objects.equals(s, "text");
	}

	@Override
	public boolean canRunOnSelection(@NotNull Browser browser, @NotNull Pane srcPane, @NotNull Pane dstPane, @NotNull List<? extends Selectable> selection) {
		return false;
	}
}
