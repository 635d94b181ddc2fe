/*
 * Wraps a JSON response string together with the HMS Status that came with it, so callers can read
 * parsed fields through JsonBacked and still inspect the Status.
 */
package com.selrevan.iap;

import com.huawei.hms.support.api.client.Status;

import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONException;

public final class ApiResult extends JsonBacked {
    private static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(ApiResult.class, "returnCode", "getReturnCode()I", 0)), Reflection.property1(new PropertyReference1Impl(ApiResult.class, "errMsg", "getErrMsg()Ljava/lang/String;", 0))};

    private final Status status;

    public final Status getStatus() {
        return this.status;
    }

    /**
     * A malformed js makes the JsonBacked constructor throw JSONException; a null status is
     * rejected before it is stored, so getStatus never returns null.
     */
    public ApiResult(String js, Status status) throws JSONException {
        super(js);
        Intrinsics.checkNotNullParameter(js, "js");
        Intrinsics.checkNotNullParameter(status, "status");
        this.status = status;
    }
}
