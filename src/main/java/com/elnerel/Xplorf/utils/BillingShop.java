/*
 * Abstract base for one billing backend: it holds the backend's fixed name, label and index, plus
 * the list of purchases last handed to it. Subclasses do the work of setting up, loading products,
 * running a purchase flow, checking ownership and fetching purchases. Results come back through
 * Kotlin function callbacks or a TextSink rather than return values. The purchase list is never
 * edited in place, only replaced as a whole through setPurchases.
 */
package com.elnerel.Xplorf.utils;

import android.content.Context;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.DonateActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class BillingShop {
    private final int index;
    private final String label;
    /**
     * Starts as an empty list, so getPurchases never returns null, even before any purchases have
     * been obtained.
     */
    private List<Purchase2> purchases;
    private final String shopName;

    public BillingShop(String str, String str2, int i) {
        Intrinsics.checkNotNullParameter(str, "shopName");
        Intrinsics.checkNotNullParameter(str2, "label");
        this.shopName = str;
        this.label = str2;
        this.index = i;
        this.purchases = CollectionsKt.emptyList();
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getLabel() {
        return this.label;
    }

    public final List<Purchase2> getPurchases() {
        return this.purchases;
    }

    public final String getShopName() {
        return this.shopName;
    }

    public abstract void initialize(App app);

    public abstract boolean isOwned(String str);

    public abstract boolean isSupported();

    public abstract void launchPurchaseFlow(DonateActivity donateActivity, Product product, String str, Function1<? super String, Unit> function1);

    public abstract void loadProducts(Context context, Function1<? super String, Unit> function1, Function1<? super List<? extends Product>, Unit> function12);

    public abstract void obtainPurchases(TextSink textSink);

    /**
     * Entry point for callers that left out obtainPurchases' optional argument. Bit 0 of the mask
     * marks the sink as omitted, so a mask of 1 turns the call into obtainPurchases(null). Any
     * non-null last argument throws instead of dispatching.
     */
    public static void obtainPurchasesWithDefaults(BillingShop billingShop, TextSink textSink, int i, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: obtainPurchases");
        }
        if ((i & 1) != 0) {
            textSink = null;
        }
        billingShop.obtainPurchases(textSink);
    }

    public final void setPurchases(List<Purchase2> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.purchases = list;
    }

    public interface Product {
        int getCode();

        String getSku();
    }

    /**
     * Value type pairing an index with a time. Two instances are equal, and hash alike, only when
     * both fields match.
     */
    public static final class Purchase2 {
        private final int index;
        private final long time;

        public final int getIndex() {
            return this.index;
        }

        public final long getTime() {
            return this.time;
        }

        public Purchase2(int i, long j) {
            this.index = i;
            this.time = j;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return (other instanceof Purchase2) && this.index == ((Purchase2) other).index && this.time == ((Purchase2) other).time;
        }

        public int hashCode() {
            // Mixes both fields with the usual 31 multiplier: index 2 and time 5 give 2*31 + 5 =
            // 67.
            return (Integer.hashCode(this.index) * 31) + Long.hashCode(this.time);
        }

        public String toString() {
            return "Purchase(index=" + this.index + ", time=" + this.time + ')';
        }
    }
}
