package com.elnerel.Xplorf.context;

import android.view.View;

public final class LongClickAdapter implements View.OnLongClickListener {
	private final g.g0.c.l action;

	public LongClickAdapter(g.g0.c.l action) {
		this.action = action;
	}

	@Override
	public final boolean onLongClick(View view) {
		// The action must return a Boolean; a null or other type fails here instead of reaching
		// the view.
		Object invoke = this.action.o(view);
		g.g0.d.k.d(invoke, "invoke(...)");
		return ((Boolean) invoke).booleanValue();
	}
}
