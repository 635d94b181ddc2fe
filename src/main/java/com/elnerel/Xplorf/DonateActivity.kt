package com.elnerel.Xplorf

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elnerel.Xplorf.utils.BillingShop
import com.elnerel.Xplorf.utils.LicenseManager

/**
 * Donation screen: the products of the shops that installed the app, one button each; a button
 * starts that shop's purchase. Whether a purchase counts is decided by the shop and LicenseManager.
 */
class DonateActivity : AppCompatActivity() {

	private val app: App get() = application as App

	private lateinit var list: LinearLayout

	override fun onCreate(savedInstanceState: Bundle?) {
		app.setupActivity(this)
		super.onCreate(savedInstanceState)
		setTitle(R.string.donate)
		val reason = intent.getStringExtra(EXTRA_REASON) ?: ""
		list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
		val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
		showDonateInfo(app, info)
		list.addView(info)
		val shops = LicenseManager.enabledShops
		if (shops.isEmpty())
			addText(getString(R.string.no_shop))
		for (shop in shops) {
			shop.loadProducts(this, { err -> runOnUiThread { addText(shop.label + ": " + err) } }) { products ->
				runOnUiThread { for (p in products) addProduct(shop, p, reason) }
			}
		}
		setContentView(ScrollView(this).apply { addView(list) })
	}

	private fun addText(s: CharSequence) {
		list.addView(TextView(this).apply { text = s })
	}

	private fun addProduct(shop: BillingShop, p: BillingShop.Product, reason: String) {
		val ids = beerStringIds()
		list.addView(Button(this).apply {
			text = if (p.code in ids.indices) getString(ids[p.code]) else p.sku
			setOnClickListener {
				shop.launchPurchaseFlow(this@DonateActivity, p, reason) { err ->
					runOnUiThread { app.showError(err) }
				}
			}
		})
	}

	companion object {
		const val EXTRA_LEVEL = "level"
		const val EXTRA_REASON = "reason"

		/** Names of the donation levels, by purchase index (level 1, 2, 3, 4, 16). */
		@JvmStatic
		fun beerStringIds(): IntArray =
			intArrayOf(R.string.donate_level_1, R.string.donate_level_2, R.string.donate_level_3, R.string.donate_level_4, R.string.donate_level_5)

		/** Fills v, a vertical layout, with one line per purchase made; it is hidden when there is none. */
		@JvmStatic
		fun showDonateInfo(app: App, v: View) {
			val vg = v as ViewGroup
			vg.removeAllViews()
			val ids = beerStringIds()
			for (shop in LicenseManager.enabledShops) {
				for (p in shop.purchases) {
					if (p.index !in ids.indices) continue
					vg.addView(TextView(app).apply { text = shop.label + ": " + app.getString(ids[p.index]) })
				}
			}
			vg.visibility = if (vg.childCount == 0) View.GONE else View.VISIBLE
		}
	}
}
