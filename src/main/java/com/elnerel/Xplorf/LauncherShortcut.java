/*
 * Folder picker that produces a launcher shortcut. The confirm button is enabled only when exactly
 * one marked item is selected, or, with no marks, the current folder. On confirm, the chosen item,
 * if it converts to a list entry, goes to LauncherShortcutOperation.showNameDialog. The handler
 * passed there turns the resulting ShortcutInfoCompat into the activity result and finishes.
 */
package com.elnerel.Xplorf;

import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.elnerel.Xplorf.entry.ListEntry;
import com.elnerel.Xplorf.entry.Selectable;
import com.elnerel.Xplorf.ops.LauncherShortcutOperation;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LauncherShortcut extends ToolbarBrowser {
    private final int titleResId = R.string.choose_shortcut_folder;

    /**
     * With no marked items, the active pane's current folder counts. One marked item is used as it
     * is, and two or more give null, which disables confirm. Example: three marked files give
     * null.
     */
    private final Selectable findSelectedFolder() {
        Pane p = getPaneManager().getActivePane();
        int size = p.getMarked().size();
        if (size != 0) {
            if (size != 1) {
                return null;
            }
            return (Selectable) p.getMarked().get(0);
        } else {
            return p.getCurrentDir();
        }
    }

    @Override
    public void onSelectionChanged(boolean visible) {
        super.onSelectionChanged(visible);
        // Re-evaluated on every selection change, so the button follows the marks.
        getConfirmButton().setEnabled(findSelectedFolder() != null);
    }

    @Override
    protected int getTitleRes() {
        return this.titleResId;
    }

    @Override
    protected void onConfirm() {
        final LauncherShortcut ctx = this;
        Selectable selectable = findSelectedFolder();
        if (selectable != null) {
            ListEntry sel = selectable.asEntry();
            // An item with no entry form ends confirm silently and leaves the activity open.
            if (sel != null) {
                final class ShortcutResultHandler extends Lambda implements Function1 {
                    ShortcutResultHandler() {
                        super(1);
                    }

                    public final void onShortcutCreated(ShortcutInfoCompat si) {
                        Intrinsics.checkNotNullParameter(si, "si");
                        // The result intent is built with
                        // ShortcutManagerCompat.createShortcutResultIntent, the form a
                        // create-shortcut request returns to the launcher, and is set as the
                        // activity result before finishing.
                        Intent resultIntent = ShortcutManagerCompat.createShortcutResultIntent(ctx, si);
                        Intrinsics.checkNotNullExpressionValue(resultIntent, "ShortcutManagerCompat.cr\u2026tcutResultIntent(ctx, si)");
                        LauncherShortcut.this.setResult(-1, resultIntent);
                        LauncherShortcut.this.finish();
                    }

                    @Override
                    public Object invoke(Object si) {
                        onShortcutCreated((ShortcutInfoCompat) si);
                        return Unit.INSTANCE;
                    }
                }
                LauncherShortcutOperation.INSTANCE.showNameDialog(ctx, sel, new ShortcutResultHandler());
            }
        }
    }
}
