/*
 * Copies or moves into a zip created in the destination pane's current directory, offered only
 * where that directory's file system reports canWriteZip. When the destination cannot take a new
 * zip but is inside a ZipFileSystem, runOnSelection, canRunInDirectory and canRunOnSelectionInPane
 * fall through to CopyOperation2, so the selection is copied into the open archive instead. Any
 * other destination disables the operation. The work itself goes to copyIfIdle with its last flag
 * true.
 */
package com.elnerel.Xplorf.ops.copy;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.ZipFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ArchiveListEntry;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CopyToZipOperation extends CopyOperation {
    public static final CopyToZipOperation INSTANCE = new CopyToZipOperation();

    private CopyToZipOperation() {
        super(R.drawable.op_copy_to_zip, R.string.create_zip, "CopyToZipOperation");
    }

    private static final int titleRes3 = R.string.TXT_MOVE_TO_ZIP;

    /**
     * Returns false for a null pane or a pane without a current directory, so every check below
     * can pass a nullable pane.
     */
    private boolean canCopyToZip(Pane pane) {
        DirEntry curr = pane == null ? null : pane.getCurrentDirectory();
        return curr == null ? false : curr.getFileSystem().canWriteZip(curr);
    }

    @Override
    protected void runOnSelection(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> entries, boolean move) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(entries, "selection");
        if (!canCopyToZip(pane)) {
            // Only reached when there is no destination pane, since a null pane always fails
            // canCopyToZip.
            if (pane == null)
                throw new IllegalArgumentException("Required value was null.".toString());
            // A destination inside an archive that cannot take a new zip gets a plain copy; any
            // other destination does nothing.
            if (pane.getCurrentDirectory().getFileSystem() instanceof ZipFileSystem)
                CopyOperation2.INSTANCE.runOnSelection(browser, srcPane, pane, entries, move);
            return;
        }

        // For a move, onAlternativeRun runs before the copy is queued. The copyIfIdle call differs
        // from CopyOperation2's only in its last flag.
        if (move) onAlternativeRun(browser);
        if (pane != null) {
            copyIfIdle(browser, srcPane, pane, entries, move, true);
        }
    }

    @Override
    public int getSecondaryId() {
        return titleRes3;
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane appDir, ListEntry le, Operation.Range vl) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        if (!canCopyToZip(appDir)) return false;
        // Entries inside an archive listing never offer this item, even when the destination
        // allows it.
        return !(le instanceof ArchiveListEntry) && super.canDisplayContextMenuOnEntry(browser, srcPane, appDir, le, vl);
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> entries, Operation.Range vl) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(entries, "selection");
        // Marked entries follow the same destination rule, without the archive-entry exclusion.
        if (!canCopyToZip(pane)) return false;
        return super.canDisplayContextMenuOnMarked(browser, srcPane, pane, entries, vl);
    }

    @Override
    public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane pane, DirEntry currentDir) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(pane, "dstPane");
        Intrinsics.checkNotNullParameter(currentDir, "currentDir");
        if (!canCopyToZip(pane)) {
            // Uses the same fallback as runOnSelection, so whether the item is available follows
            // what the run would do.
            if (pane.getCurrentDirectory().getFileSystem() instanceof ZipFileSystem)
                return CopyOperation2.INSTANCE.canRunInDirectory(browser, srcPane, pane, currentDir);
            return false;
        }
        return super.canRunInDirectory(browser, srcPane, pane, currentDir);
    }

    @Override
    public boolean canRunOnSelectionInPane(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> entries) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(pane, "dstPane");
        Intrinsics.checkNotNullParameter(entries, "selection");
        if (!canCopyToZip(pane)) {
            if (pane.getCurrentDirectory().getFileSystem() instanceof ZipFileSystem)
                return CopyOperation2.INSTANCE.canRunOnSelectionInPane(browser, srcPane, pane, entries);
            return false;
        }
        return super.canRunOnSelectionInPane(browser, srcPane, pane, entries);
    }
}
