package com.elnerel.Xplorf

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.elnerel.Xplorf.ops.Operation

/**
 * Keys bound to operations, kept in the "keyBindings" pref as "keyCode=className,...". The dialog
 * lists the operations with their keys: choose one, then press the key to bind to it; a long
 * press removes its key.
 */
class KeyBindings(private val app: App) {
	private val bindings = HashMap<Int, Operation>()

	init {
		app.prefs.getString("keyBindings", null)?.split(',')?.forEach { cfg ->
			val eq = cfg.indexOf('=')
			if (eq == -1) return@forEach
			val code = cfg.substring(0, eq).toIntOrNull() ?: return@forEach
			val name = cfg.substring(eq + 1)
			app.operations.find { it.className == name }?.let { bindings[code] = it }
		}
	}

	/** The operation bound to the key, if any. */
	fun operationFor(keyCode: Int): Operation? = bindings[keyCode]

	private fun keyOf(op: Operation): Int? = bindings.entries.find { it.value === op }?.key

	private fun bind(op: Operation, keyCode: Int?) {
		keyOf(op)?.let { bindings.remove(it) }
		if (keyCode != null) bindings[keyCode] = op
		app.prefs.edit().putString("keyBindings", bindings.entries.joinToString(",") { "${it.key}=${it.value.className}" }).apply()
	}

	fun showDialog(browser: Browser) {
		BindingsDialog(browser)
	}

	/** A dialog whose content is one list. */
	open class ConfigListDialog(val browser: Browser) : BaseDialog(browser, 0, 0) {
		val list = ListView(browser)

		init {
			setView(list)
		}
	}

	private inner class BindingsDialog(browser: Browser) : ConfigListDialog(browser) {
		private val ops = app.operations.filter { it.isVisible }
		private var waitingFor: Operation? = null

		private val adapter = object : BaseAdapter() {
			override fun getCount() = ops.size
			override fun getItem(position: Int) = ops[position]
			override fun getItemId(position: Int) = position.toLong()
			override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
				val v = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
				val op = ops[position]
				v.findViewById<TextView>(android.R.id.text1).setText(op.titleRes)
				v.findViewById<TextView>(android.R.id.text2).text =
					if (op === waitingFor) "…" else keyOf(op)?.let { KeyEvent.keyCodeToString(it).removePrefix("KEYCODE_") }
				return v
			}
		}

		init {
			setLogo(R.drawable.op_key_shortcuts)
			setTitle(R.string.key_shortcuts)
			list.adapter = adapter
			list.setOnItemClickListener { _, _, position, _ ->
				waitingFor = ops[position]
				adapter.notifyDataSetChanged()
			}
			list.setOnItemLongClickListener { _, _, position, _ ->
				bind(ops[position], null)
				adapter.notifyDataSetChanged()
				true
			}
			setOnKeyListener { _, keyCode, event ->
				val op = waitingFor
				// Back is never bound; it leaves the waiting state or the dialog.
				if (op == null || keyCode == KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_DOWN) false
				else {
					bind(op, keyCode)
					waitingFor = null
					adapter.notifyDataSetChanged()
					true
				}
			}
			setPositiveButton(R.string.TXT_CLOSE) {}
			show()
		}
	}
}
