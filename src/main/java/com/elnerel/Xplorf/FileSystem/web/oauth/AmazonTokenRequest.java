/*
 * Async task body that exchanges an authorization code through AmazonDrive.Helpers.requestToken,
 * sent as "code=" plus the code. An IOException becomes a String holding its message or class
 * name, and the login page's handler shows that String as the error.
 */
package com.elnerel.Xplorf.FileSystem.web.oauth;

import com.selrevan.util.CancelStatus;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.cloud.AmazonDrive;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;

final class AmazonTokenRequest extends Lambda<Object> implements Function1<CancelStatus, Object> {
    final String code;

    AmazonTokenRequest(String str) {
        super(1);
        this.code = str;
    }

    @Override
    public final Object invoke(CancelStatus cancelStatus) {
        Object obj;

        try {
            obj = AmazonDrive.Helpers.requestToken("authorization_code", "code=" + this.code);
        } catch (IOException e) {
            obj = CommonUtilsKt.getMessageOrClassName(e);
        }

        return obj;
    }
}
