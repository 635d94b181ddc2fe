package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.tmdb.TmdbApi;

/**
 * Property reference reading a cast member's job field.
 */
final class JobProperty extends g.g0.d.v {
    public static final g.k0.h_2 INSTANCE = new JobProperty();

    JobProperty() {
        super(TmdbApi.CastMember.class, "job", "getJob()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TmdbApi.CastMember) obj).getJob();
    }
}
