package com.elnerel.Xplorf.entry;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Constructor reference creating an EntryHolder from draw helper, root view and parent-pane flag;
 * used as the view factory for the DirEntry view type.
 */
final class DirEntryHolderFactory extends FunctionReferenceImpl implements Function3 {
	public final DirEntry.EntryHolder create(LevelStyle p1, ViewGroup p2, boolean p3) {
		DirEntry.EntryHolder entryHolder = new DirEntry.EntryHolder(p1, p2, p3);
		return entryHolder;
	}

	@Override
	public Object invoke(Object t1, Object t2, Object t3) {
		return create((LevelStyle)t1, (ViewGroup)t2, ((Boolean)t3));
	}


	public static final DirEntryHolderFactory INSTANCE = new DirEntryHolderFactory();

	DirEntryHolderFactory() {
		super(3, DirEntry.EntryHolder.class, "<init>", "<init>(Lcom/elnerel/Xplorf/entry/LevelStyle;Landroid/view/ViewGroup;Z)V", 0);
	}
}
