/*
 * A key template that renders the item's file extension when the item is a file entry, and null
 * for any other item.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.KeyTemplate
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameItem
import com.elnerel.Xplorf.context.ContextPageMultiRename.TemplatePart

class ItemNameFormatter(name: String, labelId: Int) : KeyTemplate(name, labelId) {
    override fun render(itm: RenameItem, p: TemplatePart): String? =
        if (itm.isFileEntry) itm.file.extension else null
}
