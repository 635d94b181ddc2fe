/*
 * Toggles the details panel shown under a single entry or under a selection of several entries in
 * a pane. Each run first closes the pane's disk map. It then either closes any open context
 * belonging to the targets or inserts a new one: ContextTabs for one entry, a SelectionPage for
 * several. The display checks hide the item when a context is already open right after the entry,
 * using findContextFor from PaneOperation.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.MessageEntry;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.context.ContextPageSelection;
import com.elnerel.Xplorf.context.ContextTabs;
import com.elnerel.Xplorf.context.Id3TagsPage;
import com.elnerel.Xplorf.context.SelectionPage;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.LevelItem;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.MimeTyped;
import com.elnerel.Xplorf.entry.Selectable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ContextOperation extends PaneOperation {
	@Override public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean applyToMarks) {
		srcPane.getDiskMap().close();
		// closeContextIfOpen returns false when le had no open context, and only then is a new
		// ContextTabs opened. Running twice on the same entry therefore opens the panel and then
		// closes it.
		if (srcPane.closeContextIfOpen(le) == false)
			srcPane.openContext(new ContextTabs(srcPane, le));
	}

	@Override protected void runOnSelection(Browser browser, final Pane srcPane, Pane dstPane, final List<? extends Selectable> selection, boolean applyToMarks) {
		srcPane.getDiskMap().close();
		// A one-item selection is routed through runOnEntry so it gets the single-entry tabs. An
		// empty selection does nothing beyond closing the disk map.
		if (selection.size() == 1) {
			Selectable e0 = (Selectable) CollectionsKt.first(selection);
			runOnEntry(browser, srcPane, dstPane, e0.asEntry(), applyToMarks);
		} else if (!selection.isEmpty()) {
			final EntryList entries = toEntries(selection);
			// applyToSelection closes every open context among the entries. A new selection page
			// is inserted only if none was open, which makes the action a toggle.
			if (applyToSelection(srcPane, entries) == false) {
				srcPane.insertSelectedEntry(entries, true, new Function1<LevelItem.Anchor, LevelItem>() { @Override public LevelItem invoke(LevelItem.Anchor ai) {
					ArrayList tabs = new ArrayList();
					tabs.add(ContextPageSelection.Companion.getTEMPLATE());
					ArrayList<MimeTyped> typed = new ArrayList<>();
					for (Selectable sel : selection) {
						MimeTyped sm = sel instanceof MimeTyped ? (MimeTyped)sel : null;
						if (sm != null) typed.add(sm);
					}
					// Items that are not MimeTyped are skipped. The ID3 tab is added only when the
					// remaining MIME types collapse to exactly one value, "audio/mpeg". For
					// example, three MP3 files give {audio/mpeg} and get the tab, while an MP3
					// plus a JPEG give two types and keep only the template tab.
					ArrayList<String> mimes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(typed, 10));
					for (MimeTyped it : typed) mimes.add(it.getMimeType());
					Set<String> mimeTypes = CollectionsKt.toSet(mimes);
					if (mimeTypes.size() == 1) {
						String mime = (String) CollectionsKt.first(mimeTypes);
						if (Intrinsics.areEqual(mime, "audio/mpeg"))
							tabs.add(Id3TagsPage.Companion.getDescriptor());
					}
					return new SelectionPage(srcPane, ai, entries, tabs);
				}});
			}
		}
	}

	@Override public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range rangeHint) {
		if (!(le instanceof Selectable) || le instanceof MessageEntry)
			return false;

		return findContextFor(srcPane, le) == null;
	}

	@Override public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection, Range rangeHint) {
		// With several items, the menu entry shows only when none of them already has an open
		// context.
		if (selection.size() == 1)
			return canDisplayContextMenuOnEntry(browser, srcPane, dstPane, ((Selectable) CollectionsKt.first(selection)).asEntry(), rangeHint);
		for (Selectable se : selection) {
			if (findContextFor(srcPane, se.asEntry()) != null)
				return false;
		}
		return true;
	}

	private ContextOperation() {
		super(R.drawable.op_context_details, R.string.TXT_SHOW_DETAILS, "ContextOperation", 0);
	}

	public static final ContextOperation INSTANCE = new ContextOperation();
}
