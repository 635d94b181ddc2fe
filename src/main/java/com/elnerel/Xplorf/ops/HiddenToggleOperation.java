/*
 * Flips a visibility setting for every pane, then stores it, shows a status message, saves the
 * settings and refreshes the browser. When byMainOp is set, it flips hidden volumes, but only if
 * any exist. Otherwise it flips hidden files and collapses every expanded directory.
 * getPriorityFor returns a different drawable id while hidden files are off.
 */
package com.elnerel.Xplorf.ops;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.HiddenFiles;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.pane.Pane;

public final class HiddenToggleOperation extends Operation {
    public static final HiddenToggleOperation INSTANCE = new HiddenToggleOperation();

    private HiddenToggleOperation()
    {
        super(R.drawable.op_show_hidden, R.string.TXT_SHOW_HIDDEN, "HiddenToggleOperation", R.string.toggle_show_hidden_hlp);
    }

    @Override
    public void runOnBrowser(Browser browser, boolean byMainOp) {
        App app = browser.getApp();

        int ixStatusText = R.string.TXT_YES;
        // The status message uses TXT_YES for true and TXT_NO for false.
        if (byMainOp) {
            boolean value;
            // With no hidden volumes nothing is toggled and no message is shown, but the settings
            // are still saved and the panes refreshed.
            if (HiddenFiles.INSTANCE.hasHiddenVolumes()) {
                value = !app.getSettings().getShowHiddenVolumes();
                app.getSettings().setShowHiddenVolumes(value);
                // Updates the in-memory setting and the settings database under the same key.
                app.getSettingsDb().putBoolean("showHiddenVolumes", value);

                for (Pane p : browser.getPanes())
                    p.showVolumes();

                String statusText = app.getString(R.string.TXT_SHOW_HIDDEN) + " (" +
                        app.getString(R.string.storage) + "): " +
                        app.getString(value ? ixStatusText : R.string.TXT_NO);
                browser.showMessage(statusText);
            }
        } else {
            boolean value;
            value = !app.getSettings().getShowHidden();
            app.getSettings().setShowHidden(value);
            app.getSettingsDb().putBoolean("showHidden", value);

            for (Pane p : browser.getPanes())
                p.collapseAllDirs();

            String statusText = app.getString(R.string.TXT_SHOW_HIDDEN) + ": " +
                    app.getString(value ? ixStatusText : R.string.TXT_NO);
            browser.showMessage(statusText);
        }

        app.saveSettings();
        browser.refreshAll();
    }

    @Override
    public int getPriorityFor(Browser b) {
        // When hidden files are off, returns the op_show_hidden_no drawable id in place of the
        // inherited value.
        if (!b.getApp().getSettings().getShowHidden())
            return R.drawable.op_show_hidden_no;
        return super.getPriorityFor(b);
    }
}
