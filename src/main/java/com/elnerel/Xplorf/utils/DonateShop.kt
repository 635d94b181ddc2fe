/*
 * Connects the app's donation purchases to the Amazon in-app purchasing SDK and keeps the
 * inherited purchases list in step with the store. initialize must run first, since it sets
 * appContext and userLoggedIn, which every later request needs. Each request registers a one-shot
 * PurchaseEventListener that handles a single callback, then puts the shared no-op listener back
 * so later responses are ignored. Results end in storeItems, which calls
 * LicenseManager.updatePurchases only when the list changes.
 */
package com.elnerel.Xplorf.utils

import android.content.Context
import com.amazon.device.drm.LicensingService
import com.amazon.device.drm.model.AppstoreSDKModes
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.DonateActivity
import com.elnerel.Xplorf.R
import com.selrevan.util.messageOrClassName
import com.selrevan.util.postDelayedCancellable
import com.selrevan.util.simpleTransform

class DonateShop : BillingShop("Amazon", "Amazon Appstore", R.drawable.amazon_appstore) {
	private val listener = NoOpPurchaseListener()
	private var userLoggedIn = false
	private lateinit var appContext: Context

	override fun initialize(app: App) {
		appContext = app.applicationContext
		postDelayedCancellable {
			// In sandbox mode no user lookup happens, the purchases are cleared and isSupported
			// stays false.
			if (LicensingService.getAppstoreSDKMode() == AppstoreSDKModes.SANDBOX.name) {
				log { "sandbox mode" }
				storeItems(emptyList())
				return@postDelayedCancellable
			}
			PurchasingService.registerListener(appContext, object : PurchaseEventListener {
				override fun onUserDataResponse(response: UserDataResponse) {
					PurchasingService.registerListener(appContext, listener)
					log { "user result: ${response.requestStatus}" }
					if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
						// A successful response still counts as logged out when the user id is
						// null or empty.
						userLoggedIn = response.userData.userId.isNullOrEmpty().not()
						log { "$userLoggedIn$response" }

						if (userLoggedIn) {
							LicenseManager.refreshBrowser()
							obtainPurchases(null)
						} else {
							storeItems(emptyList())
						}
					} else {
						storeItems(emptyList())
					}
				}
			})
			log { "get user" }
			PurchasingService.getUserData()
		}
	}

	/**
	 * Stays false until a user-data request succeeds with a non-empty user id.
	 */
	override fun isSupported() = userLoggedIn

	override fun isOwned(packageName: String?) = packageName == "com.amazon.venezia"

	override fun obtainPurchases(sink: TextSink?) {
		log { "obtainPurchases" }
		// Returns without a request or a callback, so a caller waiting on sink is never told
		// anything.
		if (!userLoggedIn) return
		PurchasingService.registerListener(appContext, object : PurchaseEventListener {
			override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
				PurchasingService.registerListener(appContext, listener)
				processPurchases(response)
			}
		})
		PurchasingService.getPurchaseUpdates(true)
	}

	override fun loadProducts(ctx: Context, onError: (String) -> Unit, onProducts: (List<Product>) -> Unit) {
		PurchasingService.registerListener(appContext, object : PurchaseEventListener {
			override fun onProductDataResponse(response: ProductDataResponse) {
				PurchasingService.registerListener(appContext, listener)
				if (response.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
					val items = response.productData.values
					// Exactly five products are expected, matching the five SKUs asked for below.
					if (items.size != 5) {
						onError("Can't get purchase items")
					} else try {
						// Sorting by the numeric SKU suffix makes each product's code its rank,
						// for example suffixes 2, 3, 4, 5, 16 get codes 0 to 4; a non-numeric
						// suffix throws and is reported through onError.
						onProducts(items.sortedBy { it.sku.substring(skuPrefix.length).toInt() }
							.mapIndexed { i, p -> ProductItem(p, i) })
					} catch (e: Exception) {
						onError(e.messageOrClassName)
						return
					}
				} else {
					onError("Can't get purchase items: ${response.requestStatus}")
				}
			}
		})
		// Turning the list into a set removes duplicate levels, and then fewer than five products
		// can come back, which ends in the error above.
		val skus = (0 until 5).mapTo(ArrayList(5)) { skuPrefix + LicenseManager.nextPurchaseLevel(it) }.toSet()
		PurchasingService.getProductData(skus)
	}

	override fun launchPurchaseFlow(act: DonateActivity, item: Product, extra: String?, onError: (String) -> Unit) {
		log { "Purchase ${item.sku}" }
		PurchasingService.registerListener(appContext, object : PurchaseEventListener {
			override fun onPurchaseResponse(response: PurchaseResponse) {
				PurchasingService.registerListener(appContext, listener)
				log { "Purchased ${item.sku}${response.requestStatus}" }
				if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
					val receipt = response.receipt
					PurchasingService.notifyFulfillment(receipt.receiptId, FulfillmentResult.FULFILLED)
					// The receipt is added to the existing purchases right away, without waiting
					// for a purchase-updates refresh.
					LicenseManager.setPendingAction(2)
					storeItems(purchases + receipt.toPurchaseItem())
				} else if (response.requestStatus != PurchaseResponse.RequestStatus.FAILED) {
					onError(response.requestStatus.toString())
				}
			}
		})
		// The item's code goes through the same nextPurchaseLevel mapping used to build the SKU
		// set in loadProducts.
		PurchasingService.purchase(skuPrefix + LicenseManager.nextPurchaseLevel(item.code))
	}

	private fun processPurchases(response: PurchaseUpdatesResponse) {
		// A null receipt list leaves the stored purchases unchanged, but an empty list clears
		// them.
		val pp = response.receipts ?: return
		val items = ArrayList<Purchase2>(pp.size)
		log { "processPurchases size: ${pp.size}" }
		if (pp.isNotEmpty()) {
			for (p in pp) {
				// Canceled receipts and SKUs with another prefix are neither fulfilled nor kept.
				if (!p.isCanceled && p.sku.startsWith(skuPrefix)) {
					PurchasingService.notifyFulfillment(p.receiptId, FulfillmentResult.FULFILLED)
					try {
						// A receipt whose SKU cannot be parsed is still fulfilled above, but it is
						// left out of the list.
						items += p.toPurchaseItem()
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
			}
		}
		storeItems(items)
	}

	private fun Receipt.toPurchaseItem(): Purchase2 {
		// SKU suffix gives the purchase level; suffix 16 stands for level 4
		val code = sku.substring(skuPrefix.length).toInt().let { if (it == 16) 4 else it - 1 }
		return Purchase2(code, purchaseDate.time)
	}

	private fun storeItems(pp: List<Purchase2>) {
		// The lists are compared with equals, so storing an equal list again does not trigger a
		// license update.
		if (purchases != pp) {
			purchases = pp
			LicenseManager.updatePurchases()
		}
	}

	private class NoOpPurchaseListener : PurchaseEventListener {
	}

	/**
	 * The empty default bodies let each one-shot listener override only the callback it waits for.
	 */
	private interface PurchaseEventListener : PurchasingListener {
		override fun onUserDataResponse(response: UserDataResponse) {}
		override fun onProductDataResponse(response: ProductDataResponse) {}
		override fun onPurchaseResponse(response: PurchaseResponse) {}
		override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {}
	}

	private class ProductItem(private val product: com.amazon.device.iap.model.Product, private val index: Int) : Product {
		/**
		 * The code is the position after sorting in loadProducts, not a value that comes from the
		 * store.
		 */
		override fun getCode(): Int = index
		override fun getSku(): String = product.sku
		val price: String get() = product.price
	}

	companion object {
		private val skuPrefix = "".simpleTransform(24)
		private fun log(@Suppress("UNUSED_PARAMETER") msg: () -> String) {
		}
	}
}
