/*
 * Zero-argument callback that passes on the text field's content, or else the picker's value as a
 * string, or null when neither view is present.
 */
package com.elnerel.Xplorf.context

import android.widget.EditText
import android.widget.NumberPicker

internal class InputResultCallback(private val text: EditText?, private val picker: NumberPicker?, private val callback: (String?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        val result = text?.text?.toString() ?: picker?.value?.toString()
        callback(result)
    }
}
