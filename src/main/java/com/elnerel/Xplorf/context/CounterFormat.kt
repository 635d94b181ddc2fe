/*
 * A counter template keyed by "#": its match length and its settings both come from parsing the
 * template text with CounterSpec.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.CounterSpec
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameItem
import com.elnerel.Xplorf.context.ContextPageMultiRename.ReplacementTemplate
import com.elnerel.Xplorf.context.ContextPageMultiRename.TemplatePart
import java.util.Locale

class CounterFormat(labelId: Int) : ReplacementTemplate(labelId) {
    override fun getKey(): String = "#"
    override fun getDisplayName() = "03#"
    override fun matchLength(s: String): Int = CounterSpec(s).endIndex
    override fun render(itm: RenameItem, p: TemplatePart): String = CounterSpec(p.key).run {
        // The value is digits plus the item's index times step; Locale.ROOT keeps the number
        // formatting independent of the device locale.
        String.format(Locale.ROOT, format, digits + itm.index * step)
    }
}
