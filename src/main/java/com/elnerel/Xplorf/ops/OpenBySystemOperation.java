/*
 * Opens a list entry with an external app chosen by the system. runOnEntry takes one of four
 * routes. A media-store entry without content URIs is sent as created. A streamable video is
 * served by a local StreamHttpServer. Previewable or content-URI media entries are passed by
 * content URI with read permission. Anything else is first copied to a temp file by
 * CopyToTempTask, whose ChooserCallback launches the chooser. SaveBackTask is the reverse copy: it
 * offers to write a modified temp file back to its source entry.
 */
package com.elnerel.Xplorf.ops;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileContentProvider;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.PaneManager;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ArchiveListEntry;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.utils.StreamHttpServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OpenBySystemOperation extends Operation.IntentOperation {
	private OpenBySystemOperation() {
		super(R.drawable.op_open_by_system, R.string.TXT_OPEN_BY_SYSTEM, "OpenBySystemOperation");
	}

	@Override public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean checked) {
		Intent in = le.createIntent(false, false, null);
		final boolean isMediaStoreFs = le.resolveFileSystem() instanceof MediaStoreFileSystem;
		final App app = browser.getApp();

		// Media-store entries without content URI support keep the intent from createIntent and
		// skip prepareForOpen.
		if (isMediaStoreFs && !app.useContentUri()) {
			browser.prepareIntent(in);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Companion.startChooser(browser, in, getFallbackPriority());
			return;
		}

		app.prepareForOpen();

		if (le.isVideoForStreaming()) {
			try {
				// The server is stored on the app so it stays reachable while the viewer streams,
				// and its URI replaces the intent data. Any failure here is only logged, and no
				// chooser appears.
				StreamHttpServer srv = StreamHttpServer.Companion.create(le, null, null, StreamHttpServer.Companion.getPorts());
				app.setStreamServer(srv);
				Uri uri = srv.getUri();
				in.setDataAndType(uri, le.getMimeType());
				in = Intent.createChooser(in, app.getText(getFallbackPriority()));
				browser.startActivityForResult(in, 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The receiving app reads straight through the entry's content URI, so read permission
			// is granted and no temp copy is made.
			if ((app.useContentUri() && isMediaStoreFs) || le.getCanPreview()) {
				in.setDataAndType(le.getContentUri(), in.getType());
				in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Companion.startChooser(browser, in, getFallbackPriority());
			} else {
				// The task starts itself in its constructor, so the instance need not be kept.
				new CopyToTempTask(browser, in, le, new ChooserCallback(app, browser));
			}
		}
	}

	/**
	 * File entries qualify only when hasActiveIconState holds for the app; archive entries always
	 * qualify, and other entry types never do.
	 */
	@Override public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Operation.Range range) {
		if (le instanceof FileEntry) {
			return ((FileEntry) le).hasActiveIconState(browser.getApp());
		} else if (le instanceof ArchiveListEntry) {
			return true;
		}
		return false;
	}

	/**
	 * Always false while the constant below is false.
	 */
	@Override public boolean isVisible() {
		return enabled;
	}

	private static final boolean enabled = false;
	public static final OpenBySystemOperation INSTANCE = new OpenBySystemOperation();

	/**
	 * Base for copies that work through a snapshot temp file; each subclass supplies that file
	 * through getTempFile.
	 */
	public abstract static class TempFileTask extends CopyToTempOperation {
		public TempFileTask(PaneManager _st, long files_size) {
			super(_st, files_size, false);
		}

		abstract protected PaneManager.FileSnapshot getTempFile();

		/**
		 * The snapshot file is deleted after the base preparation and before any bytes are copied.
		 */
		@Override protected void onBeforeCopy() {
			super.onBeforeCopy();
			getTempFile().delete();
		}
	}

	/**
	 * Copies an entry to an app temp file, then hands the intent, which already points at that
	 * file, to the onCopied callback.
	 */
	public final static class CopyToTempTask extends TempFileTask {
		public PaneManager.FileSnapshot tempFile;
		private final Intent intent;
		private final ListEntry entry;
		private final String fileName;
		private final Function1<? super Intent, Unit> onCopied;

		@Override protected PaneManager.FileSnapshot getTempFile() {
			return tempFile;
		}

		protected String getFileName() {
			return fileName;
		}

		/**
		 * All work happens here. The intent's data is set to the temp path before copying and the
		 * snapshot is recorded. Then the task is executed on the browser, the busy flag is cleared
		 * and the worker is started. An IOException while resolving the temp path only shows an
		 * error, and nothing is copied.
		 */
		public CopyToTempTask(Browser b, Intent in, ListEntry le, Function1<? super Intent, Unit> onCopied) {
			super(b.getPaneManager(), le.getSize());
			intent = in;
			entry = le;
			this.onCopied = onCopied;
			fileName = entry.getName2();
			try {
				String tempFileName = b.getApp().getTempFile(getFileName()).getAbsolutePath();
				Uri uri;
				if (b.getApp().useContentUri()) {
					uri = FileContentProvider.Companion.getFileUri(tempFileName);
				} else {
					uri = Uri.parse("file://" + tempFileName);
				}
				in.setDataAndType(uri, in.getType());
				setTempFile(new PaneManager.FileSnapshot(tempFileName, le));

				execute(b);
				b.setBusy(false);
				getWorker().execute();
			} catch (IOException e) {
				b.showError("Can't copy to temp file: " + CommonUtilsKt.getMessageOrClassName(e));
			}
		}

		@Override protected InputStream openInput() throws IOException {
			return entry.resolveFileSystem().openInputStreamAt(entry, 4);
		}

		@Override protected FileOutputStream openOutput() throws FileNotFoundException {
			return new FileOutputStream(getTempFile());
		}

		@Override protected void bind(AlertDialog dlg) {
			dlg.setMessage(dlg.getContext().getString(R.string.copying_file_to_temp, getFileName()));
		}

		/**
		 * The snapshot becomes the pane manager's current file snapshot before the callback runs,
		 * which ties the opened temp copy to its source entry.
		 */
		@Override protected void onCopySucceeded() {
			getBrowserForDialog().getPaneManager().setCurrentFileSnapshot(getTempFile());
			onCopied.invoke(intent);
		}

		public void setTempFile(PaneManager.FileSnapshot f) {
			tempFile = f;
		}
	}

	/**
	 * Offers to write a changed temp copy back to the source entry taken from the snapshot.
	 */
	public static final class SaveBackTask extends TempFileTask {
		private boolean modified;
		private final PaneManager.FileSnapshot tempFile;
		private final ListEntry entry;
		private final String fileName;

		/**
		 * While modified is true, execute only shows the confirmation dialog. commit clears the
		 * flag and calls execute again, which then falls through to the base execute.
		 */
		@Override public void execute(Browser browser) {
			if (modified) {
				setBrowserForDialog(browser);
				final AlertDialog.Builder builder = new AlertDialog.Builder(browser);
				builder.setTitle(R.string.file_was_modified);

				// The message shows the file name and the parent path of entry.getMinHeight().
				builder.setMessage(getFileName() + "\n" + browser.getString(
						R.string.q_save_file_back, CommonUtilsKt.getParentPath(entry.getMinHeight())));

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dlg) {
						// Cancel and No both delete the temp copy without saving it.
						getTempFile().delete();
					}
				});
				builder.setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dlg, int which) {
						getTempFile().delete();
					}
				});
				builder.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
						setDialog(null);
						finishSave(SaveBackTask.this);
					}
				});

				final Dialog dialog = builder.create();
				// Touching outside does not close the dialog, so only back or a button ends it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else super.execute(browser);
		}

		/**
		 * File systems that need a refresh after writes get onTransferComplete(null) before the
		 * copy.
		 */
		@Override protected void prepare() throws IOException {
			BaseFileSystem fileSystem = entry.resolveFileSystem();
			if (fileSystem.needsRefreshAfterWrite())
				fileSystem.onTransferComplete(null);
		}

		@Override protected OutputStream openOutput() throws IOException {
			// The destination stream is created on the entry's file system, with the temp file's
			// length as the expected size.
			return entry.resolveFileSystem().createNewOutputStream(entry, null, getTempFile().length(), null);
		}

		@Override protected java.io.InputStream openInput() throws FileNotFoundException {
			return new FileInputStream(getTempFile());
		}

		/**
		 * After a successful save the temp copy is deleted and every pane refreshes its directory.
		 */
		@Override protected void onCopySucceeded() {
			getBrowserForDialog().showToast(getBrowserForDialog().getText(R.string.ok));
			getTempFile().delete();
			for (Pane p : getState().getPanes())
				p.refreshDir();
		}

		private void commit() {
			modified = false;
			execute(getBrowserForDialog());
			getWorker().execute();
		}

		/**
		 * The constructor ends by calling execute, so the dialog shows immediately.
		 */
		public SaveBackTask(Browser b, PaneManager.FileSnapshot f) {
			super(b.getPaneManager(), f.length());
			tempFile = f;
			entry = getTempFile().getEntry();
			modified = true;
			fileName = entry.getName2();
			this.execute(b);
		}

		protected String getFileName() {
			return fileName;
		}

		protected PaneManager.FileSnapshot getTempFile() {
			return tempFile;
		}

		public static void finishSave(SaveBackTask task) {
			task.commit();
		}
	}
}
