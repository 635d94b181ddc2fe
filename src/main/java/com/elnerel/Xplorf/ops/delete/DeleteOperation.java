/*
 * Singleton delete operation that decides where Delete may appear and run, asks for confirmation
 * through DeleteDialogBuilder, and then starts the deletion through deleteSelection. Every check
 * funnels into canDisplayContextMenuOnEntry, which requires a parent and a file system that can
 * move the entry. Selections of more than one entry also need a writable file system for the first
 * entry. deleteSelection does not delete directly; it asks the pane to insert an entry built by
 * DeleteResultHandler, which carries the selection and trash choice onward.
 */
package com.elnerel.Xplorf.ops.delete;

import com.elnerel.Xplorf.AlertDialogsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.NamedOperation;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class DeleteOperation
        extends NamedOperation {
    public static final DeleteOperation INSTANCE;
    /**
     * Set to true in the static block and reported through getTrashEnabled.
     */
    private static final boolean trashEnabled;

    private DeleteOperation() {
        super(R.drawable.op_delete, R.string.TXT_DELETE, "DeleteOperation");
    }

    // Gives the confirmation dialog access to toEntries
    public static final EntryList toSelection(DeleteOperation operation, List<? extends Selectable> selection) {
        return operation.toEntries(selection);
    }

    @Override
    protected boolean getTrashEnabled() {
        return trashEnabled;
    }

    @Override
    protected void runOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection, boolean isMenuItem) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        // An empty selection shows no dialog; the dialog builder reads element 0, which needs at
        // least one entry.
        if (selection.isEmpty()) {
            return;
        }

        // isMenuItem is passed as the builder's flag, which, together with the stored
        // trashUnchecked setting, sets the checkbox's initial state.
        AlertDialogsKt.showAlertDialog(browser, getPriority(), getFallbackPriority(), new DeleteDialogBuilder(browser, selection, isMenuItem, srcPane));
    }

    public final void deleteSelection(Pane pane, EntryList selection, boolean useTrash) {
        Intrinsics.checkNotNullParameter(pane, "pane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        Pane pane1 = pane;
        // The pane calls the handler with the anchor it chooses, and the handler returns the
        // DeleteUtilityEntry to insert there.
        pane1.insertSelectedEntry(selection, true, new DeleteResultHandler(pane1, selection, useTrash));
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Operation.Range currentRange) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        // Entries with no parent never offer Delete; otherwise the file system must allow moving
        // the entry.
        return ((le.getParent() != null) && le.resolveFileSystem().canMove(le));
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection, Operation.Range currentRange) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        // Writability is checked only on the first entry, and only when more than one entry is
        // selected; a single entry relies on the per-entry check below.
        if (selection.size() > 1 && !selection.get(0).asEntry().resolveFileSystem().isWritable()) {
            return false;
        } else {
            // Returns true once every entry passes, which includes an empty list, and false at the
            // first entry that fails the per-entry check.
            Iterator it = (selection).iterator();

            Selectable e;
            do {
                if (!it.hasNext()) {
                    return true;
                }
                e = (Selectable) it.next();
            } while (this.canDisplayContextMenuOnEntry(browser, srcPane, dstPane, e.asEntry(), currentRange));

            return false;
        }
    }

    @Override
    public boolean canRunOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        return canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null);
    }

    @Override
    public boolean canRunOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        return canDisplayContextMenuOnMarked(browser, srcPane, dstPane, selection, null);
    }

    @Override
    public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane dstPane, DirEntry currentDir) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(currentDir, "currentDir");
        // Directories at level 0 are refused; deeper ones follow the same per-entry rule as a
        // single entry.
        return currentDir.getLevel() > 0 && canDisplayContextMenuOnEntry(browser, srcPane, dstPane, currentDir, null);
    }

    @Override
    public boolean canRunOnSelectionInPane(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(dstPane, "dstPane");
        Intrinsics.checkNotNullParameter(selection, "selection");
        return canDisplayContextMenuOnMarked(browser, srcPane, dstPane, selection, null);
    }

    static {
        // Sole instance, created when the class loads.
        DeleteOperation instance = new DeleteOperation();
        INSTANCE = instance;
        trashEnabled = true;
    }
}
