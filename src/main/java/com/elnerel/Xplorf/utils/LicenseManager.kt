package com.elnerel.Xplorf.utils

import com.elnerel.Xplorf.App
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Donation levels bought in the shops: each purchase adds its level, and features of a level stay
 * locked until the levels bought add up to it. Only shops that installed this app are used.
 */
object LicenseManager {
	private const val PREF_LEVEL_SUM = "donation_level_sum"

	private val app: App get() = App.instance

	/** What the shop flow is doing: 0 purchases updated, 1 Play purchase started, 2 Appstore purchase started. */
	var pendingAction = -1
		private set

	/** The shops of the store that installed the app, set up on first use. */
	val enabledShops: List<BillingShop> by lazy {
		val installer = try {
			@Suppress("DEPRECATION")
			app.packageManager.getInstallerPackageName(app.packageName)
		} catch (e: Exception) {
			null
		}
		listOf(ShopGoogle(), DonateShop()).filter { it.isOwned(installer) }.onEach { it.initialize(app) }
	}

	@JvmStatic
	fun isAnyShopEnabled(): Boolean = enabledShops.isNotEmpty()

	@JvmStatic
	fun getShopCount(): Int = enabledShops.size

	@JvmStatic
	fun canDonate(): Boolean = isAnyShopEnabled()

	@JvmStatic
	fun hasAnyPurchase(): Boolean = getLevelSum() > 0

	/** Sum of the levels of all purchases, as last stored. */
	@JvmStatic
	fun getLevelSum(): Int = app.settingsDb.getIntPreference(PREF_LEVEL_SUM, 0)

	/** True while the levels bought don't reach the level a feature needs. */
	@JvmStatic
	fun isUpgradeNeeded(level: Int): Boolean = getLevelSum() < level

	@JvmStatic
	fun isLocked(level: Int): Boolean = isUpgradeNeeded(level)

	/** The SKU number of the product with the given index: 1 to 4, and 16 for the fifth. */
	@JvmStatic
	fun nextPurchaseLevel(index: Int): Int = if (index == 4) 16 else index + 1

	/** Recomputes the level sum from the shops' purchases and shows the new state. */
	@JvmStatic
	fun updatePurchases() {
		val sum = enabledShops.sumOf { shop -> shop.purchases.sumOf { it.index + 1 } }
		app.settingsDb.putPreference(PREF_LEVEL_SUM, sum)
		refreshBrowser()
	}

	@JvmStatic
	fun setPendingAction(action: Int) {
		pendingAction = action
	}

	@JvmStatic
	fun reset() {
		app.settingsDb.putPreference(PREF_LEVEL_SUM, null as String?)
		refreshBrowser()
	}

	@JvmStatic
	fun refreshBrowser() {
		App.runOnUi { app.browser?.refreshAll() }
	}

	/**
	 * The key purchases are signed with. The app's key text is not in the sources, so no key can be
	 * made and this throws; no purchase is taken as verified.
	 */
	@JvmStatic
	fun createPublicKey(): PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(ByteArray(0)))
}
