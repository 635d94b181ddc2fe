/*
 * Function object that ListItemFactory calls with a level style, a parent view group and a grid
 * flag to build a SyncTaskListEntry.ViewHolder; the super call describes the ViewHolder's
 * three-argument constructor.
 */
package com.elnerel.Xplorf.sync;

import android.view.ViewGroup;

import com.elnerel.Xplorf.entry.LevelStyle;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ViewHolderFactory extends FunctionReferenceImpl implements Function3 {
    public static final ViewHolderFactory INSTANCE = new ViewHolderFactory();

    ViewHolderFactory() {
        super(3, SyncTaskListEntry.ViewHolder.class, "<init>", "<init>(Lcom/elnerel/Xplorf/entry/LevelStyle;Landroid/view/ViewGroup;Z)V", 0);
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        // Unboxes the third argument, so a null Boolean throws here.
        return newViewHolder((LevelStyle) p1, (ViewGroup) p2, (Boolean) p3);
    }

    public final SyncTaskListEntry.ViewHolder newViewHolder(LevelStyle p1, ViewGroup p2, boolean p3) {
        return new SyncTaskListEntry.ViewHolder(p1, p2, p3);
    }
}
