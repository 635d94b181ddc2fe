/*
 * Popup menu item base whose execute acts on a browser and pane; the title resource is passed
 * twice to the superclass.
 */
package com.elnerel.Xplorf.entry;

import android.content.Context;

import com.ralrevel.PopupMenu;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.pane.Pane;

public abstract class EntryMenu extends PopupMenu.MenuItem2 {
    public abstract void execute(Browser browser, Pane pane);

    public EntryMenu(Context ctx, int icon, int title) {
        super(ctx, icon, title, title);
    }
}
