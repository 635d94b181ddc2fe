/*
 * Wraps one product entry of a product-details response, taking an already parsed JSONObject.
 * $$delegatedProperties lists nineteen property references, from productId through status, but
 * only price and microsPrice have getters here, read through one string delegate and one long
 * delegate. SkuDetailsResult creates these objects by parsing each list entry it holds.
 */
package com.selrevan.iap;

import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONObject;

public final class SkuDetails extends JsonBacked {
    /**
     * Not tied to a single property by name; the getter passes the KProperty, here index 2 for
     * price.
     */
    private final StringProperty stringDelegate = new StringProperty();
    /**
     * Likewise keyed per call; getMicrosPrice passes index 3.
     */
    private final LongProperty longDelegate = new LongProperty();
    /**
     * Position fixes each reference's index, counting from 0 at productId; price is 2 and
     * microsPrice 3, so inserting or removing an entry before them shifts the getters onto the
     * wrong property.
     */
    private static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new kotlin.jvm.internal.PropertyReference1Impl(SkuDetails.class, "productId", "getProductId()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "priceType", "getPriceType()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "price", "getPrice()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "microsPrice", "getMicrosPrice()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "originalLocalPrice", "getOriginalLocalPrice()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "originalMicroPrice", "getOriginalMicroPrice()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "currency", "getCurrency()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "productName", "getProductName()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "productDesc", "getProductDesc()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subscriptionPeriod", "getSubscriptionPeriod()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsIntroductoryPrice", "getSubsIntroductoryPrice()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsIntroductoryPriceMicros", "getSubsIntroductoryPriceMicros()J", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsIntroductoryPeriod", "getSubsIntroductoryPeriod()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsIntroductoryPeriodCycles", "getSubsIntroductoryPeriodCycles()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsFreeTrialPeriod", "getSubsFreeTrialPeriod()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsGroupId", "getSubsGroupId()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsGroupTitle", "getSubsGroupTitle()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "subsProductLevel", "getSubsProductLevel()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(SkuDetails.class, "status", "getStatus()I", 0))};

    /**
     * The JSONObject is handed to JsonBacked as is; no field is read or checked here.
     */
    public SkuDetails(JSONObject js) {
        super(js);
        Intrinsics.checkNotNullParameter(js, "js");
    }

    public final long getMicrosPrice() {
        // The delegate's result is read as a Number and narrowed with longValue, which is what
        // getMicrosPrice returns.
        return ((Number) this.longDelegate.getValue(this, $$delegatedProperties[3])).longValue();
    }

    public final String getPrice() {
        // Index 2 selects price; the value is cast to String without conversion.
        return (String) this.stringDelegate.getValue(this, $$delegatedProperties[2]);
    }
}
