/*
 * Shows a dialog for choosing and ordering the browser's button operations, with a
 * reset-to-defaults row above one row per operation. The adapter maps list position p to operation
 * index p - 1. Toggling or moving a row changes the shared operation list or its flags, saves the
 * bindings and refreshes the browser UI. Any user change clears the usingDefaults flag, which is
 * what enables the reset row.
 */
package com.elnerel.Xplorf.ops

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import com.selrevan.util.findText
import com.selrevan.util.find
import com.selrevan.util.findView
import com.selrevan.util.setGone
import com.selrevan.util.setVisible
import com.elnerel.Xplorf.Browser
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.KeyBindings.ConfigListDialog

object ButtonsConfig: Operation(R.drawable.op_config_buttons, R.string.configure_buttons, "ButtonsConfigOperation") {

	override fun runOnBrowser(b: Browser, alt: Boolean) {
		ButtonsConfigDialog(b)
	}

	private class ButtonsConfigDialog(b: Browser): ConfigListDialog(b) {
		val settings = b.app.buttonBindings
		val ops = settings.operations
		val adapter = ButtonsAdapter()

		val upListener = View.OnClickListener {
			val op = it.tag as Operation
			move(op, -1)
		}

		val downListener = View.OnClickListener {
			val op = it.tag as Operation
			move(op, 1)
		}

		init {
			setLogo(R.drawable.op_config_buttons)
			list.adapter = adapter
			// Clicking the row toggles the checkbox itself, so the whole row acts as the switch
			// and the new state is saved at once.
			list.onItemClickListener = AdapterView.OnItemClickListener { _, v, position, _ ->
				if (position == 0)
					resetToDefaults()
				 else {
					val op = adapter.getItem(position)
					val cb = v.findViewById<CheckBox>(R.id.enabled)
					val v2 = cb.isChecked.not()
					cb.isChecked = v2
					applyEnabled(op, v2)
				}
			}

			// With the list focused, D-pad left moves the selected operation up and right moves it
			// down, and the selection follows it. Position 1 cannot go up and position ops.size
			// cannot go down; with 3 operations, right on position 3 does nothing.
			setOnKeyListener { _, keyCode, event ->
				if (event.action != KeyEvent.ACTION_DOWN) false
				else if (!list.isFocused) false
				else {
					var pos = list.selectedItemPosition
					when {
						pos > 0 -> {
							val op = adapter.getItem(pos)
							when (keyCode) {
								KeyEvent.KEYCODE_DPAD_LEFT ->
									if (pos > 1) {
										move(op, -1)
										list.setSelection(pos - 1)
									}
								KeyEvent.KEYCODE_DPAD_RIGHT ->
									if (pos < ops.size) {
										move(op, 1)
										list.setSelection(pos + 1)
									}
								else -> return@setOnKeyListener false
							}
							// Left or right is consumed even when the edge check blocks the move.
							true
						}
						else -> false
					}
				}
			}

			setTitle(R.string.configure_buttons)
			setPositiveButton(R.string.TXT_CLOSE) {}
			show()
			if (!list.isInTouchMode)
				list.requestFocus()
		}

		/**
		 * Non-zero order, menuId and priority are used as a summary string, an alt-action title
		 * and an icon drawable. Zero hides each one; the icon becomes invisible so the row keeps
		 * its layout.
		 */
		private fun bindView(op: Operation, v: View, position: Int) {
			v.findText(R.id.title).setText(op.titleRes)
			v.findText(R.id.summary).run {
				if (op.order != 0) setText(op.order)
				else text = null
			}
			val altV = v.findViewById<View>(R.id.alt_action)
			if (op.menuId != 0) {
				altV.findText(R.id.alt_action_title).setText(op.menuId)
				altV.setVisible()
			} else
				altV.setGone()

			v.findViewById<ImageView>(R.id.icon).run {
				visibility = if (op.priority == 0) View.INVISIBLE else View.VISIBLE
				if (op.priority != 0)
					setImageResource(op.priority)
			}
			v.findViewById<View>(R.id.button_up).run {
				// The up arrow shows only when the operation is not first, and the down arrow only
				// when it is not last. The tags let the shared listeners find this row's
				// operation.
				visibility = if (position - 1 > 0) View.VISIBLE else View.INVISIBLE
				tag = op
			}
			v.findViewById<View>(R.id.button_down).run {
				visibility = if (position - 1 < settings.operations.size - 1) View.VISIBLE else View.INVISIBLE
				tag = op
			}
			v.findViewById<CheckBox>(R.id.enabled).run {
				isChecked = op.selected
				tag = op
			}
		}

		private fun applyEnabled(op: Operation, v: Boolean) {
			op.selected = v
			browser.updateUi(false)
			// The first custom change refreshes the adapter so the reset row becomes enabled.
			if (settings.usingDefaults) {
				settings.usingDefaults = false
				adapter.notifyDataSetChanged()
			}
			settings.saveBindings()
		}

		/**
		 * Swaps the operation with its neighbour at index i + delta. Callers only offer moves that
		 * stay inside the list.
		 */
		private fun move(op: Operation, delta: Int) {
			val i = ops.indexOf(op)
			val i2 = i + delta
			val a2 = ops[i2]
			ops[i2] = op
			ops[i] = a2

			settings.usingDefaults = false
			settings.saveBindings()
			if (op.selected)
				browser.updateUi(false)
			adapter.notifyDataSetChanged()

			if (list.isInTouchMode)
				// The new list row is i2 + 1, and adding delta shows one more row beyond it.
				// Moving index 2 down gives i2 = 3, list row 4, and a scroll to 5.
				list.smoothScrollToPosition(i2 + 1 + delta)
		}

		private fun resetToDefaults() {
			settings.loadDefaultOperations()
			browser.updateUi(false)
			settings.saveBindings()
			adapter.notifyDataSetChanged()
		}

		inner class ButtonsAdapter: BaseAdapter() {
			private val inflater = layoutInflater

			override fun getCount(): Int = ops.size + 1

			override fun getItemId(position: Int): Long = 0

			// position 0 is the reset-to-defaults row
			override fun getItem(position: Int): Operation = ops[position - 1]

			/**
			 * Two view types keep the reset layout and the item layout from being recycled into
			 * each other.
			 */
			override fun getViewTypeCount(): Int = 2

			override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

			override fun areAllItemsEnabled(): Boolean = false

			override fun isEnabled(position: Int): Boolean = if (position == 0) !settings.usingDefaults else true

			override fun getView(position: Int, c: View?, parent: ViewGroup): View {
				var v: View?  = c
				if (position == 0) {
					if (v == null)
						v = layoutInflater.inflate(R.layout.reset_to_defaults_but, parent, false)
					v.isEnabled = !settings.usingDefaults
				} else {
					if (v == null) {
						// The click listeners are attached once, when the row is inflated, because
						// bindView updates the button tags on each reuse.
						v = inflater.inflate(R.layout.button_cfg_item, parent, false)
						v.find<View>(R.id.button_up).setOnClickListener(upListener)
						v.find<View>(R.id.button_down).setOnClickListener(downListener)
					}
					val op = getItem(position)
					bindView(op, v, position)
				}
				return v!!
			}
		}

	}

}
