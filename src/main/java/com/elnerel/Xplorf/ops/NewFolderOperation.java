/*
 * Builds and shows the sort-options popup for a pane: three checkable sections filled from the
 * sort_names, image_sort_names and dir_sort_names arrays, a descending toggle, an
 * audio-by-metadata toggle and a help item. Each item's order number encodes what it is, and
 * SortItemHandler decodes that number when the user picks an item, so the numbering here and the
 * switch there must stay in step. The check mark in each section comes from the current Settings2
 * enum ordinal, so each names array must list its modes in the same order as the matching enum.
 */
package com.elnerel.Xplorf.ops;

import com.ralrevel.PopupMenu;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.Settings2;
import com.elnerel.Xplorf.pane.Pane;

import kotlin.jvm.internal.Intrinsics;

public final class NewFolderOperation extends Operation {
    public static final NewFolderOperation INSTANCE = new NewFolderOperation();

    private NewFolderOperation() {
        super(R.drawable.op_sort, R.string.TXT_CFG_SORT_BY, "SortModeOperation", 0);
    }

    @Override
    protected void runOnPane(Browser browser, Pane pane, boolean viaShortcut) {
        PopupMenu pop;
        Intrinsics.checkNotNullParameter(browser, "browser");
        Intrinsics.checkNotNullParameter(pane, "pane");
        App app = browser.getApp();
        Settings2 se = app.getSettings();
        SortItemHandler handler = new SortItemHandler(browser, se);
        PopupMenu pop2 = new PopupMenu(browser, false, handler);
        // Section headers by part index. The header, the names array picked below and the setting
        // read for the check mark all use the same index, 0 to 2.
        final int headers[] = {
                getFallbackPriority(), R.string.sort_images_by, R.string.sort_dirs_by
        };
        for (int part = 0; part < headers.length; part++) {
            String title = browser.getString(headers[part]);
            pop = pop2;
            pop.addItem(new PopupMenu.SeparatorItem(title));

            // The inline array maps the part to its names array; for example, part 1 lists
            // image_sort_names.
            String[] names = browser.getResources().getStringArray(new int[]{
                    R.array.sort_names, R.array.image_sort_names, R.array.dir_sort_names
            }[part]);
            Intrinsics.checkNotNullExpressionValue(names, "browser.resources.getStr\u2026sort_names\n            })");
            for (int i = 0, num = names.length; i < num; i++) {
                String n = names[i];
                Intrinsics.checkNotNullExpressionValue(n, "n");
                // item id = section * 10 + index within the section
                PopupMenu.MenuItem2 item = new PopupMenu.MenuItem2(browser, 0, n, part * 10 + i);
                item.setCheckable(true);
                int current;
                // Example: part 1, i 2 gets order 12 and is checked only when the image sort
                // mode's ordinal is 2.
                if (part == 0)
                    current = se.getSortMode().ordinal();
                else if (part == 1)
                    current = se.getImageSortMode().ordinal();
                else
                    current = se.getDirSortMode().ordinal();

                if (i == current)
                    item.setChecked(true);
                pop2.addItem(item);
            }

            // Extras per section: part 0 gets the descending toggle with order 30, which the
            // handler decodes as part 3. Part 1 is followed by an audio section whose toggle has
            // order 100, decoded as part 10. Part 2 adds nothing.
            switch (part) {
                case 0:
                    pop2.addItem(new PopupMenu.ThinSeparatorItem());
                    PopupMenu.MenuItem2 item = new PopupMenu.MenuItem2(browser, 0, R.string.sort_descending, 30);
                    item.setChecked(app.getSettings().getSortDescending());
                    pop2.addItem(item);
                    break;
                case 1:
                    String sTitle = browser.getString(R.string.audio);
                    pop2.addItem(new PopupMenu.SeparatorItem(sTitle));
                    PopupMenu.MenuItem2 item1 = new PopupMenu.MenuItem2(browser, 0, R.string.sort_audio_by_metadata, 100);
                    item1.setChecked(se.getSortAudioByMetadata());
                    pop2.addItem(item1);
            }
        }
        pop2.addItem(new PopupMenu.ThinSeparatorItem());
        // Order 200 decodes to part 20 in the handler, which opens the sorting help.
        pop2.addItem(new PopupMenu.MenuItem2(browser, R.drawable.help, R.string.help, 200));

        // Picks are delivered to the SortItemHandler passed to the PopupMenu constructor.
        pop2.showAt(pane.getRootView());
    }
}
