/*
 * Immutable pair of a non-null name and an on/off value; the constructor rejects a null name
 * through Kotlin's parameter check.
 */
package com.selrevan.exoplayer;

import kotlin.jvm.internal.Intrinsics;

public final class NamedFlag {
    private final boolean enabled;
    private final String name;

    public NamedFlag(String str, boolean z) {
        Intrinsics.checkNotNullParameter(str, "name");
        this.name = str;
        this.enabled = z;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final String getName() {
        return this.name;
    }
}
