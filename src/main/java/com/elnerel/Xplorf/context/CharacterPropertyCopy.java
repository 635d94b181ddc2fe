package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.tmdb.TmdbApi;

/**
 * Same getter as CharacterProperty, held as a separate instance.
 */
final class CharacterPropertyCopy extends g.g0.d.v {
    public static final g.k0.h_2 INSTANCE = new CharacterPropertyCopy();

    CharacterPropertyCopy() {
        super(TmdbApi.CastMember.class, "character", "getCharacter()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TmdbApi.CastMember) obj).getCharacter();
    }
}
