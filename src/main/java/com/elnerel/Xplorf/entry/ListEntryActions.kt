package com.elnerel.Xplorf.entry

import android.view.View
import com.elnerel.Xplorf.pane.Pane

/**
 * An entry with its own actions, shown instead of the operations menu on a long press.
 */
interface ListEntryActions {
	fun showActions(pane: Pane, anchor: View)
}
