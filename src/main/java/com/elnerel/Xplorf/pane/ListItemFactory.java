/*
 * An item factory that builds pane item holders by handing each call to a function given at
 * construction, passing the level style, parent and grid flag through unchanged; the layout
 * resource goes to the base factory.
 */
package com.elnerel.Xplorf.pane;

import android.view.ViewGroup;

import com.elnerel.Xplorf.entry.LevelStyle;

import kotlin.jvm.functions.Function3;

public class ListItemFactory extends PaneItemFactory {
    private final Function3<LevelStyle, ViewGroup, Boolean, PaneItemHolder> creator;

    public ListItemFactory(int layoutRes, Function3<? super LevelStyle, ? super ViewGroup, ? super Boolean, ? extends PaneItemHolder> cr) {
        super(layoutRes);
        this.creator = (Function3<LevelStyle, ViewGroup, Boolean, PaneItemHolder>) cr;
    }

    @Override
    public PaneItemHolder createHolder(LevelStyle dh, ViewGroup root, boolean inGrid) {
        return this.creator.invoke(dh, root, inGrid);
    }
}
