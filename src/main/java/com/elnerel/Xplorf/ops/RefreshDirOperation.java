/*
 * Reloads a directory listing in the source pane. It never appears in a context menu, but it can
 * run on any DirEntry, and on a selection by way of the first selected item's parent. When
 * byMainOp is set, it refreshes the directory's root instead, if the directory has one, and
 * announces the refresh by display name.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import java.util.List;

public final class RefreshDirOperation extends Operation {
    public static final RefreshDirOperation INSTANCE = new RefreshDirOperation();

    private RefreshDirOperation() {
        super(R.drawable.op_refresh, R.string.refresh, "RefreshDirOperation", 0);
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean byMainOp) {
        DirEntry de = le instanceof DirEntry ? (DirEntry) le : null;
        if (de != null) {
            // Only the main operation switches to the root and shows a message; other callers
            // refresh the given directory silently.
            if (byMainOp) {
                DirEntry root = de.getRoot();
                if (root != null)
                    de = root;
                browser.showMessage(browser.getString(R.string.refresh) + " " + de.getDisplayName());
            }
            // Passing true to refresh is the same for both paths. Entries that are not a DirEntry
            // are ignored.
            de.refresh(srcPane, true);
        }
    }

    @Override
    protected void runOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> sel, boolean byMainOp) {
        // Expects a non-empty selection, since it reads sel.get(0). The parent of the first item
        // is refreshed, and a parent of null does nothing.
        DirEntry parent = sel.get(0).asEntry().getParent();
        if (parent != null)
            runOnEntry(browser, srcPane, dstPane, parent, byMainOp);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range range) {
        return false;
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> sel, Range range) {
        return false;
    }

    @Override
    public boolean canRunOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le) {
        return le instanceof DirEntry;
    }

    @Override
    public boolean canRunOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> sel) {
        // Always true. The check for a parent happens only inside runOnSelection.
        return true;
    }
}
