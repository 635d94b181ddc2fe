/*
 * A predicate that matches a remote server whose device UUID, rendered as hex, equals the stored
 * name. invoke unboxes to matches, so the filter can be used wherever a Function1 is expected.
 */
package com.elnerel.Xplorf.FileSystem.wifi;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.FileSystem.lan.RemoteServer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NameMatchFilter extends Lambda implements Function1 {
    private final String name;

    NameMatchFilter(String name) {
        super(1);
        this.name = name;
    }

    /**
     * Casts to WifiFileSystem.WifiServer, so any other RemoteServer type throws
     * ClassCastException.
     */
    public final boolean matches(RemoteServer it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Intrinsics.areEqual(CommonUtilsKt.toHex(((WifiFileSystem.WifiServer) it).getDeviceUuid()), this.name);
    }

    @Override
    public Object invoke(Object o) {
        return matches((RemoteServer) o);
    }
}
