/*
 * Builds the rename page's history rows: each stored name template is parsed into parts and styled
 * with spans, then numbered from 1 and given a half-transparent ext2 suffix when one exists.
 */
package com.elnerel.Xplorf.context

import android.text.SpannableStringBuilder
import com.selrevan.util.AlphaSpan

internal class ListItemsBuilder(val loader: PageLoader) {
    fun build() = with(loader) {
        buildList {
            for ((idx, it) in getHistory(rename).withIndex()) {
                val s = it.nameTemplate
                val parts = ArrayList<RenamePart>()
                parsePartsTo(rename, s, parts)
                val ssb = SpannableStringBuilder(s)
                applySpansTo(rename, ssb, parts)
                // The number is inserted after styling, and the builder shifts the existing spans
                // along with the text.
                ssb.insert(0, "${idx + 1}. ")
                it.ext2?.let {
                    val start = ssb.length
                    ssb.append('.')
                    ssb.append(it)
                    ssb.setSpan(AlphaSpan(.5f), start, ssb.length, 0)
                }
                // Each row's click loads its own history entry through RowClickHandler.
                add(
                    ContextList.IconLabelStatusItem(label = ssb, onClick = RowClickHandler(it, this@ListItemsBuilder)::onRowSelected))
            }
        }
    }
}
