/*
 * Builds the JSON body of a purchase request from a product type and product id, starting from an
 * empty JSONObject. The constructor writes the price type and product id, then generates a
 * transaction id. Each accessor reaches its field through a delegate keyed by a KProperty at a
 * fixed index in $$delegatedProperties.
 */
package com.selrevan.iap;

import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.reflect.KProperty;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class PurchaseRequest2 extends JsonBacked {
    private final NullableStringProperty productIdDelegate = new NullableStringProperty();
    private final IntProperty priceTypeDelegate = new IntProperty();
    private final NullableStringProperty transactionIdDelegate = new NullableStringProperty();
    /**
     * Index 2, developerPayload, has no delegate here; transactionId sits at index 3, which its
     * getter and setter both use.
     */
    private static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(PurchaseRequest2.class, "productId", "getProductId()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(PurchaseRequest2.class, "priceType", "getPriceType()I", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(PurchaseRequest2.class, "developerPayload", "getDeveloperPayload()Ljava/lang/String;", 0)), Reflection.mutableProperty1(new MutablePropertyReference1Impl(PurchaseRequest2.class, "transactionId", "getTransactionId()Ljava/lang/String;", 0))};

    public PurchaseRequest2(HuaweiIap.ProductType type, String id) {
        super(new JSONObject());
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(id, "id");
        // The enum's ordinal becomes the price type, so reordering the ProductType constants
        // changes the value written.
        setPriceType(type.ordinal());
        setProductId(id);
        // transaction id: current time followed by six random digits
        StringBuilder append = new StringBuilder().append(System.currentTimeMillis());
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, and %06d pads the 0 to
        // 999999 draw, e.g. 42 becomes 000042, so with a time of 1234567890123 the id is
        // 1234567890123000042.
        String format = String.format(Locale.ENGLISH, "%06d", Arrays.copyOf(new Object[]{Integer.valueOf(new SecureRandom().nextInt(1000000))}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
        setTransactionId(append.append(format).toString());
    }

    /**
     * Private, so the product id is fixed once the constructor has set it.
     */
    private final void setProductId(String value) {
        this.productIdDelegate.setValue(this, $$delegatedProperties[0], value);
    }

    public final int getPriceType() {
        return ((Number) this.priceTypeDelegate.getValue(this, $$delegatedProperties[1])).intValue();
    }

    public final String getTransactionId() {
        return (String) this.transactionIdDelegate.getValue(this, $$delegatedProperties[3]);
    }

    public final void setPriceType(int value) {
        this.priceTypeDelegate.setValue(this, $$delegatedProperties[1], value);
    }

    public final void setTransactionId(String value) {
        // A null transaction id is rejected here, so a caller replacing the generated id must pass
        // a string.
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.transactionIdDelegate.setValue(this, $$delegatedProperties[3], value);
    }
}
