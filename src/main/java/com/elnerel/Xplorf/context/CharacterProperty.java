package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.tmdb.TmdbApi;

/**
 * Property reference reading a cast member's character name.
 */
final class CharacterProperty extends g.g0.d.v {
    public static final g.k0.h_2 INSTANCE = new CharacterProperty();

    CharacterProperty() {
        super(TmdbApi.CastMember.class, "character", "getCharacter()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TmdbApi.CastMember) obj).getCharacter();
    }
}
