/*
 * Scrolls the pane to the last row inside the current directory's expanded subtree.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.collections.CollectionsKt;

public final class GoToBottomOperation extends Operation {
    public static final GoToBottomOperation INSTANCE = new GoToBottomOperation();

    private GoToBottomOperation() {
        super(R.drawable.op_down, R.string.TXT_BOTTOM, "GoToBottomOperation", 0);
    }

    @Override
    protected void runOnPane(Browser browser, Pane pane, boolean byMainOp) {
        int ix = pane.getEntries().indexOf(pane.getCurrentDir());
        int last = CollectionsKt.getLastIndex(pane.getEntries());
        // Advances while the next row is deeper than the current directory. For example, with the
        // directory at index 3 (depth 1), rows 4 and 5 at depth 2, and row 6 at depth 1, the scan
        // stops at 5.
        while (ix < last) {
            ListEntry le = pane.getEntries().get(ix + 1);
            if (le.getDepth() > pane.getCurrentDir().getDepth())
                ix++;
            else
                break;
        }
        pane.scrollToEntry(ix, true);
    }
}
