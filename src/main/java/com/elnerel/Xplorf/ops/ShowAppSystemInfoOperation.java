/*
 * Opens the system app-details settings screen for the package behind an entry. It is offered only
 * on entries bound to an AppFileSystem that the parent also accepts. It reports itself invisible
 * because the enabled flag is false.
 */
package com.elnerel.Xplorf.ops;

import android.content.Intent;
import android.net.Uri;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.AppFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

public final class ShowAppSystemInfoOperation extends PackageArchiveOperation {
    private static final boolean enabled = false;

    public static final ShowAppSystemInfoOperation INSTANCE = new ShowAppSystemInfoOperation();

    private ShowAppSystemInfoOperation() {
        super(R.drawable.op_app_info, R.string.app_info, "ShowAppSystemInfo");
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");

        PackageArchiveOperation.Companion companion = PackageArchiveOperation.Companion;
        String packageName = companion.getPackageName(browser, le);
        if (packageName != null) {
            // The settings action takes a package: URI, and a null package name opens nothing.
            companion.startActivitySafely(browser, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + packageName)));
        }
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, Range range) {
        boolean result;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // The parent check runs only after the file-system test, so entries on other file systems
        // are rejected without consulting it.
        if (le.onBind() instanceof AppFileSystem) {
            result = super.canDisplayContextMenuOnEntry(browser, srcPane, otherPane, le, range);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean isVisible() {
        // Always false, so the operation stays hidden whatever canDisplayContextMenuOnEntry
        // returns.
        return enabled;
    }
}
