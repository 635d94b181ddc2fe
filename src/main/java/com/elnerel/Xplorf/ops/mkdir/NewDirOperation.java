/*
 * Creates a new folder under the given parent through its file system, with NewDirCallback
 * reporting the result. Placing the folder either inserts the returned entry under an already
 * expanded parent or navigates to it. It then resyncs the sibling pane, the disk map and pending
 * media work. canDisplayContextMenuOnEntry offers the item only on directory entries whose file
 * system allows creating directories.
 */
package com.elnerel.Xplorf.ops.mkdir;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

public final class NewDirOperation extends NewItemOperation {
    public static final NewDirOperation INSTANCE = new NewDirOperation();

    private NewDirOperation() {
        super(R.drawable.op_new_folder, R.string.TXT_MAKE_DIR, "NewDirOperation");
    }

    @Override
    protected void createItem(Browser browser, Pane pane, DirEntry appDir, String item) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(pane, "pane");
        Intrinsics.checkNotNullParameter(appDir, "parent");
        Intrinsics.checkNotNullParameter(item, "name");
        appDir.getFileSystem().createNewFolder(appDir, item, pane, new NewDirCallback(pane, item, browser));
    }

    /**
     * Static entry point for NewDirCallback, which cannot reach the private addNewDir.
     */
    public static final void createDirAndRefresh(NewDirOperation op, Pane pane, DirEntry parent, DirEntry e, String vl) {
        op.addNewDir(pane, parent, e, vl);
    }

    /**
     * Makes the parent current; a listed parent gets the new folder inserted, an unlisted one is
     * opened by path to it, so the new folder shows under an open directory.
     */
    private final void addNewDir(Pane pane, DirEntry parent, DirEntry e, String item) {
        // Read before selectDir and notifyEntry run, so the branch follows whether the parent was
        // expanded when the folder was created.
        boolean listed = parent.isExpanded();
        pane.selectDir(parent);
        pane.notifyEntry(parent, Pane.UpdateReason.DirExpandMark);
        if (!listed) {
            pane.navigateTo(parent.getMinHeight() + "/" + item + "/*");
        } else {
            // An entry with an empty path prefix gets the parent's child path, so its path
            // resolves under the parent.
            boolean loaded = e.getPathPrefix().length() == 0;
            if (loaded) e.setPathPrefix(parent.childPath(""));
            e.setParent(parent);
            e.setName(item);
            // The entry is inserted collapsed, then scrolled into view at its position in the
            // pane's entry list.
            e.setExpanded(false);
            pane.addEntries(parent, new EntryList(e), 0);
            pane.scrollToEntry(pane.getEntries().indexOf(e), false);
        }
        // Runs in both branches, so the other pane and the disk map reflect the parent's new
        // content.
        pane.getSiblingPane().expandPath(parent.getPath2());
        pane.getDiskMap().resync(parent);
        pane.getApp().getMediaHelper().flushPending();
        pane.getBrowser().setProgressVisibility(8);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane appDir, ListEntry le, Operation.Range vl) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        DirEntry de = le instanceof DirEntry ? (DirEntry) le : null;
        return de != null ? de.getFileSystem().canCreateDir(de) : false;
    }
}
