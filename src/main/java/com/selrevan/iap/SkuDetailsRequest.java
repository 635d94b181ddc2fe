/*
 * Builds the JSON body of a product-details query for one product type and a list of product ids.
 * The constructor starts from an empty JSONObject and writes both fields through delegates at
 * indexes 0 and 1 of $$delegatedProperties; both setters are private, so the request cannot change
 * after construction.
 */
package com.selrevan.iap;

import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.List;

import org.json.JSONObject;

public final class SkuDetailsRequest extends JsonBacked {
    private final IntProperty priceTypeDelegate = new IntProperty();
    private final StringListProperty skuIdsDelegate = new StringListProperty(1);
    private static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetailsRequest.class, "priceType", "getPriceType()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetailsRequest.class, "skuIds", "getSkuIds()Ljava/util/List;", 0))};

    public SkuDetailsRequest(HuaweiIap.ProductType type, List<String> ids) {
        super(new JSONObject());
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(ids, "ids");
        // Uses the enum ordinal, so the declaration order of ProductType decides the number
        // written.
        setPriceType(type.ordinal());
        // An empty list passes the null check; only a null ids argument is rejected.
        setSkuIds(ids);
    }

    private final void setPriceType(int value) {
        this.priceTypeDelegate.setValue(this, $$delegatedProperties[0], value);
    }

    private final void setSkuIds(List<String> value) {
        this.skuIdsDelegate.setValue(this, $$delegatedProperties[1], value);
    }
}
