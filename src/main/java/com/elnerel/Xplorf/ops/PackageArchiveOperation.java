/*
 * Base for operations on APK files. The context menu shows them only for FileEntry items that have
 * the APK MIME type and sit on a LocalFileSystem. The companion adds public helpers: reading an
 * entry's package name, and starting an activity with failures shown as errors rather than thrown.
 */
package com.elnerel.Xplorf.ops;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.AppFileSystem;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.entry.FileEntry;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

public abstract class PackageArchiveOperation extends Operation {
	public static final Companion Companion = new Companion();

	public PackageArchiveOperation(int iconId, int titleId, String className) {
		super(iconId, titleId, className, 0);
	}

	@Override
	public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane dstPane, ListEntry le, Operation.Range range) {
		if (le instanceof FileEntry) {
			FileEntry fe = (FileEntry) le;
			if (!Intrinsics.areEqual(fe.getMimeType(), "application/vnd.android.package-archive")) return false;
			return le.getFileSystem() instanceof LocalFileSystem;
		}
		return false;
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Entries in an AppFileSystem use their installed package info; other entries are parsed
		 * as archives with PackageManager.getPackageArchiveInfo. Returns null when the lookup
		 * gives no info.
		 */
		public final String getPackageName(Context ctx, ListEntry le) {
			String packageName;
			if (le.getFileSystem() instanceof AppFileSystem) {
				PackageInfo pi = AppFileSystem.companion.getPackageInfo(le);
				packageName = pi != null ? pi.packageName : null;
			} else {
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageArchiveInfo(le.getPath2(), 0);
				packageName = pi != null ? pi.packageName : null;
			}
			return packageName;
		}

		/**
		 * Any exception from startActivity, such as no activity matching the intent, is shown as
		 * an error message.
		 */
		public final void startActivitySafely(Browser browser, Intent int1) {
			try {
				browser.startActivity(int1);
			} catch (Exception e) {
				browser.showError(CommonUtilsKt.getMessageOrClassName(e));
			}
		}
	}
}
