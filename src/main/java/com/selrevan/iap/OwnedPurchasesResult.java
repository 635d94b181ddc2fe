/*
 * Parses an owned-purchases response from a JSON string and exposes the purchase data and
 * signature lists through property delegates. Each getter hands its delegate the KProperty at a
 * fixed index in $$delegatedProperties. Purchase data entries are turned into PurchaseInfo objects
 * by the PurchaseDataFactory singleton, while signatures come back as plain strings.
 */
package com.selrevan.iap;

import com.huawei.hms.support.api.client.Status;

import com.elnerel.Xplorf.utils.JsonBacked;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.List;

import org.json.JSONException;

public final class OwnedPurchasesResult extends JsonBacked {
    private final StringListProperty itemListDelegate = new StringListProperty();
    /**
     * Receives the PurchaseDataFactory singleton as its String-to-PurchaseInfo converter.
     */
    private final ListProperty<PurchaseInfo, String> purchaseDataDelegate = new ListProperty<>(PurchaseDataFactory.INSTANCE);
    private final StringListProperty signatureDelegate = new StringListProperty();
    private final StringListProperty placedPurchaseDataDelegate = new StringListProperty();
    private final StringListProperty placedSignatureDelegate = new StringListProperty();
    /**
     * Getters index this array by position, so index 3 must stay inAppPurchaseDataList and index 4
     * inAppSignatureList; inserting an entry earlier would shift both getters onto the wrong
     * property.
     */
    private static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "returnCode", "getReturnCode()I", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "errMsg", "getErrMsg()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "itemList", "getItemList()Ljava/util/List;", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "inAppPurchaseDataList", "getInAppPurchaseDataList()Ljava/util/List;", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "inAppSignatureList", "getInAppSignatureList()Ljava/util/List;", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "continuationToken", "getContinuationToken()Ljava/lang/String;", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "placedInappPurchaseDataList", "getPlacedInappPurchaseDataList()Ljava/util/List;", 0)), Reflection.property1(new PropertyReference1Impl(OwnedPurchasesResult.class, "placedInappSignatureList", "getPlacedInappSignatureList()Ljava/util/List;", 0))};

    public OwnedPurchasesResult(String js, Status status) throws JSONException {
        super(js);
        Intrinsics.checkNotNullParameter(js, "js");
        Intrinsics.checkNotNullParameter(status, "status");
    }

    public final List<PurchaseInfo> getInAppPurchaseDataList() {
        // Index 3 is the inAppPurchaseDataList reference; the unchecked cast relies on the
        // delegate returning a List.
        return (List) this.purchaseDataDelegate.getValue(this, $$delegatedProperties[3]);
    }

    public final List<String> getInAppSignatureList() {
        // Index 4 selects inAppSignatureList; these entries go through no converter and stay
        // strings.
        return (List) this.signatureDelegate.getValue(this, $$delegatedProperties[4]);
    }

    /**
     * Function object that builds a PurchaseInfo from one JSON string; the FunctionReferenceImpl
     * arguments describe it as a reference to the one-argument PurchaseInfo constructor.
     */
    static final class PurchaseDataFactory extends FunctionReferenceImpl implements Function1<String, PurchaseInfo> {
        /**
         * Holds no state, so the one shared instance serves every OwnedPurchasesResult.
         */
        public static final PurchaseDataFactory INSTANCE = new PurchaseDataFactory();

        PurchaseDataFactory() {
            super(1, PurchaseInfo.class, "<init>", "<init>(Ljava/lang/String;)V", 0);
        }

        @Override // kotlin.jvm.functions.Function1
        public final PurchaseInfo invoke(String p1) {
            // Any failure from the PurchaseInfo constructor, checked or not, is rethrown as is
            // rather than wrapped, because Function1.invoke cannot declare checked exceptions.
            try {
                Intrinsics.checkNotNullParameter(p1, "p1");
                return new PurchaseInfo(p1);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Passes checked exceptions through unchanged, as Kotlin code does
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so a checked exception leaves
            // without a throws clause; the RuntimeException return type only lets callers write
            // throw rethrow(...), and the method never returns.
            throw (T) thrown;
        }
    }
}
