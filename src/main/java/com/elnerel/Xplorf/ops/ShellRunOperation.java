/*
 * Runs a shell script entry inside a ShellDialog by starting a shell process and writing one sh
 * command for the script's path to it. isShellScript is the single gate: it decides both whether
 * the menu offers the action and whether runOnEntry proceeds. runScript is public and accepts any
 * path string.
 */
package com.elnerel.Xplorf.ops;

import android.content.Context;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.ShellDialog;
import com.elnerel.Xplorf.ShellProcess;
import com.elnerel.Xplorf.FileSystem.LocalFileSystem;
import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.pane.Pane;
import com.selrevan.util.CommonUtilsKt;

import java.io.IOException;

public final class ShellRunOperation extends Operation.IntentOperation {
    public static final ShellRunOperation INSTANCE = new ShellRunOperation();

    private ShellRunOperation() {
        super(R.drawable.op_run_script, R.string.execute, "ShellRunOperation");
    }

    @Override
    public void runOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, boolean calledFromContextMenu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // The check is repeated here, so a direct call on a non-script entry does nothing.
        if (!canDisplayContextMenuOnEntry(browser, srcPane, otherPane, le, null))
            return;
        String path = le.getPath2();
        runScript(browser, browser.getApp(), path);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, Range range) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(browser, "browser");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(srcPane, "srcPane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        return isShellScript(le);
    }

    public final boolean isShellScript(ListEntry le) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(le, "le");
        // Only entries bound to a LocalFileSystem whose MIME type is exactly "text/x-sh" qualify.
        // Any other type, or a null type, gives false.
        if (le.onBind() instanceof LocalFileSystem) {
            return kotlin.jvm.internal.Intrinsics.areEqual(le.getMimeType(), "text/x-sh");
        }
        return false;
    }

    public final void runScript(Context ctx, App app, String path) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(app, "app");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        // The dialog title is the part of the path after its last slash.
        ShellDialog sd = new ShellDialog(ctx, app, R.drawable.op_run_script, CommonUtilsKt.afterLastSlash(path));
        try {
            // When root access is configured as su, the command runs through su; otherwise it runs
            // through a plain sh.
            String execName = app.getConfig().getRootAccess().isSu() ? "su" : "sh";
            ShellProcess sp = new ShellProcess(sd, execName);
            // After attaching, one command is written: the path inside single quotes with each
            // quote turned into '\''. For example, /sdcard/it's.sh is sent as sh
            // '/sdcard/it'\''s.sh', and the trailing newline submits it.
            sd.attachProcess(sp, true);

            // single-quote the path so the shell takes it literally
            sp.sendString("sh '" + path.replace("'", "'\\''") + "'\n");
        } catch (IOException e) {
            // A failure to start or write to the process is shown in the dialog instead of
            // propagating.
            sd.printError(CommonUtilsKt.getMessageOrClassName(e), 1f);
        }
    }
}
