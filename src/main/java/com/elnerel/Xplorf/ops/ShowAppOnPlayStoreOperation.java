/*
 * Offers to open an app's page in the Play Store app for an entry that PackageArchiveOperation can
 * map to a package name. Whether the store is installed is looked up once and kept in a static
 * field. Both the menu check and the open step consult that cached value. The operation reports
 * itself invisible because the enabled flag is false.
 */
package com.elnerel.Xplorf.ops;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.AppFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;

public final class ShowAppOnPlayStoreOperation extends PackageArchiveOperation {
    private static final boolean enabled = false;

    public static final ShowAppOnPlayStoreOperation INSTANCE = new ShowAppOnPlayStoreOperation();

    private static int storeInstalledState = -1; //  0-not installed, 1 - installed, -1 not determined yet

    private ShowAppOnPlayStoreOperation() {
        super(R.drawable.google_play_store, R.string.show_app_on_store, "ShowAppOnPlayStoreOperation");
    }

    private final boolean isPlayStoreInstalled(Context ctx) {
        boolean installed;
        // The lookup and the cached value are guarded by the singleton's monitor, so concurrent
        // first calls perform the package lookup only once. The result is kept for the life of the
        // process, so installing or removing the store later is not noticed.
        synchronized (this) {
            if (storeInstalledState == -1) {
                boolean playStoreInstalled = false;

                try {
                    PackageManager pm = ctx.getPackageManager();
                    pm.getApplicationInfo("com.android.vending", 0);
                    playStoreInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Play Store not installed
                }
                storeInstalledState = playStoreInstalled ? 1 : 0;
            }

            installed = storeInstalledState == 1;
        }

        return installed;
    }

    private final void openInStore(Browser browser, String packageName) {
        if (this.isPlayStoreInstalled(browser)) {
            PackageArchiveOperation.Companion.startActivitySafely(browser, new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + packageName)));
        }
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        String packageName = PackageArchiveOperation.Companion.getPackageName(browser, le);
        // A null package name means the entry maps to no app, and nothing is opened.
        if (packageName != null) {
            this.openInStore(browser, packageName);
        }
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, Range range) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // The store check runs before the parent check, so without the store the parent is never
        // consulted.
        if (!this.isPlayStoreInstalled(browser)) {
            return false;
        } else if (super.canDisplayContextMenuOnEntry(browser, srcPane, otherPane, le, range)) {
            // For an entry bound to AppFileSystem that has package info, the application flags
            // alone decide. Without package info it falls through to the path test below.
            if (le.onBind() instanceof AppFileSystem) {
                PackageInfo pi = AppFileSystem.companion.getPackageInfo(le);
                if (pi != null) {
                    // only non-system apps
                    return (pi.applicationInfo.flags & 1) == 0;
                }
            }

            // Any other entry qualifies unless its path starts with "/system/".
            return !kotlin.text.StringsKt.startsWith(le.getPath2(), "/system/", false);
        } else {
            return false;
        }
    }

    @Override
    public boolean isVisible() {
        // Always false, so the operation stays hidden regardless of the checks above.
        return enabled;
    }
}
