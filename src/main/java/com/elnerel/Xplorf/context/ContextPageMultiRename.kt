package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.MimeTyped
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

class ContextPageMultiRename : ContextList() {

    class NameTemplate(key: String, labelId: Int) : KeyTemplate(key, labelId) {
        override fun render(itm: RenameItem, p: TemplatePart): String {
            val e = itm.file
            // For file entries the extension is left out of the rendered name; other entries
            // render their full file name.
            return if (itm.isFileEntry) e.nameWithoutExt() else e.fileName()
        }
    }

    private suspend fun CoroutineScope.loadRenameItems() {
        var uniformExt = false
        // Loading runs on the Default dispatcher; the result is assigned back in the caller's
        // context.
        renameItems = withContext(coroutineContext + Dispatchers.Default) { LoadItemsCoroutine(uniformExt) }
        // tag templates are offered only when some item has tags
        val hasTags = renameItems.any { it.tags != null }
        repTemplates = templates.filter { hasTags || it !is TagTemplate }

        val exts = renameItems.mapNotNull { (it.file as? MimeTyped)?.mimeType }.toSet()

        addItem(nameItem)
        if (uniformExt) {
            // singleOrNull gives null when the items have no MIME type or more than one distinct
            // type, so the extension override is set only for exactly one shared type.
            extOverride = exts.singleOrNull()
            addItem(extItem)
        }
        addCategoryItem(items, R.string.advanced, entryList = ItemListProvider())
        if (history.isNotEmpty())
            addCategoryItem(items, R.string.history, entryList = ListItemsBuilder())
        addItem(previewAction)
        // list at most 20 items, the rest is shown as "..."
        val n = min(20, renameItems.size)
        renameItems.subList(0, n).forEach {
            addDivider()
            addItem(it)
        }
        // For example, 35 items list the first 20, then "...".
        if (renameItems.size > n) {
            addDivider()
            addText("...")
        }
    }

    object CopyBuffer: ()->ByteArray {
        /**
         * Each call allocates a new 512 KiB (524288-byte) buffer; none is shared.
         */
        override fun invoke(): ByteArray = ByteArray(512*1024)
    }
}
