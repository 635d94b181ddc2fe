/*
 * Lists folders along a slash-separated path in the background, starting from a given DirEntry and
 * descending into one matching child per segment. The worker collects one Pane.ListPosition per
 * level it lists. The result callback then gets the current entry plus either that list or an
 * InvalidNameException. onEntryReplaced swaps the starting entry, which the worker reads when it
 * begins and the callback reports at the end, and cancel forwards to the BackgroundTask.
 */
package com.elnerel.Xplorf.pane;

import com.selrevan.util.BackgroundTask;
import com.selrevan.util.CancelStatus;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.PaneManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class HierarchyListTask extends BaseFileSystem.FileAction {
	private final boolean recursive;
	private final String path;
	/**
	 * Not final because onEntryReplaced can swap it while the task is pending.
	 */
	private DirEntry currentEntry;
	private final BackgroundTask<Serializable> task;
	private final PaneManager state;

	public final PaneManager getState() {
		return state;
	}

	public HierarchyListTask(DirEntry entry, String pathList, PaneManager state, boolean recursive, final kotlin.jvm.functions.Function3<? super DirEntry, ? super List<Pane.ListPosition>, ? super BaseFileSystem.InvalidNameException, kotlin.Unit> onHierarchyListCompleted) {
		super("Hierarchy lister");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "entry");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pathList, "pathList");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onHierarchyListCompleted, "onHierarchyListCompleted");
		currentEntry = entry;
		this.path = pathList;
		this.state = state;
		this.recursive = recursive;
		task = new BackgroundTask<>(
				new kotlin.jvm.functions.Function1<CancelStatus, Serializable>() {
					@Override
					public Serializable invoke(CancelStatus s) {
						kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "$receiver");
						// arrayList and listOfResults are the same list; the Serializable view is
						// what the worker returns.
						ArrayList arrayList = new ArrayList();
						Serializable listOfResults = arrayList;
						DirEntry dir = currentEntry;
						// walk the path one segment at a time, descending into the matching child folder
						for (String segment : (List<String>) kotlin.text.StringsKt.split(path, new String[]{"/"}, false, 0)) {
							// Without recursive mode, a folder that isn't already expanded ends
							// the walk before it is listed.
							if (!dir.isExpanded() && !recursive) {
								break;
							}
							// Each level is filtered with the pane manager's listing filter.
							BaseFileSystem.DirListing dl = new BaseFileSystem.DirListing(dir, s, getState().getListingFilter(), !recursive, false);
							try {
								dir.getFileSystem().listChildren(dl);
							} catch (BaseFileSystem.InvalidNameException ex) {
								// An invalid name on the first level returns the exception itself
								// so the callback can report it; after that, the levels gathered
								// so far are returned instead.
								return arrayList.isEmpty() ? ex : listOfResults;
							} catch (BaseFileSystem.FileSystemException ex) {
								// Other file system errors end the walk and keep the levels
								// already listed.
								break;
							}
							if (s.isCancelled()) {
								// Cancellation returns null, which the callback receives as
								// neither a list nor an exception.
								return null;
							}
							dl.sort();
							int selectedItem = -1;
							boolean next = false;
							EntryList l = dl.getEntries();
							Pane.ListPosition entry = new Pane.ListPosition(l);
							// "*" keeps the listing without selecting an item
							if (!kotlin.jvm.internal.Intrinsics.areEqual(segment, "*")) {
								// The scan runs from the end, so when several children match
								// case-insensitively, the last one in sorted order is chosen.
								for (int i = l.size() - 1; i >= 0; i--) {
									ListEntry le = (ListEntry) l.get(i);
									if (kotlin.text.StringsKt.equals(le.getName(), segment, true)) {
										// A matching file is selected but not entered, so the walk
										// stops after this level.
										if (le instanceof DirEntry) {
											dir = (DirEntry) le;
											next = true;
										}
										selectedItem = i;
										break;
									}
								}
								// The position stays -1 when no child matches.
								entry.setPosition(selectedItem);
							}
							arrayList.add(entry);
							if (!next) {
								break;
							}
						}
						// Null when no level was listed, for example when the first folder is
						// unexpanded and not recursive.
						return arrayList.isEmpty() ? null : listOfResults;
					}
				},
				null, null, null, false, "List hierarchy", null, new kotlin.jvm.functions.Function1() {
					public final void onResult(Serializable file) {
						// Each cast yields null unless the result is of that type, so a null
						// result gives null for both.
						onHierarchyListCompleted.invoke(HierarchyListTask.this.currentEntry, (List<Pane.ListPosition>) (file instanceof List ? file : null), (BaseFileSystem.InvalidNameException) (file instanceof BaseFileSystem.InvalidNameException ? file : null));
					}

					@Override
					public Object invoke(Object obj) {
						onResult((Serializable) obj);
						return kotlin.Unit.INSTANCE;
					}
				},
				94, null);
	}

	@Override
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onEntryReplaced(ListEntry leNew) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(leNew, "leNew");
		// The replacement is assumed to be a DirEntry.
		this.currentEntry = ((DirEntry) leNew);
	}
}
