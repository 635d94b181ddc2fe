package com.elnerel.Xplorf;

import com.elnerel.Xplorf.entry.ListEntry;

public class EntryFilter {
    private final Settings2 settings;

    public EntryFilter(App app) {
        settings = app.getSettings();
    }

    /**
     * Rejects only busy entries, and only when hidden files are not shown, so a true show-hidden
     * setting lets every entry through.
     */
    public boolean accepts(ListEntry le) {
        return settings.getShowHidden() || !le.getBusy();
    }

    public final Settings2 getSettings() {
        return settings;
    }
}
