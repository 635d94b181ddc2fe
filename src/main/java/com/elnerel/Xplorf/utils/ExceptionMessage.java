/*
 * Builds, only when invoked, the captured IOException's message or, failing that, its class name,
 * through CommonUtilsKt.getMessageOrClassName.
 */
package com.elnerel.Xplorf.utils;

import java.io.IOException;

import com.selrevan.util.CommonUtilsKt;

final class ExceptionMessage extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function0<String> {
    final IOException $e;

    ExceptionMessage(IOException e) {
        super(0);
        this.$e = e;
    }

    public final String invoke() {
        return CommonUtilsKt.getMessageOrClassName(this.$e);
    }
}
