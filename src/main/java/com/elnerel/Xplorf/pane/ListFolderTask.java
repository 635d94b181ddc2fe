/*
 * Lists the children of one folder in the background and delivers the sorted entries, or the file
 * system error, to a callback. Lister runs the listing and packs the entries and exception into a
 * Pair. ResultPoster forwards that pair to postResults, which unpacks it into applyResults.
 * applyResults marks the folder expandable when it found anything, calls the callback, then
 * handles the error by its type. onBrowserAttached asks the task for a finished result and posts
 * it, and onEntryReplaced keeps the folder reference current.
 */
package com.elnerel.Xplorf.pane;

import com.selrevan.util.BackgroundTask;
import com.selrevan.util.CancelStatus;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.ParagonFileSystem.PluginInstallException;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.ListEntry;

public final class ListFolderTask extends BaseFileSystem.FileAction {
	/**
	 * Not final because onEntryReplaced swaps in the replacement entry.
	 */
	private DirEntry entry;
	private final Pane pane;
	private final kotlin.jvm.functions.Function3<DirEntry, EntryList, BaseFileSystem.FileSystemException, kotlin.Unit> listCallback;
	private final BackgroundTask<kotlin.Pair<EntryList, BaseFileSystem.FileSystemException>> task;

	public ListFolderTask(DirEntry de, String taskName, Pane pane, final kotlin.jvm.functions.Function3<? super DirEntry, ? super EntryList, ? super BaseFileSystem.FileSystemException, kotlin.Unit> onListCompleted) {
		super("Listing folder");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(de, "de");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(taskName, "taskName");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "pane");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onListCompleted, "onListCompleted");
		this.entry = de;
		this.pane = pane;
		// The unchecked cast narrows the wildcard callback type so it can be stored and invoked
		// with concrete arguments.
		this.listCallback = (kotlin.jvm.functions.Function3<DirEntry, EntryList, BaseFileSystem.FileSystemException, kotlin.Unit>) onListCompleted;
		// taskName labels the background task; Lister does the work and ResultPoster receives its
		// Pair.
		this.task = new BackgroundTask<>(new Lister(), null, null, null, false, taskName, null, new ResultPoster(this), 94, null);
	}

	private class Lister extends kotlin.jvm.internal.Lambda<kotlin.Pair<? extends EntryList, ? extends BaseFileSystem.FileSystemException>> implements kotlin.jvm.functions.Function1<CancelStatus, kotlin.Pair<? extends EntryList, ? extends BaseFileSystem.FileSystemException>> {
		public Lister() {
			super(1);
		}

		@Override
		public final kotlin.Pair<EntryList, BaseFileSystem.FileSystemException> invoke(CancelStatus s) {
			kotlin.Pair result;
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "$receiver");
			try {
				// getEntry is read when the worker runs, so a replacement made before that point
				// is the folder that gets listed.
				BaseFileSystem.DirListing dl = new BaseFileSystem.DirListing(ListFolderTask.this.getEntry(), s, pane.getAppState(), true, false);
				ListFolderTask.this.getEntry().getFileSystem().listChildren(dl);
				// Sorting is skipped when cancelled, and the unsorted entries are still returned.
				if (!s.isCancelled()) {
					dl.sort();
				}
				// On success the entries are paired with a null error.
				result = kotlin.TuplesKt.to(dl.getEntries(), null);
			} catch (BaseFileSystem.FileSystemException e) {
				// On failure the exception comes with an empty list, so applyResults always gets a
				// list.
				result = kotlin.TuplesKt.to(new EntryList(), e);
			}
			return result;
		}
	}

	private class ResultPoster extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
		ResultPoster(ListFolderTask listFolder) {
			// Names postResults and its descriptor; invoke reaches it through deliverResults.
			super(1, listFolder, ListFolderTask.class, "postResults", "postResults(Lkotlin/Pair;)V", 0);
		}

		@Override
		public Object invoke(Object obj) {
			deliverResults((kotlin.Pair) obj);
			return kotlin.Unit.INSTANCE;
		}

		public final void deliverResults(kotlin.Pair<EntryList, ? extends BaseFileSystem.FileSystemException> p1) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p1, "p1");
			((ListFolderTask) this.receiver).postResults(p1);
		}
	}

	private final void applyResults(EntryList result, BaseFileSystem.FileSystemException error) {
		// An empty result leaves the expandable flag as it was; it is never cleared here.
		if (!result.isEmpty()) {
			this.entry.setExpandable(true);
		}
		// The callback runs before the error is handled, so for a plugin error it sees the folder
		// before it is collapsed.
		this.listCallback.invoke(this.entry, result, error);
		if (error != null) {
			// Invalid names go to the file system's own handler. Index range errors show the
			// donation prompt with the range bounds. Plugin install errors collapse the folder and
			// launch the plugin. Everything else goes to showListingError.
			if (error instanceof BaseFileSystem.InvalidNameException) {
				this.entry.getFileSystem().onInvalidName((BaseFileSystem.InvalidNameException) error, this.pane, this.entry);
			} else if (error instanceof BaseFileSystem.IndexRangeException) {
				Browser browser = this.pane.getBrowser();
				BaseFileSystem.IndexRangeException rangeException = (BaseFileSystem.IndexRangeException) error;
				Browser.showDonation(browser, rangeException.getStart(), rangeException.getEnd(), "FileSystem");
			} else if (error instanceof PluginInstallException) {
				this.entry.collapse(this.pane);
				PluginInstallException pluginInstallException = (PluginInstallException) error;
				pluginInstallException.launchPlugin(this.pane.getBrowser());
			} else {
				this.entry.getFileSystem().showListingError(this.pane, this.entry, error);
			}
		}
	}

	private final void postResults(kotlin.Pair<? extends EntryList, ? extends BaseFileSystem.FileSystemException> results) {
		applyResults(results.getFirst(), results.getSecond());
	}

	@Override
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onEntryReplaced(ListEntry leNew) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(leNew, "leNew");
		// The replacement is assumed to be a DirEntry.
		this.entry = (DirEntry) leNew;
	}

	@Override
	public void onBrowserAttached(Browser browser) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
		// await(16) can return null, and then nothing is posted.
		kotlin.Pair<EntryList, BaseFileSystem.FileSystemException> results = this.task.await(16);
		if (results != null) {
			postResults(results);
		}
	}

	public final DirEntry getEntry() {
		return this.entry;
	}
}
