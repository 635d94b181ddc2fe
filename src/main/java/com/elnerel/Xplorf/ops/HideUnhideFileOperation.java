/*
 * Toggles whether a single list entry is hidden, using the shared HiddenFiles registry for both
 * the check and the change. isHideable gates both the context-menu test and the run step, so a
 * direct run call on an entry the menu would not offer does nothing. The menu test also relabels
 * the item as hide or unhide from the entry's current state. Selections are never accepted.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.HiddenFiles;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.entry.VolumeEntry;
import com.elnerel.Xplorf.pane.Pane;

import java.util.List;

public final class HideUnhideFileOperation extends Operation {
    public static final HideUnhideFileOperation INSTANCE = new HideUnhideFileOperation();

    private HideUnhideFileOperation() {
        super(R.drawable.op_hide, R.string.hide, "HideUnhideFileOperation", 0);
    }

    /**
     * Accepts a non-null entry that is either below depth 0 or a volume at depth 0, whose name is
     * non-empty and does not start with '.', and that resolves to a LocalFileSystem. A
     * MediaStoreFileSystem entry is rejected while it sits in its recycle bin, and any other file
     * system is rejected.
     */
    private final boolean isHideable(ListEntry le) {
        if (le == null)
            return false;
        if (le.getDepth() == 0 && !(le instanceof VolumeEntry))
            return false;
        String name = le.getName2();
        if (name.length() == 0 || name.charAt(0) == '.')
            return false;
        BaseFileSystem fs = le.resolveFileSystem();
        if (fs instanceof LocalFileSystem)
            return !(fs instanceof MediaStoreFileSystem) || !((MediaStoreFileSystem) fs).isInRecycleBin(le);
        return false;
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        if (!isHideable(le))
            return;
        App app = browser.getApp();
        // The current state picks the direction: a hidden entry is unhidden and any other entry is
        // hidden. The busy flag is set true only when hiding.
        boolean isHidden = HiddenFiles.INSTANCE.isHidden(le);
        le.setBusy(!isHidden);
        if (isHidden)
            HiddenFiles.INSTANCE.unhideEntry(app, le);
        else {
            HiddenFiles.INSTANCE.hideEntry(app, le);
            // isHideable lets only volumes through at depth 0, so hiding one reloads the pane's
            // volume list.
            if (le.getDepth() == 0) srcPane.showVolumes();
        }

        // Both branches then redraw the entry, and a directory also refreshes its own contents.
        srcPane.refreshEntry(le);
        DirEntry dirEntry = (le instanceof DirEntry) ? (DirEntry) le : null;
        if (dirEntry != null)
            dirEntry.refresh(srcPane, false);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, Range range) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        if (!isHideable(le))
            return false;
        // A null range skips relabelling. Otherwise start takes the label and end takes the icon
        // for the action runOnEntry would perform.
        if (range != null) {
            if (HiddenFiles.INSTANCE.isHidden(le)) {
                range.setStart(R.string.unhide);
                range.setEnd(R.drawable.op_unhide);
            } else {
                range.setStart(R.string.hide);
                range.setEnd(R.drawable.op_hide);
            }
        }
        return true;
    }

    @Override
    public boolean canRunOnSelection(Browser browser, Pane srcPane, Pane otherPane, List<? extends Selectable> selection) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(otherPane, "dstPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selection, "selection");
        // Always false, so this operation is never offered for a selection.
        return false;
    }
}
