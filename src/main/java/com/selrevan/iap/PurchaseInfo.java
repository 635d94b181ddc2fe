/*
 * Wraps one purchase record's JSON string and keeps the original text for getOriginalJson. The
 * properties array holds a Kotlin property reference, with its getter signature, for each purchase
 * field, and the static block registers all of them with Kotlin reflection. The getters shown read
 * through two delegates and pass a reference from that array as the property. getProductId2 uses
 * the productId reference at index 4 and getPurchaseState2 uses the purchaseState reference at
 * index 7, so the array order must not change.
 */
package com.selrevan.iap;

import com.elnerel.Xplorf.utils.JsonWrapper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONException;

public final class PurchaseInfo extends JsonWrapper {
	static final KProperty[] properties = new KProperty[]{
			new PropertyReference1Impl(PurchaseInfo.class, "applicationId", "getApplicationId()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "autoRenewing", "getAutoRenewing()Z", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "orderId", "getOrderId()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "packageName", "getPackageName()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "productId", "getProductId()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "productName", "getProductName()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "purchaseTime", "getPurchaseTime()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "purchaseState", "getPurchaseState()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "developerPayload", "getDeveloperPayload()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "purchaseToken", "getPurchaseToken()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "purchaseType", "getPurchaseType()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "currency", "getCurrency()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "price", "getPrice()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "country", "getCountry()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "lastOrderId", "getLastOrderId()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "productGroup", "getProductGroup()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "oriPurchaseTime", "getOriPurchaseTime()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "subscriptionId", "getSubscriptionId()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "quantity", "getQuantity()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "daysLasted", "getDaysLasted()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "numOfPeriods", "getNumOfPeriods()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "numOfDiscount", "getNumOfDiscount()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "expirationDate", "getExpirationDate()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "expirationIntent", "getExpirationIntent()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "retryFlag", "getRetryFlag()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "introductoryFlag", "getIntroductoryFlag()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "trialFlag", "getTrialFlag()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "cancelTime", "getCancelTime()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "cancelReason", "getCancelReason()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "appInfo", "getAppInfo()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "notifyClosed", "getNotifyClosed()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "renewStatus", "getRenewStatus()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "priceConsentStatus", "getPriceConsentStatus()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "renewPrice", "getRenewPrice()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "subIsvalid", "getSubIsvalid()Z", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "cancelledSubKeepDays", "getCancelledSubKeepDays()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "kind", "getKind()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "developerChallenge", "getDeveloperChallenge()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "consumptionState", "getConsumptionState()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "payOrderId", "getPayOrderId()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "payType", "getPayType()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "deferFlag", "getDeferFlag()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "oriSubscriptionId", "getOriSubscriptionId()Ljava/lang/String;", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "cancelWay", "getCancelWay()I", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "cancellationTime", "getCancellationTime()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "resumeTime", "getResumeTime()J", 0),
			new PropertyReference1Impl(PurchaseInfo.class, "accountFlag", "getAccountFlag()I", 0)
	};

	static {
		// Register each delegated property reference with Kotlin reflection.
		for (KProperty property : properties) {
			// The cast holds because every entry in properties is a PropertyReference1Impl.
			Reflection.property1((PropertyReference1Impl) property);
		}
	}

	/**
	 * The superclass receives the string first, and this constructor declares the JSONException it
	 * can raise; the null check runs only after super returns.
	 */
	public PurchaseInfo(String originalJson) throws JSONException {
		super(originalJson);
		Intrinsics.checkNotNullParameter(originalJson, "originalJson");
		// Kept as given, so getOriginalJson returns the exact input text rather than a
		// re-serialised JSONObject.
		rawJson = originalJson;
		// Each instance gets its own string and int delegates, both built through their
		// default-argument constructors.
		stringDelegate = new JsonWrapper.StringProperty(null, 1, null);
		intDelegate = new JsonWrapper.IntProperty(null, 0, false, 7, null);
	}

	public final String getOriginalJson() {
		return rawJson;
	}

	public final String getProductId2() {
		// Reads the field named by properties[4], productId, from this wrapper's JSON through the
		// string delegate.
		return stringDelegate.getValue(this, properties[4]);
	}

	public final int getPurchaseState2() {
		// The int delegate returns a boxed Number, which is unboxed here; index 7 is the
		// purchaseState reference.
		return ((Number) intDelegate.getValue(this, properties[7])).intValue();
	}

	private final String rawJson;
	private final JsonWrapper.StringProperty stringDelegate;
	/**
	 * Each delegate serves every getter of its type in this class, and each call names the field
	 * through the KProperty it is given.
	 */
	private final JsonWrapper.IntProperty intDelegate;
}
