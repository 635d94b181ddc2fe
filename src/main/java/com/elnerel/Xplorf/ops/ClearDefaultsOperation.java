/*
 * Shows a confirmation dialog for an entry that has a default activity, naming that activity. On
 * OK it opens the system's application details screen for the package that owns the activity. The
 * context-menu check accepts only file entries on the local file system whose activity icon
 * carries a particular drawable state. The constructor is private, so the shared INSTANCE is the
 * only instance.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.BaseDialog;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClearDefaultsOperation extends Operation.IntentOperation {
	private ClearDefaultsOperation() {
		super(R.drawable.op_clear_defaults, R.string.clear_defaults, "ClearDefaultsOperation");
	}

	private static final boolean
		enabled3 = false;

	@Override public boolean isVisible() {
		return enabled3;
	}

	@Override public void runOnEntry(final Browser browser, Pane srcPane, Pane dstPane, ListEntry le, boolean applyToMarks) {
		// getDefaultActivity(false) yields null when the entry has no default activity; in that
		// case no dialog is built and the method simply returns.
		ActivityInfo ai = le.getDefaultActivity(false);
		if (ai != null) {
			PackageManager pm = browser.getPackageManager();
			BaseDialog d = new BaseDialog(browser, 0, R.string.clear_defaults, 2, null);
			d.setSubtitle2(ai.loadLabel(pm));
			FileEntry fe = le instanceof FileEntry ? (FileEntry)le : null;
			Drawable ic;
			// For file entries the icon from the app's file-icon set is preferred. Other entries,
			// and file entries with no such icon, fall back to the activity's own icon loaded
			// through the PackageManager.
			if (fe != null && (ic = browser.getApp().getFileIcons().getActivityIcon(fe)) != null)
				d.setLogo2(ic);
			else d.setLogo2(ai.loadIcon(pm));
			d.setMessage(R.string.clear_defaults_msg);
			final ActivityInfo info = ai;
			d.setPositiveButton(R.string.ok, new Function0<Unit>() { @Override public Unit invoke() {
				// The "package:" URI selects the details page of the package owning the default
				// activity, and the launch goes through the shared startActivitySafe helper.
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + info.packageName));
				Operation.IntentOperation.Companion.startActivitySafe(browser, intent);
				return Unit.INSTANCE;
			}});
			d.setNegativeButton(R.string.cancel, null);
			d.show();
		}
	}

	@Override public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Range rangeHint) {
		if (le instanceof FileEntry && le.resolveFileSystem() instanceof LocalFileSystem) {
			Drawable ic = browser.getApp().getFileIcons().getActivityIcon((FileEntry) le);
			// The activity icon's state array must hold at least two values, the first equal to 1
			// and the second greater than 1; any other state hides the item. Entries that are not
			// local files return false before any icon is looked up.
			int[] state = ic.getState();
			return state.length >= 2 && state[0] == 1 && state[1] > 1;
		}
		return false;
	}

	public static final ClearDefaultsOperation INSTANCE = new ClearDefaultsOperation();
}
