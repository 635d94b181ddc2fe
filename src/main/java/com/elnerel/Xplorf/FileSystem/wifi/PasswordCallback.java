/*
 * A Function1 callback that receives a password string, stores it on a WifiDevice, and refreshes
 * that device in the given pane.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.DirEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PasswordCallback extends Lambda implements Function1 {
    private final WifiDevice device;
    private final Pane pane;

    PasswordCallback(WifiDevice device, Pane pane) {
        super(1);
        this.device = device;
        this.pane = pane;
    }

    public final void applyPassword(String pass) {
        Intrinsics.checkNotNullParameter(pass, "pass");

        // An empty password clears it
        String password = (pass.length() > 0) ? pass : null;
        // The refresh runs after setPassword, so it uses the new value or the cleared one.
        this.device.setPassword(password);
        this.device.refresh(this.pane, false);
    }

    @Override
    public Object invoke(Object o) {
        applyPassword((String) o);
        return Unit.INSTANCE;
    }
}
