/*
 * Appends a '!' to the builder and, when error is set, marks that character with an ErrorSpan
 * built from the page's context.
 */
package com.elnerel.Xplorf.context

import android.text.SpannableStringBuilder
import com.elnerel.Xplorf.context.ContextPageMultiRename.ErrorSpan

internal class MarkerAppender(
    private val builder: SpannableStringBuilder,
    private val rename: ContextPageMultiRename,
    private val error: Boolean
) {
    fun appendMarker() {
        builder.append('!')
        if (error) {
            // The range from length - 1 to length covers exactly the appended character, so this
            // must run right after the append.
            builder.setSpan(
                ErrorSpan(rename.context), builder.length - 1, builder.length, 0
            )
        }
    }
}
