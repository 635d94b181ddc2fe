/*
 * Read-only property reference over TmdbApi.CastMember that reads the character value through
 * getCharacter; it behaves the same as CharacterProperty and is shared through its static
 * INSTANCE.
 */
package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.tmdb.TmdbApi;

final class CharacterPropertyCopy extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final kotlin.reflect.KProperty1 INSTANCE = new CharacterPropertyCopy();

    CharacterPropertyCopy() {
        super(TmdbApi.CastMember.class, "character", "getCharacter()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TmdbApi.CastMember) obj).getCharacter();
    }
}
