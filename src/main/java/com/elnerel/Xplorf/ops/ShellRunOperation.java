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
        g.g0.d.k.e(browser, "browser");
        g.g0.d.k.e(srcPane, "srcPane");
        g.g0.d.k.e(le, "le");
        // Re-checks the menu condition, so the action never runs on an entry that is not a local
        // shell script.
        if (!Operation.canDisplayContextMenuOnEntry$default(this, browser, srcPane, otherPane, le, null, 16, null))
            return;
        String path = le.getPath2();
        runScript(browser, browser.getApp(), path);
    }

    @Override
    public boolean canDisplayContextMenuOnEntry(Browser browser, Pane srcPane, Pane otherPane, ListEntry le, Range range) {
        g.g0.d.k.e(browser, "browser");
        g.g0.d.k.e(srcPane, "srcPane");
        g.g0.d.k.e(le, "le");
        return isShellScript(le);
    }

    /**
     * True only for entries on a local file system whose MIME type is exactly text/x-sh.
     */
    public final boolean isShellScript(ListEntry le) {
        g.g0.d.k.e(le, "le");
        if (le.onBind() instanceof LocalFileSystem) {
            return g.g0.d.k.a(le.getMimeType(), "text/x-sh");
        }
        return false;
    }

    public final void runScript(Context ctx, App app, String path) {
        g.g0.d.k.e(ctx, "ctx");
        g.g0.d.k.e(app, "app");
        g.g0.d.k.e(path, "path");
        ShellDialog sd = new ShellDialog(ctx, app, R.drawable.op_run_script, CommonUtilsKt.afterLastSlash(path));
        try {
            // When root access is enabled in the config, the shell runs as su, so the script runs
            // as root.
            String execName = app.getConfig().getRootAccess().isEnabled() ? "su" : "sh";
            ShellProcess sp = new ShellProcess(sd, execName);
            ShellDialog.attachProcess$default(sd, sp, false, 2, null);

            // single-quote the path so the shell takes it literally
            sp.writeCommand("sh '" + path.replace("'", "'\\''") + "'\n");
        } catch (IOException e) {
            // Failing to start the shell or to write to it shows up as an error in the dialog
            // instead of being thrown.
            ShellDialog.printError$default(sd, CommonUtilsKt.getMessageOrClassName(e), 0.0f, 2, null);
        }
    }
}
