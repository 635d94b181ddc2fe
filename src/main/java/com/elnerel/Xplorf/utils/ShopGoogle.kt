/*
 * Connects to Google Play Billing, reads the in-app purchases and keeps those that are in the
 * PURCHASED state, have a verifying signature and have a SKU made of the shared prefix plus a
 * number. Unacknowledged ones among them are acknowledged, and the result is published to
 * LicenseManager as a Purchase2 list. Products are fetched by querying the SKUs prefix0 to
 * prefix4, sorted by price and indexed. A purchase flow starts either straight from a loaded item
 * or after a reload matched by code. initialize must run first: until then billingClient is null
 * and the methods that need it return early. A lost connection is retried 5000 ms later on the UI
 * thread.
 */
package com.elnerel.Xplorf.utils

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.selrevan.util.decodeBase64
import com.selrevan.util.postDelayedOnUi
import com.selrevan.util.removeUiCallbacks
import com.selrevan.util.simpleTransform
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.DonateActivity
import com.elnerel.Xplorf.R
import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature

class ShopGoogle :
    BillingShop("Google", "Google Play Store", R.drawable.google_play_store),
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Set only by initialize; every method that needs the client returns early while it is null.
     */
    private var billingClient: BillingClient? = null
    /**
     * A single shared Runnable, so removeUiCallbacks can cancel it; passing this as listener makes
     * onBillingSetupFinished run again after each reconnect.
     */
    private val reconnectTask = Runnable {
        billingClient?.startConnection(this)
    }

    /**
     * force is true when called from obtainPurchases, so an empty query result still replaces the
     * stored purchases, clearing them.
     */
    private fun processPurchases(purchases: List<Purchase>, force: Boolean, verifyLog: TextSink?) {
        verifyLog?.write("processPurchases: ${purchases.size}")

        // With force false, an empty list leaves the stored purchases untouched.
        if (purchases.isEmpty() && !force) return

        val items = ArrayList<Purchase2>(purchases.size)
        for (p in purchases) {
            // Purchases with other SKUs are skipped before the acknowledge step, so they are never
            // acknowledged here.
            if (!p.skus[0].startsWith(purchasePrefix))
                continue

            // A non-empty order ID matching none of the three accepted prefixes is logged; an
            // empty order ID passes this check.
            if (p.orderId.run { isNotEmpty() && !startsWith("".simpleTransform(7)) && !startsWith("".simpleTransform(12)) && !startsWith("".simpleTransform(5)) }) {
                verifyLog?.write("Invalid order ID: ${p.originalJson}")
                // 2014-01-01 UTC; older purchases are still accepted
                if (p.purchaseTime >= 1388534400000L)
                    continue
            }


            // Acknowledging is asynchronous and AckListener only logs the outcome, so the item is
            // kept whatever the result; with no client nothing is acknowledged.
            if (!p.isAcknowledged) {
                val client = billingClient
                if (client != null) {
                    val ackParams = AcknowledgePurchaseParams.newBuilder().apply {
                        setPurchaseToken(p.purchaseToken)
                    }.build()

                    client.acknowledgePurchase(ackParams, AckListener(p))
                }
            }

            // The numeric suffix becomes the item id, e.g. the prefix followed by 3 gives id 3; a
            // non-numeric suffix drops the purchase even if it was acknowledged just above.
            val id = try {
                p.skus[0].substring(purchasePrefix.length).toInt()
            } catch (e: NumberFormatException) {
                continue
            }

            verifyLog?.write("Item purchased: ${p.skus[0]}")
            items.add(Purchase2(id, p.purchaseTime))
        }

        // LicenseManager is notified only when the new list differs from the stored one by !=.
        if (this.purchases != items) {
            this.purchases = items
            LicenseManager.updatePurchases()
        }

        verifyLog?.flush()
    }

    /**
     * Any non-OK code clears the pending action with 0; on success the store is queried again
     * instead of using the passed list, so the signature filter applies.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode != BillingResponseCode.OK) {
            LicenseManager.setPendingAction(0)
            App.log("Failed with code ${billingResult.responseCode}")
        } else if (purchases != null) {
            obtainPurchases(null)
        }
    }

    /**
     * refreshBrowser runs whether setup succeeded or failed; purchases are read only on OK.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val serviceConnected = billingResult.responseCode == BillingResponseCode.OK
        LicenseManager.refreshBrowser()
        if (serviceConnected) obtainPurchases(null)
    }

    override fun onBillingServiceDisconnected() {
        // Removing first keeps at most one reconnect queued, even when disconnection is reported
        // repeatedly.
        removeUiCallbacks(reconnectTask)
        postDelayedOnUi(5000, reconnectTask)
    }

    override fun initialize(app: App) {
        // The connection starts at once; its result arrives in onBillingSetupFinished.
        billingClient = BillingClient.newBuilder(app)
            .setListener(this)
            .enablePendingPurchases()
            .build().apply { startConnection(this@ShopGoogle) }
    }

    /**
     * False before initialize and until the client reports it is ready.
     */
    override fun isSupported(): Boolean = billingClient?.isReady == true

    /**
     * True only for this exact package name; null and anything else give false.
     */
    override fun isOwned(lvk: String?): Boolean = when(lvk) {
        "com.android.vending" -> true
        else -> false
    }

    /**
     * Any null or non-OK result returns without touching the stored purchases.
     */
    override fun obtainPurchases(verifyLog: TextSink?) {
        val client = billingClient ?: return

        val inApp = client.queryPurchases(BillingClient.SkuType.INAPP) ?: return
        if (inApp.responseCode != BillingResponseCode.OK)
            return

        val list = inApp.purchasesList ?: return
        processPurchases(filterPurchases(list), true, verifyLog)
    }

    override fun loadProducts(ctx: Context, onError: (String)->Unit, cb: (List<Product>)->Unit) {
        // When the client is null, onError is called and the lambda yields null, so the method
        // returns.
        val client = billingClient ?: { onError("Billing not connected"); null}() ?: return

        val inAppParams = SkuDetailsParams.newBuilder().apply {
            setType(BillingClient.SkuType.INAPP)
            // Queries the five SKUs prefix0 to prefix4; the result arrives in SkuListener.
            setSkusList((0 until 5).map { "$purchasePrefix$it" })
        }.build()
        client.querySkuDetailsAsync(inAppParams, SkuListener(cb, onError))
    }

    /**
     * A GoogleShopItem already holds its SkuDetails and launches at once; any other Product
     * triggers a reload, and ItemPicker matches it by code. With no client, the method returns
     * without calling onError.
     */
    override fun launchPurchaseFlow(act: DonateActivity, item: Product, service: String?, onError: (String) -> Unit) {
        val client = billingClient ?: return
        val launcher = BillingLauncher(client)
        if (item is GoogleShopItem)
            launcher.launch(act, item.sku2)
        else
            loadProducts(act, onError, ItemPicker(item, launcher, act, onError))
    }


    /**
     * The code is the item's position in the price-sorted list, so matching by code depends on
     * that order being the same between loads; getSku returns the formatted price.
     */
    private class GoogleShopItem(private val skuDetails: SkuDetails, private val index: Int) : Product {
        override fun getCode(): Int = index
        override fun getSku(): String = skuDetails.price
        val sku2: SkuDetails
            get() = skuDetails

    }

    private class AckListener(private val purchase: Purchase) : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(br: BillingResult) {
            if (br.responseCode == BillingResponseCode.OK)
                App.log("Item ${purchase.orderId} acked")
            else
                App.logError("Can't ack item ${purchase.orderId}, code: ${br.responseCode}")
        }
    }

    private class SkuListener(private val cb: (List<Product>) -> Unit, private val onError: (String)->Unit):
        SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(br: BillingResult, skuDetails: MutableList<SkuDetails>?) {
            // On a failure code or a null list only onError runs and cb is never called.
            if (br.responseCode != BillingResponseCode.OK || skuDetails == null)
                return onError("Failed to get items to purchase, code=${br.responseCode}")

            // Sorted by ascending priceAmountMicros, e.g. 990000 and 4990000 get indexes 0 and 1.
            cb(skuDetails.sortedWith(PriceComparator()).mapIndexed { i, sku -> GoogleShopItem(sku, i)})
        }

        private class PriceComparator: Comparator<SkuDetails> {
            override fun compare(a: SkuDetails, b: SkuDetails): Int =
                compareValues(a.priceAmountMicros, b.priceAmountMicros)
        }
    }

    private class ItemPicker(private val item: Product, private val launcher: BillingLauncher, private val activity: DonateActivity, private val onError: (String)->Unit): (List<Product>)->Unit {
        override fun invoke(items: List<Product>) {
            // The cast holds because the list is built by SkuListener from GoogleShopItems.
            val product = items.find { it.code == item.code } ?: return onError("Can't find item")
            launcher.launch(activity, (product as GoogleShopItem).sku2)
        }
    }

    private class BillingLauncher(private val client: BillingClient): (Activity, SkuDetails)->Unit {
        override fun invoke(act: Activity, product: SkuDetails) {
            launch(act, product)
        }
        fun launch(act: Activity, product: SkuDetails) {
            // Set to 1 before launching; onPurchasesUpdated resets it to 0 when the flow fails.
            LicenseManager.setPendingAction(1)
            val flowParams = BillingFlowParams.newBuilder().apply {
                setSkuDetails(product)
            }.build()
            client.launchBillingFlow(act, flowParams)
        }
    }

    companion object {
        /**
         * Shared by SKU filtering, id parsing and the product query.
         */
        private val purchasePrefix = "".simpleTransform(56)

        /** Keeps only purchased items whose signature verifies against the license key. */
        private fun filterPurchases(purchases: List<Purchase>): List<Purchase> {
            // Pending and other non-purchased states are dropped; the key is created once per
            // call, and only when something remains.
            val purchased = purchases.filter { p -> p.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (purchased.isEmpty()) return emptyList()

            val key = LicenseManager.createPublicKey()
            val out = ArrayList<Purchase>()
            for (p in purchased)
                if (checkSignature(p, key))
                    out.add(p)
            return out
        }

        /**
         * Verifies the signature over the UTF-8 bytes of the raw originalJson against the
         * base64-decoded signature; a GeneralSecurityException gives false.
         */
        private fun checkSignature(purchase: Purchase, key: PublicKey, verifyLog: TextSink? = null): Boolean {
            return try {
                val signature = Signature.getInstance("")
                signature.initVerify(key)
                val text = purchase.originalJson
                signature.update(text.toByteArray(Charsets.UTF_8))
                val signatureBytes = purchase.signature.decodeBase64()

                val result = signature.verify(signatureBytes)
                if (!result) verifyLog?.write("Signature verification failed.")
                result
            } catch (e: GeneralSecurityException) {
                e.printStackTrace()
                verifyLog?.write(e.toString())
                false
            }
        }
    }
}
