/*
 * Opens a single entry in the HexViewer activity by passing the entry's content URI as the intent
 * data. It is offered only for MIME-typed entries of known size, and never for a marked selection.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.HexViewer;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.FileSystem.RootFileSystem;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.MimeTyped;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.pane.Pane;

import java.util.List;

public final class HexViewOperation extends Operation.IntentOperation {
    public static final HexViewOperation INSTANCE = new HexViewOperation();

    private HexViewOperation() {
        super(R.drawable.op_hex_view, R.string.TXT_HEX_VIEWER, "HexViewOperation");
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean byMainOp) {
        Companion.startActivitySafe(browser, new Intent(browser, HexViewer.class).setData(le.getContentUri()));
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range range) {
        // The file system must support the entry, or be the root file system. The size must not be
        // -1.
        if (le instanceof MimeTyped &&
                (le.resolveFileSystem().isSupported(le) || le.resolveFileSystem() instanceof RootFileSystem) &&
                le.getSize() != -1)
            return true;
        return false;
    }

    @Override
    public boolean canDisplayContextMenuOnMarked(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> sel, Range range) {
        return false;
    }

    @Override
    public boolean canRunOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le) {
        // Uses the context-menu test with no range, so running and showing the menu item follow
        // the same rule.
        return canDisplayContextMenuOnEntry(browser, srcPane, dstPane, le, null);
    }
}
