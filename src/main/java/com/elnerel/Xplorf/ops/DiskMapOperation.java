/*
 * Opens or closes the pane's disk map, toggling on whether the map is currently open. Run from the
 * pane level, it acts on the current directory. The run checks pass when the map is open, so it
 * can always be closed, or when DiskMapController supports the target. The context menu offers the
 * item only for opening.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.pane.DiskMapController;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;

import java.util.List;

public final class DiskMapOperation extends Operation {
	private DiskMapOperation() {
		super(R.drawable.op_disk_map, R.string.disk_map, "DiskMapOperation", 0);
	}

	@Override protected void runOnPane(Browser browser, Pane pane, boolean applyToMarks) {
		// dstPane is passed as null here; runOnEntry does not use it.
		runOnEntry(browser, pane, null, pane.getCurrentDirectory(), applyToMarks);
	}

	@Override public void runOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean applyToMarks) {
		DiskMapController dm = srcPane.getDiskMap();
		if (dm.isOpen())
			dm.close();
		else dm.open((DirEntry) le, applyToMarks != le.getFileSystem() instanceof LocalFileSystem);
	}

	@Override public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range rangeHint) {
		return !srcPane.getDiskMap().isOpen() && DiskMapController.Companion.isSupported(le);
	}

	@Override public boolean canRunOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le) {
		return srcPane.getDiskMap().isOpen() || DiskMapController.Companion.isSupported(le);
	}

	@Override public boolean canRunOnSelection(Browser browser, Pane srcPane, Pane dstPane, List<? extends Selectable> selection) {
		// The selection itself is ignored; support is judged on the pane's current directory.
		return srcPane.getDiskMap().isOpen() || DiskMapController.Companion.isSupported(srcPane.getCurrentDirectory());
	}

	@Override protected boolean shouldCloseBrowser() {
		return dirOnly;
	}

	@Override public boolean canRunInDirectory(Browser browser, Pane srcPane, Pane dstPane, DirEntry currentDir) {
		return srcPane.getDiskMap().isOpen() || DiskMapController.Companion.isSupported(currentDir);
	}

	private static final boolean dirOnly = true;
	public static final DiskMapOperation INSTANCE = new DiskMapOperation();
}
