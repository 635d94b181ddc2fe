package com.elnerel.Xplorf.entry

import android.view.View
import android.view.ViewGroup
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.pane.ListItemFactory
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder

/**
 * A row that runs an action when clicked, such as "Add server"; it shows an icon and a label.
 */
abstract class ActionEntry(fs: BaseFileSystem, val iconRes: Int, label: String) : ListEntry(fs) {
	init {
		name = label
	}

	override val sortIndex: Int get() = 0

	override val viewType: Int get() = VIEW_TYPE

	/** Runs the action; view is the row clicked, if any. */
	abstract fun onClick(pane: Pane, view: View?)

	/** Text shown under the label, if any. */
	var description: CharSequence? = null

	override fun bindViewHolder(vh: PaneItemHolder) {
		vh.fileNameView?.text = displayName
		vh.iconView?.setImageResource(iconRes)
		setSubtitle(vh, description)
	}

	class ActionHolder(dh: LevelStyle, root: ViewGroup, inGrid: Boolean) : PaneItemHolder(dh, root, inGrid)

	companion object {
		private val VIEW_TYPE = Pane.registerViewType(ListItemFactory(R.layout.le_file, ::ActionHolder))
	}
}
