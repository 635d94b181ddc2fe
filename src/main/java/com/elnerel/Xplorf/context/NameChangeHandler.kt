/*
 * Reacts to an edited name template: it reparses the template into parts, restyles the editor
 * text, fills the rename parts from the template, then rebinds the item's preview using the page's
 * extension override.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.AutoCompleteEd
import com.elnerel.Xplorf.context.ContextPageMultiRename.PreviewHolder
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameItem

internal class NameChangeHandler(
    private val ed: AutoCompleteEd,
    private val parts: MutableList<RenamePart>,
    private val renameParts: List<RenamePart>,
    private val holder: PreviewHolder,
    private val item: RenameItem,
    private val rename: ContextPageMultiRename
) {
    fun onNameChanged(s: String) {
        // Parsing comes first because the span step reads the freshly filled parts.
        parsePartsTo(rename, s, parts)
        applySpansTo(rename, ed.text, parts)
        applyNameTemplateTo(rename, s, renameParts)
        holder.bindText(item, renameParts, rename.extOverride)
    }
}
