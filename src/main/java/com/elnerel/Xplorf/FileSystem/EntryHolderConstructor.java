/*
 * Wraps the DirEntry.EntryHolder constructor as a three-argument Kotlin function, so a factory can
 * build holders from a LevelStyle, a parent ViewGroup and a flag. The single shared INSTANCE is
 * what MessageEntry hands to ListItemFactory.
 */
package com.elnerel.Xplorf.FileSystem;

import android.view.ViewGroup;

import com.elnerel.Xplorf.entry.DirEntry;
import com.elnerel.Xplorf.entry.LevelStyle;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class EntryHolderConstructor extends FunctionReferenceImpl implements Function3 {
  public static final EntryHolderConstructor INSTANCE = new EntryHolderConstructor();

  EntryHolderConstructor() {
    super(3, DirEntry.EntryHolder.class, "<init>",
            "<init>(Lcom/elnerel/Xplorf/entry/LevelStyle;Landroid/view/ViewGroup;Z)V", 0);
  }

  @Override
  public Object invoke(Object p1, Object p2, Object p3) {
    // Unboxing the third argument throws if it is null.
    return newHolder((LevelStyle) p1, (ViewGroup) p2, (Boolean) p3);
  }

  public final DirEntry.EntryHolder newHolder(LevelStyle p1, ViewGroup p2, boolean flag) {
    Intrinsics.checkNotNullParameter(p1, "p1");
    Intrinsics.checkNotNullParameter(p2, "p2");
    return new DirEntry.EntryHolder(p1, p2, flag);
  }
}
