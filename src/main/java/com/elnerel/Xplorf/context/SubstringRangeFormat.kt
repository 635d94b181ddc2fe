/*
 * A "[]" template that copies a slice of each item's name, with the positions parsed by RangeSpec
 * from the template key.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.RangeSpec
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameItem
import com.elnerel.Xplorf.context.ContextPageMultiRename.ReplacementTemplate
import com.elnerel.Xplorf.context.ContextPageMultiRename.TemplatePart

class SubstringRangeFormat(labelId: Int) : ReplacementTemplate(labelId) {
    override fun getKey(): String = "[]"
    override fun getDisplayName() = "[a-b]"

    /**
     * Gives 0 unless the text starts with '['; otherwise it returns RangeSpec's start value.
     */
    override fun matchLength(s: String): Int = s.getOrNull(0).run { this == '[' }
        .let { if (!it) 0 else RangeSpec(s).start }

    override fun render(itm: RenameItem, p: TemplatePart): String? = RangeSpec(p.key).run {
        // A null step renders null; otherwise step is used as the start position.
        step?.let { start ->
            val name =
                if (itm.isFileEntry) itm.file.escapedName else itm.file.name2
            val n = name.length
            // Negative positions count from the end of the name
            val s = start.let { if (it >= 0) it else it + n }.coerceIn(0..n)
            val e = if (reversed) n else
                ((end ?: s).let { if (it >= 0) it else it + n } + 1).coerceIn(0..n)
            // maxOf returns an empty string rather than throwing when the end falls before the
            // start.
            name.substring(s, maxOf(s, e))
        }
    }
}
