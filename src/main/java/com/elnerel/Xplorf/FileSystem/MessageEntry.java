/*
 * A directory-type list entry that shows a line of text in a pane row instead of a folder. Its row
 * view type is registered once when the class loads. The text becomes the row subtitle when
 * clearSubtitle runs. setText2 makes plain text red, and adding the entry to a pane clears it.
 */
package com.elnerel.Xplorf.FileSystem;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.pane.ListItemFactory;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;

import kotlin.jvm.internal.Intrinsics;

public class MessageEntry extends DirEntry {
    /**
     * Registered once for all instances, using the le_container layout and EntryHolderConstructor
     * to build holders.
     */
    private static final int LAYOUT_TYPE = Pane.Companion.registerViewType(new ListItemFactory(
            R.layout.le_container, EntryHolderConstructor.INSTANCE));

    private CharSequence text;
    private boolean highlighted;
    private boolean selectable;

    private final int viewType = LAYOUT_TYPE;

    @Override
    public int getViewType() {
        return viewType;
    }

    public final CharSequence getText2() {
        return this.text;
    }

    public final String findEntry(String str) {
        return onBind().getApp().mapExtension(str);
    }

    public MessageEntry(BaseFileSystem fileSystem) {
        // The fs check runs only after super has already received it.
        super(fileSystem);
        Intrinsics.checkNotNullParameter(fileSystem, "fs");
    }

    @Override
    public void clearSubtitle(PaneItemHolder paneItemHolder) {
        Intrinsics.checkNotNullParameter(paneItemHolder, "vh");
        setSubtitle(paneItemHolder, this.text);
    }

    public void resetText() {
        setText2(null);
    }

    @Override
    public boolean isNested() {
        return false;
    }

    public final void setStyledText(CharSequence charSequence) {
        this.text = charSequence;
    }

    protected final void setPlainText(String str) {
        this.text = str;
    }

    public void setText2(String str) {
        setPlainText(str);
        // A null string leaves text null; otherwise the span covers the whole string.
        if (this.text != null) {
            // Shown in red.
            SpannableString spannableString = new SpannableString(str);
            spannableString.setSpan(new ForegroundColorSpan(-65536), 0, str != null ? str.length() : 0, 0);
            this.text = (CharSequence) spannableString;
        }
    }

    /**
     * selectable and highlighted are private and no code here sets them, so both stay false.
     */
    @Override
    public boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public boolean hasContent() {
        return this.highlighted;
    }

    @Override
    public void onPaneAdded(Pane pane) {
        Intrinsics.checkNotNullParameter(pane, "pane");
        super.onPaneAdded(pane);
        // This runs after the base setup, so any text set before the entry joins a pane is
        // dropped.
        resetText();
    }
}
