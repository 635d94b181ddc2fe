/*
 * Adapts a Kotlin one-argument function into a View.OnClickListener, passing the clicked view to
 * it on every click.
 */
package com.elnerel.Xplorf;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class ClickListenerAdapter implements View.OnClickListener {
    private final Function1 block;

    public ClickListenerAdapter(Function1 block) {
        this.block = block;
    }

    @Override
    public final void onClick(View view) {
        block.invoke(view);
    }
}
