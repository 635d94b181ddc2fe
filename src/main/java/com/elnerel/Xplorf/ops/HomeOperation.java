/*
 * Takes a pane back to its top level by detaching root entries and walking ordinary directories up
 * through their parents.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.Pane;

public final class HomeOperation extends Operation {
    public static final HomeOperation INSTANCE = new HomeOperation();

    private HomeOperation() {
        super(R.drawable.op_home, R.string.home, "HomeOperation", 0);
    }

    /**
     * Loops until the current directory has depth 0 and is not a root entry. Each pass either
     * detaches a root entry or selects the parent, which changes the pane's current directory.
     */
    private final void goHome(Pane p) {
        while (true) {
            DirEntry dir = p.getCurrentDir();
            if (dir.getDepth() == 0 && !dir.isRootEntry()) return;
            if (dir.isRootEntry()) {
                dir.detachFrom(p);
            } else {
                DirEntry pe = dir.getParent();
                if (pe != null) p.selectDir(pe);
            }
        }
    }

    @Override
    public void runOnPane(Browser browser, Pane pane, boolean otherPane) {
        goHome(pane);
    }

    @Override
    public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane dstPane, DirEntry currentDir) {
        // Offered exactly when goHome's stop condition does not hold, so it never appears when
        // there is nothing to do.
        return currentDir.getDepth() > 0 || currentDir.isRootEntry();
    }
}
