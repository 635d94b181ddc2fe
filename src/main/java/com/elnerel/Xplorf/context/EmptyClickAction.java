/*
 * Click handler for IconButtonItem rows that does nothing beyond the non-null check on the item;
 * the compatible-app rows use its single INSTANCE, and invoke returns Unit.
 */
package com.elnerel.Xplorf.context;

final class EmptyClickAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final EmptyClickAction INSTANCE = new EmptyClickAction();

    EmptyClickAction() {
        super(1);
    }

    public final void onItemClick(ContextList.IconButtonItem iconButtonItem) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iconButtonItem, "$receiver");
    }

    @Override
    public Object invoke(Object obj) {
        onItemClick((ContextList.IconButtonItem) obj);
        return kotlin.Unit.INSTANCE;
    }
}
