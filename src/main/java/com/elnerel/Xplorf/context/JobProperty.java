/*
 * Read-only property reference that returns a TmdbApi.CastMember's job string through getJob,
 * shared through one static INSTANCE.
 */
package com.elnerel.Xplorf.context;

import com.elnerel.Xplorf.tmdb.TmdbApi;

final class JobProperty extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final kotlin.reflect.KProperty1 INSTANCE = new JobProperty();

    JobProperty() {
        super(TmdbApi.CastMember.class, "job", "getJob()Ljava/lang/String;", 0);
    }

    @Override
    public Object get(Object obj) {
        return ((TmdbApi.CastMember) obj).getJob();
    }
}
