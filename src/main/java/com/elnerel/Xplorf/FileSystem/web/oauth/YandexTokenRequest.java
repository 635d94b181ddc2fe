/*
 * Async task body that hands the raw code to YandexDisk.Companion.exchangeToken and returns its
 * result. An IOException is caught and returned as a String of its message or class name, which
 * the page's handler shows as the error.
 */
package com.elnerel.Xplorf.FileSystem.web.oauth;

import com.selrevan.util.CancelStatus;
import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.cloud.YandexDisk;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;

final class YandexTokenRequest extends Lambda<Object> implements Function1<CancelStatus, Object> {
    final String code;

    YandexTokenRequest(String str) {
        super(1);
        this.code = str;
    }

    @Override
    public final Object invoke(CancelStatus cancelStatus) {
        Object obj;

        try {
            obj = YandexDisk.Companion.exchangeToken(this.code);
        } catch (IOException e) {
            obj = CommonUtilsKt.getMessageOrClassName(e);
        }

        return obj;
    }
}
