/*
 * Adapts a no-argument callback to toolbar menu clicks: any item click calls it, and the method
 * returns true to mark the click as handled.
 */
package com.elnerel.Xplorf;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import kotlin.jvm.functions.Function0;

final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    final Function0 onClick;

    MenuItemClickListener(Function0 onClick) {
        this.onClick = onClick;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        this.onClick.invoke();
        return true;
    }
}
