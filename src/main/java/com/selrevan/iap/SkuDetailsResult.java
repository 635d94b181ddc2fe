/*
 * Parses a product-details response string and turns its skuList entries into SkuDetails objects.
 * The list delegate holds the SkuDetailsFactory singleton, which parses each string entry with
 * JSONObject and wraps it in SkuDetails. getSkuList reaches the delegate through index 2 of
 * $$delegatedProperties.
 */
package com.selrevan.iap;

import com.huawei.hms.support.api.client.Status;

import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetailsResult extends JsonBacked {
    /**
     * The factory is this delegate's converter from each stored string to a SkuDetails.
     */
    private final ListProperty<SkuDetails, String> skuListDelegate = new ListProperty<>(SkuDetailsFactory.INSTANCE);
    private static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(SkuDetailsResult.class, "returnCode", "getReturnCode()I", 0)), Reflection.property1(new PropertyReference1Impl(SkuDetailsResult.class, "errMsg", "getErrMsg()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(SkuDetailsResult.class, "skuList", "getSkuList()Ljava/util/List;", 0))};

    public SkuDetailsResult(String js, Status status) throws JSONException {
        super(js);
        Intrinsics.checkNotNullParameter(js, "js");
        Intrinsics.checkNotNullParameter(status, "status");
    }

    public final List<SkuDetails> getSkuList() {
        // Index 2 is skuList; the cast relies on the delegate returning a List.
        return (List) this.skuListDelegate.getValue(this, $$delegatedProperties[2]);
    }

    /**
     * Extends Lambda so it can be passed wherever a Kotlin one-argument function is expected, here
     * as the ListProperty converter.
     */
    static final class SkuDetailsFactory extends Lambda<SkuDetails> implements Function1<String, SkuDetails> {
        public static final SkuDetailsFactory INSTANCE = new SkuDetailsFactory();

        SkuDetailsFactory() {
            super(1);
        }

        @Override // kotlin.jvm.functions.Function1
        public final SkuDetails invoke(String it) {
            // A malformed entry makes the JSONObject constructor throw JSONException, which is
            // passed on unwrapped to whoever invokes the factory.
            try {
                Intrinsics.checkNotNullParameter(it, "it");
                return new SkuDetails(new JSONObject(it));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Passes checked exceptions through unchanged, as Kotlin code does
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The generic cast hides the checked type from the Java compiler; the method never
            // returns, and its return type exists only so callers can write throw rethrow(...).
            throw (T) thrown;
        }
    }
}
