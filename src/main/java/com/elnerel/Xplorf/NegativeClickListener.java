/*
 * Adapts an optional no-argument callback to a dialog button click. A null callback makes the
 * click do nothing here, and the callback's Unit result is ignored.
 */
package com.elnerel.Xplorf;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final Function0 onClick;

    NegativeClickListener(Function0 onClick) {
        this.onClick = onClick;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Function0 callback = this.onClick;
        if (callback != null) {
            Unit result = (Unit)callback.invoke();
        }

    }
}
