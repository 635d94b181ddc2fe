/*
 * Scrolls the pane back to the row of its current directory.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.pane.Pane;

public final class GoToTopOperation extends Operation {
    public static final GoToTopOperation INSTANCE = new GoToTopOperation();

    private GoToTopOperation() {
        super(R.drawable.op_up, R.string.TXT_TOP, "GoToTopOperation", 0);
    }

    @Override
    protected void runOnPane(Browser browser, Pane pane, boolean byMainOp) {
        int current = pane.getEntries().indexOf(pane.getCurrentDir());
        pane.scrollToEntry(current, true);
    }

}
