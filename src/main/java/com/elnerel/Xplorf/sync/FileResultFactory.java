/*
 * Wraps the SyncResult.FileResult(JSONObject) constructor as a one-argument Kotlin function;
 * SyncResult's files list store uses the shared INSTANCE to turn each JSON object into a
 * FileResult.
 */
package com.elnerel.Xplorf.sync;

import org.json.JSONObject;

final class FileResultFactory extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public static final FileResultFactory INSTANCE = new FileResultFactory();

    FileResultFactory() {
        super(1, SyncResult.FileResult.class, "<init>", "<init>(Lorg/json/JSONObject;)V", 0);
    }

    @Override
    public final Object invoke(Object p1) {
        JSONObject js = (JSONObject) p1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(js, "p1");
        return new SyncResult.FileResult(js);
    }
}
