/*
 * Read-only property reference that returns a TmdbApi.CastMember's character string through
 * getCharacter, shared through one static INSTANCE.
 */
package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.tmdb.TmdbApi;

final class CharacterProperty extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final kotlin.reflect.KProperty1 INSTANCE = new CharacterProperty();

    CharacterProperty() {
        super(TmdbApi.CastMember.class, "character", "getCharacter()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TmdbApi.CastMember) obj).getCharacter();
    }
}
