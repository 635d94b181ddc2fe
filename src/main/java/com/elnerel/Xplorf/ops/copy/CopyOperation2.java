/*
 * Plain copy or move operation, registered under the key "CopyOperation" with the TXT_MOVE title
 * as its secondary text. A move is kept only when the destination directory's file system can
 * paste into it, and in that case onAlternativeRun is called first; otherwise the move falls back
 * to a copy. The work is then handed to copyIfIdle with its last flag false, and nothing happens
 * when there is no destination pane.
 */
package com.elnerel.Xplorf.ops.copy;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CopyOperation2 extends CopyOperation {
    public static final CopyOperation2 INSTANCE = new CopyOperation2();

    private CopyOperation2() {
        super(R.drawable.op_copy, R.string.TXT_COPY, "CopyOperation");
    }

    private static final int titleRes2 = R.string.TXT_MOVE;

    @Override
    public void runOnSelection(Browser browser, Pane srcPane, Pane pane, List<? extends Selectable> entries, boolean move) {
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        Intrinsics.checkNotNullParameter(entries, "selection");
        if (move && pane != null) {
            DirEntry de = pane.getCurrentDirectory();
            if (de.getFileSystem().canPaste(de))
                onAlternativeRun(browser);
            else move = false;
        }
        if (pane != null) {
            copyIfIdle(browser, srcPane, pane, entries, move, false);
        }
    }

    @Override
    public int getSecondaryId() {
        return titleRes2;
    }
}
