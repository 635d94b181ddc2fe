/*
 * Builds the JSON body for a purchase query. It starts from an empty JSONObject, writes priceType
 * as the product type's ordinal, and writes continuationToken only when one is given. Both writes
 * go through delegates keyed by the mutable property references set up in the static block.
 */
package com.selrevan.iap;

import com.elnerel.Xplorf.utils.JsonWrapper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONObject;

public final class PurchaseRequest extends JsonWrapper {
	static final KProperty[] properties;

	public PurchaseRequest(IapClient.ProductType type, String continuationToken) {
		super(new JSONObject());
		Intrinsics.checkNotNullParameter(type, "type");
		this.stringDelegate = new JsonWrapper.NullableStringProperty(null, 1, null);
		this.intDelegate = new JsonWrapper.IntProperty(null, 0, true, 3, null);
		// For IN_APP_SUBSCRIPTION the stored priceType is 2; for IN_APP_CONSUMABLE it is 0.
		this.setPriceType(type.ordinal());
		// With a null token, this constructor writes no continuationToken entry at all.
		if (continuationToken != null) {
			this.setContinuationToken(continuationToken);
		}

	}

	// Default-argument constructor: bit 2 of mask selects a null continuation token.
	public PurchaseRequest(IapClient.ProductType type, String continuationToken, int mask, DefaultConstructorMarker marker) {
		this(type, (mask & 2) != 0 ? null : continuationToken);
	}

	private final void setContinuationToken(String v) {
		this.stringDelegate.setValue(this, properties[0], v);
	}

	private final void setPriceType(int v) {
		this.intDelegate.setValue(this, properties[1], v);
	}

	static {
		MutablePropertyReference1Impl continuationToken = new MutablePropertyReference1Impl(PurchaseRequest.class, "continuationToken", "getContinuationToken()Ljava/lang/String;", 0);
		Reflection.mutableProperty1(continuationToken);
		MutablePropertyReference1Impl priceType = new MutablePropertyReference1Impl(PurchaseRequest.class, "priceType", "getPriceType()I", 0);
		Reflection.mutableProperty1(priceType);
		// Index 0 is continuationToken and index 1 is priceType; the setters above depend on this
		// order.
		properties = new KProperty[]{continuationToken, priceType};
	}

	private final JsonWrapper.NullableStringProperty stringDelegate;
	private final JsonWrapper.IntProperty intDelegate;
}
