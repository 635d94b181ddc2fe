/*
 * Zero-argument function given to Kotlin's lazy that creates the CryptCache50 on first use; being
 * stateless, one shared instance serves every archive.
 */
package com.selrevan.unrar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class Crypt50Factory extends Lambda<CryptCache50> implements Function0<CryptCache50> {
    public static final Crypt50Factory instance = new Crypt50Factory();

    Crypt50Factory() {
        super(0);
    }

    @Override
    public final CryptCache50 invoke() {
        return new CryptCache50();
    }
}
