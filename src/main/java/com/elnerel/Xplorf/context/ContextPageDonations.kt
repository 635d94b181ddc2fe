package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams
import com.elnerel.Xplorf.utils.LicenseManager
import com.elnerel.Xplorf.utils.MediaUtils

/**
 * Donation state: the level the purchases add up to, and for each shop that can take donations
 * the purchases made there.
 */
class ContextPageDonations(cp: PageCreateParams) : ContextList(cp) {

    /** The page's tab; [name] tells the places that show it apart. */
    class Descriptor(val name: String) : PageDescriptor(R.layout.context_page_recycler_view, R.drawable.ctx_donate, R.string.donations, ::ContextPageDonations)

    override fun onStart() = launchOnceMain {
        clearItems()
        val level = LicenseManager.getLevelSum()
        addNameValue(R.string.donation_level, if (level > 0) level.toString() else getString(R.string.not_yet_donated))
        if (!LicenseManager.canDonate()) {
            addDivider()
            addText(R.string.no_donation_shop)
            return@launchOnceMain
        }
        for (shop in LicenseManager.enabledShops) {
            addDivider()
            addNameValue(shop.label, shop.purchases.size.toString())
            shop.purchases.forEach {
                addItem(TextItem(MediaUtils.formatDateTime(app, it.time), 8))
            }
        }
    }
}
