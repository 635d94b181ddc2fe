/*
 * Adapts a no-argument callback to a dialog button click. The callback is called directly on each
 * click, so it must be non-null.
 */
package com.elnerel.Xplorf;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

final class NeutralClickListener implements DialogInterface.OnClickListener {
    final Function0 onClick;

    NeutralClickListener(Function0 onClick) {
        this.onClick = onClick;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.onClick.invoke();
    }
}
