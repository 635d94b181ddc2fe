/*
 * Receives the outcome of a folder creation started by NewDirOperation.createItem. A created entry
 * is handed to NewDirOperation to place in the pane. A null result shows an error made of the
 * can't-make-dir text, a space and the name, with the file system's error appended in parentheses
 * when one was given.
 */
package com.elnerel.Xplorf.ops.mkdir;

import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Locale;

public final class NewDirCallback implements BaseFileSystem.CreateDirCallback {
    final Pane pane;
    final String name;
    final Browser browser;

    NewDirCallback(Pane pane, String name, Browser browser) {
        this.pane = pane;
        this.name = name;
        this.browser = browser;
    }

    @Override
    public void onResult(DirEntry p, DirEntry r, String error) {
        Intrinsics.checkNotNullParameter(p, "parent");
        if (r != null)
            NewDirOperation.createDirAndRefresh(NewDirOperation.INSTANCE, pane, p, r, name);
        else {
            String txt = browser.getString(R.string.TXT_ERR_CANT_MAKE_DIR) + ' ' + name;
            if (error != null) {
                // Example: name docs and error "No space left" give the message followed by " docs
                // (No space left)".
                String suffix = String.format(Locale.US, " (%s)", Arrays.copyOf(new Object[]{error}, 1));
                Intrinsics.checkNotNullExpressionValue(suffix, "java.lang.String.format(locale, format, *args)");
                txt = txt + suffix;
            }
            browser.showError(txt);
        }
    }
}
