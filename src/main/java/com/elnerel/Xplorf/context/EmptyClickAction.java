package com.elnerel.Xplorf.context;

/**
 * Shared click handler that does nothing.
 */
final class EmptyClickAction extends g.g0.d.l implements g.g0.c.l {
    public static final EmptyClickAction INSTANCE = new EmptyClickAction();

    EmptyClickAction() {
        super(1);
    }

    public final void onItemClick(ContextList.IconButtonItem iconButtonItem) {
        g.g0.d.k.e(iconButtonItem, "$receiver");
    }

    @Override
    public Object o(Object obj) {
        onItemClick((ContextList.IconButtonItem) obj);
        return g.y.a;
    }
}
