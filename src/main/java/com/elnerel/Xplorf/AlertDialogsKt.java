/*
 * Builds a BaseDialog for a Browser, hands it to the caller's initializer to configure, and only
 * then shows it, so every setting made in the initializer is in place before the dialog appears.
 */
package com.elnerel.Xplorf;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AlertDialogsKt {
    public static final void showAlertDialog(Browser browser, int icon, int title, Function1<? super BaseDialog, Unit> initializer) {
        BaseDialog dialog = new BaseDialog(browser, icon, title);
        initializer.invoke(dialog);
        dialog.show();
    }

    public static void showAlertDialog$default(Browser browser, int icon, int title, Function1 initializer, int mask, Object marker) {
        // Bit 1 of mask resets icon to 0 and bit 2 resets title to 0; mask 3 clears both before
        // delegating.
        if ((mask & 1) != 0) {
            icon = 0;
        }

        if ((mask & 2) != 0) {
            title = 0;
        }

        showAlertDialog(browser, icon, title, initializer);
    }
}
