/*
 * Turns a one-argument function into a long-click listener. The view is passed in, and the
 * returned value, which must be a non-null Boolean, becomes the handled flag.
 */
package com.elnerel.Xplorf.context;

import android.view.View;

public final class LongClickAdapter implements View.OnLongClickListener {
	private final kotlin.jvm.functions.Function1 action;

	public LongClickAdapter(kotlin.jvm.functions.Function1 action) {
		this.action = action;
	}

	@Override
	public final boolean onLongClick(View view) {
		Object invoke = this.action.invoke(view);
		kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(invoke, "invoke(...)");
		return ((Boolean) invoke).booleanValue();
	}
}
