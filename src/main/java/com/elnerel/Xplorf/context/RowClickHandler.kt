/*
 * When a history row is selected, loads its entry into the builder's rename page; the view and
 * checked state are ignored.
 */
package com.elnerel.Xplorf.context

import android.view.View
import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameHistory

internal class RowClickHandler(
    private val entry: RenameHistory,
    private val builder: ListItemsBuilder
) {
    fun onRowSelected(view: View, checked: Boolean) {
        loadHistoryEntryTo(builder.loader.rename, entry)
    }
}
