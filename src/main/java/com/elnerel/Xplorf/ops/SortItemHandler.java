/*
 * Handles a pick from the sort popup built in NewFolderOperation, as the three-argument Kotlin
 * function that the PopupMenu calls with the menu, the item and a keyboard flag. It splits the
 * item's order number into a part (order / 10) and, for orders below 100, an index (order % 10).
 * It then updates the matching Settings2 value and the shared preferences, collapses every pane's
 * directories and closes the menu. Radio sections store the chosen index, toggles flip the current
 * setting, and part 20 opens help.
 */
package com.elnerel.Xplorf.ops;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ralrevel.PopupMenu;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.Settings2;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.utils.HelpDialog;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SortItemHandler extends Lambda implements Function3 {
    final Settings2 settings;
    final Browser browser;

    SortItemHandler(Browser browser, Settings2 settings) {
        super(3);
        this.browser = browser;
        this.settings = settings;
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        return onItemSelected((PopupMenu) p1, (PopupMenu.MenuItem2) p2, (Boolean) p3);
    }

    /**
     * Returns false after handling every recognised part; an unknown part throws before the menu
     * is dismissed.
     */
    public final boolean onItemSelected(PopupMenu menu, PopupMenu.MenuItem2 item, boolean keyboard) {
        Intrinsics.checkNotNullParameter(menu, "$receiver");
        Intrinsics.checkNotNullParameter(item, "item");
        int id = item.getOrder();
        int part = id / 10;
        // Orders under 100 are the radio sections 0 to 2 and the descending toggle 30. Every item
        // whose order falls in the same tens as the pick is unchecked, then the pick is checked.
        // For order 30 only the toggle itself matches, and case 3 then sets its state again from
        // the flipped setting.
        if (id < 100) {
            // Example: order 12 gives part 1 and index 2.
            id = id % 10;
            for (Object it : menu.getItemList()) {
                if (((PopupMenu.MenuItem2) it).getOrder() / 10 == part) {
                    ((PopupMenu.MenuItem2) it).setChecked(false);
                }
            }
            item.setChecked(true);
        }
        // Every case writes through this one editor, which is applied once after the switch. For
        // help (part 20) nothing is put, but apply still runs.
        final SharedPreferences.Editor editPrefs = browser.getApp().getPrefs().edit();
        Intrinsics.checkExpressionValueIsNotNull(editPrefs, "editor");

        switch (part) {
            case 0:
                // The index is stored as a string, for example "2", and is also used as the enum
                // position, so it must be below the enum's value count or values()[id] throws.
                editPrefs.putString("sortMode", String.valueOf(id));
                settings.setSortMode(Settings2.SortMode.values()[id]);
                break;
            case 1:
                editPrefs.putString("imageSortMode", String.valueOf(id));
                settings.setImageSortMode(Settings2.ImageSortMode.values()[id]);
                break;
            case 2:
                editPrefs.putString("dirSortMode", String.valueOf(id));
                settings.setDirSortMode(Settings2.DirSortMode.values()[id]);
                break;
            case 3: {
                // Toggles flip the stored setting rather than read the item's check state, and the
                // item is then set to match.
                boolean checkIt = !settings.getSortDescending();
                item.setChecked(checkIt);
                settings.setSortDescending(checkIt);
                editPrefs.putBoolean("sortDescending", settings.getSortDescending());
                break;
            }
            // Order 100 from the audio toggle gives part 10. id stays 100 because the radio step
            // above is skipped.
            case 10: {
                boolean checkIt = !settings.getSortAudioByMetadata();
                item.setChecked(checkIt);
                settings.setSortAudioByMetadata(checkIt);
                editPrefs.putBoolean("sortAudioByMetadata", settings.getSortAudioByMetadata());
                break;
            }
            case 20: {
                Activity activity = browser;
                String titleX = activity.getString(R.string.TXT_CFG_SORT_BY);
                Intrinsics.checkNotNullExpressionValue(titleX, "browser.getString(R.string.TXT_CFG_SORT_BY)");
                new HelpDialog(activity, titleX, R.drawable.op_sort, "sorting");
                break;
            }
            // Any order whose tens value is not handled above, for example 40, throws
            // IllegalStateException.
            default:
                String msg = "Invalid id: " + part;
                throw new IllegalStateException(msg.toString());
        }
        editPrefs.apply();
        // Runs after every handled pick, so even opening help collapses the directories in all
        // panes.
        for (Pane pane : browser.getPaneManager().getPanes()) {
            pane.collapseAllDirs();
        }
        menu.dismiss();
        return false;
    }
}
