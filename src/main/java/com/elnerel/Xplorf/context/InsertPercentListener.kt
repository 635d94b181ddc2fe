/*
 * On click, replaces the editor's current selection with a percent sign, or inserts one at the
 * caret when nothing is selected.
 */
package com.elnerel.Xplorf.context

import android.view.View
import com.elnerel.Xplorf.context.ContextPageMultiRename.AutoCompleteEd

class InsertPercentListener(private val ed: AutoCompleteEd) : View.OnClickListener {
    override fun onClick(v: View?) {
        ed.editableText?.replace(ed.selectionStart, ed.selectionEnd, "%")
    }
}
