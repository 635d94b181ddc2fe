/*
 * Trims the editor text and calls onChange only when the result differs from the value s captured
 * at construction.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.AutoCompleteEd

internal class TextCommitHandler(
    private val ed: AutoCompleteEd,
    private val s: String,
    private val onChange: (String) -> Unit
) {
    fun commitText() {
        val s2 = ed.text.toString().trim()
        if (s != s2) onChange(s2)
    }
}
