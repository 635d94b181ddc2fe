/*
 * Zero-argument function given to Kotlin's lazy so that an archive builds its KeyCache only on
 * first use; the one shared instance holds no state.
 */
package com.selrevan.unrar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class Crypt15Factory extends Lambda<KeyCache> implements Function0<KeyCache> {
    public static final Crypt15Factory instance = new Crypt15Factory();

    Crypt15Factory() {
        super(0);
    }

    @Override
    public final KeyCache invoke() {
        return new KeyCache();
    }
}
