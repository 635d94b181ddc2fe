/*
 * Wraps the rename page's selected files as RenameItems indexed by position, and sets the shared
 * loaded flag when any entry is MimeTyped.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameItem
import com.elnerel.Xplorf.entry.MimeTyped
import kotlin.jvm.internal.Ref

internal class LoadItemsCoroutine(
    private val loader: PageLoader,
    private val loaded: Ref.BooleanRef,
) {
    fun load(): List<RenameItem> = with(loader) {
        val list = getSelectedFiles(rename)
        buildList {
            for ((i, e) in list.withIndex()) {
                (e as? MimeTyped)?.let { loaded.element = true }
                add(RenameItem(e, i))
            }
        }
    }
}
