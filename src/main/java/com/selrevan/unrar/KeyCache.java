/*
 * Holds a HashMap from CacheKey to DerivedKey, handed out directly by getCache, with no lookup
 * logic of its own.
 */
package com.selrevan.unrar;

import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;

public final class KeyCache extends CryptCache {
    private final HashMap<CacheKey, DerivedKey> cache = new HashMap<>();

    public KeyCache() {
        super();
    }

    public final HashMap<CacheKey, DerivedKey> getCache() {
        return this.cache;
    }

    /**
     * A CryptKey paired with the initialization vector passed in; the array is kept as given, not
     * copied.
     */
    public static class DerivedKey extends CryptKey {
        private final byte[] iv;

        public DerivedKey(byte[] key, byte[] initV) {
            super(key);
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(initV, "initV");
            this.iv = initV;
        }

        public final byte[] getIv() {
            return iv;
        }
    }
}
