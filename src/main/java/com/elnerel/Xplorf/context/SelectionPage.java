/*
 * Tab page for a selection of entries: it keeps the selected EntryList and a list of page
 * descriptors, and hands them to ContextTabs through getSelection and getAdapter. The adapter is a
 * SelectionPageState that starts from the same descriptor list. setPages replaces only the
 * adapter's reference, not SelectionPage.templates.
 */
package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.entry.EntryList;
import com.elnerel.Xplorf.entry.LevelItem;
import com.elnerel.Xplorf.pane.Pane;

import java.util.List;

public final class SelectionPage extends ContextTabs {
    private final List<PageDescriptor> templates;
    private final EntryList selection;
    private final TabPagerAdapter selectionState;

    private final class SelectionPageState extends TabPagerAdapter {
        private List<? extends PageDescriptor> templates;

        public SelectionPageState() {
            super();
            // Reads the outer templates field, so the outer constructor must assign templates
            // before it creates this adapter, as it does.
            this.templates = SelectionPage.this.templates;
        }

        @Override
        public List<PageDescriptor> getPages() {
            return (List<PageDescriptor>) this.templates;
        }

        @Override
        public void setPages(List<? extends PageDescriptor> list) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "<set-?>");
            this.templates = list;
        }
    }

    public SelectionPage(Pane pane, LevelItem.Anchor anchor, EntryList entryList, List<? extends PageDescriptor> list) {
        super(pane, anchor);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane, "pane");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(anchor, "anchor");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entryList, "selection");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "selTemplates");
        this.selection = entryList;
        // The unchecked cast only changes the static type; the caller's list object is stored as
        // is.
        this.templates = (List<PageDescriptor>) list;
        this.selectionState = new SelectionPageState();
    }

    @Override
    protected TabPagerAdapter getAdapter() {
        return this.selectionState;
    }

    @Override
    protected EntryList getSelection() {
        return this.selection;
    }
}
