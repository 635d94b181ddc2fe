package com.elnerel.Xplorf.sync;

import org.json.JSONObject;

/**
 * Builds a FileResult from each JSON element of the stored file list.
 */
final class FileResultFactory extends g.g0.d.j_2 implements g.g0.c.l<JSONObject, SyncResult.FileResult> {
    public static final FileResultFactory INSTANCE = new FileResultFactory();

    FileResultFactory() {
        super(1, SyncResult.FileResult.class, "<init>", "<init>(Lorg/json/JSONObject;)V", 0);
    }

    @Override
    public final SyncResult.FileResult o(JSONObject js) {
        g.g0.d.k.e(js, "p1");
        return new SyncResult.FileResult(js);
    }
}
