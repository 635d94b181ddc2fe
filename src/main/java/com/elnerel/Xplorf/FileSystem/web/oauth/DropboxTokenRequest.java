/*
 * Async task body that exchanges the code through DropboxFileSystem.Companion.requestToken, sent
 * as "code=" plus the code. An IOException is returned as a String of its message or class name,
 * and the page's handler shows that String as the error.
 */
package com.elnerel.Xplorf.FileSystem.web.oauth;

import com.selrevan.util.CancelStatus;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.cloud.DropboxFileSystem;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;

final class DropboxTokenRequest extends Lambda<Object> implements Function1<CancelStatus, Object> {
    final String code;

    DropboxTokenRequest(String str) {
        super(1);
        this.code = str;
    }

    @Override
    public final Object invoke(CancelStatus cancelStatus) {
        Object obj;

        try {
            obj = DropboxFileSystem.Companion.requestToken("code=" + this.code);
        } catch (IOException e) {
            obj = CommonUtilsKt.getMessageOrClassName(e);
        }

        return obj;
    }
}
