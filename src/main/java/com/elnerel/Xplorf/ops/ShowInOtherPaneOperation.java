/*
 * Navigates a pane to an entry: a search result is revealed in the pane it came from, and any
 * other entry is shown in the opposite pane. canDisplayContextMenuOnEntry decides whether the
 * action is available. It sets the menu label from the same search-result test that runOnEntry
 * uses to pick the target pane.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.ops.find.FindOperation;
import com.elnerel.Xplorf.pane.Pane;

import java.util.Collection;

public final class ShowInOtherPaneOperation extends Operation {
    public static final ShowInOtherPaneOperation INSTANCE = new ShowInOtherPaneOperation();

    private ShowInOtherPaneOperation() {
        super(R.drawable.op_show_dir_in_pane, R.string.show_dir_in_other_pane, "ShowInOtherPaneOperation", 0);
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // Without a second pane nothing happens.
        if (otherPane != null) {
            Pane pane;
            String path;
            // A search result first has its parent expanded in the source pane and is then
            // navigated to by its own path there. Other entries use getMinHeight as the path in
            // the other pane.
            if (le.getParent() instanceof FindOperation.SearchMarker) {
                // entry from search results: go to it in the same pane
                DirEntry parent = le.getParent();
                if (parent == null) {
                    return;
                }
                parent.expand(srcPane, false);
                path = le.getPath2();
                pane = srcPane;
            } else {
                path = le.getMinHeight();
                pane = otherPane;
            }
            if (le instanceof DirEntry)
                path = path + "/*";
            // The target pane's disk map is closed before it navigates.
            pane.getDiskMap().close();

            pane.navigateTo(path);
            // Only context-menu calls move focus, and focus always goes to otherPane.
            if (calledFromContextMenu)
                otherPane.activate();
        }
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, Range range) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        BaseFileSystem fs = le.resolveFileSystem();
        if (otherPane != null) {
            // The other pane must already list an entry with the same onBind value as this entry's
            // root, or as the entry itself when it has no root. An empty list fails this test, and
            // a null otherPane skips it.
            ListEntry probe = le.getRoot();
            if (probe == null) probe = le;
            EntryList entries = otherPane.getEntries();
            boolean any = false;
            if (!(entries instanceof Collection) || !((Collection) entries).isEmpty()) {
                for (ListEntry e : entries) {
                    if (kotlin.jvm.internal.Intrinsics.areEqual(e.onBind(), probe.onBind())) {
                        any = true;
                        break;
                    }
                }
            }
            if (!any) return false;
        }
        // Entries of a LocalFileSystem2 that are not under a volume are refused.
        if (fs instanceof LocalFileSystem2 && ((LocalFileSystem2) fs).isNotUnderVolume(le))
            return false;

        // Without a range the method returns false, so it can return true only while a menu is
        // being built.
        if (range != null) {
            if (le.getParent() instanceof FindOperation.SearchMarker) {
                range.setStart(R.string.go_to);
                range.setEnd(R.drawable.op_go_to_file);
                return true;
            }
            if (le instanceof DirEntry) {
                // Pane 0 labels the action show on right and any other pane show on left; the icon
                // is left unchanged.
                int start = (srcPane.getPaneId() == 0) ? R.string.show_on_right : R.string.show_on_left;
                range.setStart(start);
                return true;
            }
        }

        // Files that are not search results are not offered.
        return false;
    }
}
