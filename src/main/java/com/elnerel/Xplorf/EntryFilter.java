package com.elnerel.Xplorf;

import com.elnerel.Xplorf.entry.ListEntry;

public class EntryFilter {
    private final App app;

    public EntryFilter(App app) {
        this.app = app;
    }

    /**
     * Rejects only busy entries, and only when hidden files are not shown, so a true show-hidden
     * setting lets every entry through.
     */
    public boolean accepts(ListEntry le) {
        return getSettings().getShowHidden() || !le.getBusy();
    }

    public final Settings2 getSettings() {
        // the app's settings of now: a change of configuration replaces them
        return app.getSettings();
    }
}
