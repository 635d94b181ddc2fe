/*
 * Moves a pane up one directory, with a special case for a top-level favorite on a real file
 * system. The menu path instead runs onAlternativeRun and then HomeOperation on the pane, which
 * matches getMenuId returning the home title resource.
 */
package com.elnerel.Xplorf.ops;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.Pane;

import org.jetbrains.annotations.NotNull;

public final class UpDirOperation extends Operation {
	public static final UpDirOperation INSTANCE = new UpDirOperation();
	private static final int titleRes = R.string.home; // See also runOnPane() below

	private UpDirOperation() {
		super(R.drawable.op_up_dir, R.string.up_dir, "UpDirOperation");
	}

	@Override
	public int getMenuId() { return titleRes; }

	/**
	 * True only for a directory at depth 0, on a non-virtual file system, that the pane's shared
	 * paths list as a favorite.
	 */
	private boolean canGoUp(@NotNull Pane pane, DirEntry dir) {
		return dir.getDepth() == 0 && !dir.getFileSystem().isVirtual() && pane.getSharedPaths().isFavoriteEntry(dir);
	}

	@Override
	public boolean canRunInDirectory(@NotNull Browser browser, @NotNull Pane srcPane, @NotNull Pane dstPane, @NotNull DirEntry currentDir) {
		// Such a favorite root is accepted even when the inherited check would refuse the
		// directory.
		return canGoUp(srcPane, currentDir) || super.canRunInDirectory(browser, srcPane, dstPane, currentDir);
	}

	@Override
	protected void runOnPane(@NotNull Browser browser, @NotNull Pane pane, boolean fromMenu) {
		if (!fromMenu) {
			if (canGoUp(pane, pane.getCurrentDirectory())) {
				pane.navigateTo(CommonUtilsKt.getParentPath(pane.getCurrentDirectory().getPath()) + "/*");
			} else {
				pane.goUp();
			}
		} else {
			onAlternativeRun(browser);
			HomeOperation.INSTANCE.runOnPane(browser, pane, fromMenu);
		}
	}
}
