package com.elnerel.Xplorf.ops.mkdir;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.Operation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.collections.CollectionsKt;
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
     * Static entry point for NewDirCallback to reach the private addNewDir.
     */
    public static final void createDirAndRefresh(NewDirOperation op, Pane pane, DirEntry parent, DirEntry e, String vl) {
        op.addNewDir(pane, parent, e, vl);
    }

    /**
     * Expands the parent and starts its load before inserting, so the new folder shows under an
     * open directory.
     */
    private final void addNewDir(Pane pane, DirEntry parent, DirEntry e, String item) {
        parent.setExpanded(true);
        pane.startDirLoad(parent);
        pane.notifyEntry(parent, Pane.EntryChange.DirExpandMark);
        // If the parent's children are not loaded yet, it navigates by path to the new folder
        // instead of inserting an entry.
        if (!parent.hasLoadedChildren()) {
            Pane.navigateTo$default(pane, parent.getMinHeight() + "/" + item + "/*", false, false, false, false, null, 58, null);
        } else {
            // An empty path prefix is replaced with the parent's resolved path before the entry is
            // attached.
            boolean loaded = e.getPathPrefix().length() == 0;
            if (loaded) e.setPathPrefix(parent.getFileSystem().resolvePath(parent, ""));
            e.setParent(parent);
            e.setName(item);
            e.setExpanded(false);
            Pane.refreshEntries$default(pane, parent, CollectionsKt.listOf(e), 0, 4, null);
            pane.scrollToEntry(e);
        }
        // Keeps the other pane's tree in step and triggers a rescan after the change.
        pane.getSiblingPane().expandPath(parent.getPath2());
        pane.getDiskMap().add(parent);
        pane.getApp().getScanner().scan();
        // 8 is View.GONE.
        pane.getBrowser().setProgressVisibility(8);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane appDir, ListEntry le, Operation.Range vl) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(le, "le");
        DirEntry de = le instanceof DirEntry ? (DirEntry) le : null;
        // Only directory entries whose file system allows folder creation get this item.
        return de != null ? de.getFileSystem().canCreateFolder(de) : false;
    }
}
