/*
 * Rebinds the item's preview with the page's current name parts, passing the new value as the
 * extension override and turning an empty value into null.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.PreviewHolder
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameItem

internal class ValueChangeHandler(
    private val holder: PreviewHolder,
    private val item: RenameItem,
    private val rename: ContextPageMultiRename
) {
    fun onValueChanged(value: String) {
        holder.bindText(item, rename.nameParts, value.ifEmpty { null })
    }
}
