/*
 * Shows a list preference whose stored values default to entry indices, filled in lazily before
 * any dialog build, value lookup or index set. It inflates its own row, remembers the last bound
 * row and writes the chosen entry's label there after binding and after the dialog closes.
 */
package com.ralrevel

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.preference.ListPreference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elnerel.Xplorf.R
import com.selrevan.util.findText

class EnumPreference : ListPreference {
	constructor(context: Context)
			: super(context)

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	// Without explicit values, each entry's index becomes its value
	private fun ensureEntryValues() {
		if (entryValues == null)
			// Entries ["Low", "High"] get values ["0", "1"], so a stored "1" selects "High".
			entryValues = entries.mapIndexed { i, _ -> i.toString() }.toTypedArray()
	}

	override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
		ensureEntryValues()
		super.onPrepareDialogBuilder(builder)
	}

	override fun findIndexOfValue(value: String): Int {
		// Lookups may come before any dialog opens, so values are ensured here too.
		ensureEntryValues()
		return super.findIndexOfValue(value)
	}

	override fun setValueIndex(idx: Int) {
		ensureEntryValues()
		super.setValueIndex(idx)
	}

	@SuppressLint("MissingSuperCall")
	override fun onCreateView(parent: ViewGroup): View {
		return LayoutInflater.from(context).inflate(R.layout.config_item_enum, null)
	}

	override fun onBindView(view: View) {
		boundView = view
		super.onBindView(view)
		updateEntryText()
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The choice may have changed in the dialog, so the label is refreshed.
		updateEntryText()
	}

	private var boundView: View? = null

	private fun updateEntryText() {
		// Does nothing until a row has been bound.
		boundView?.findText(R.id.config_item_data)?.text = entry
	}
}
