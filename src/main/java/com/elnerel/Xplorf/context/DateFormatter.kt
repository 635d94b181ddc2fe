/*
 * Renders a date template as year-month-day with zero-padded month and day; a null calendar gives
 * null.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.DateTemplate
import java.util.Calendar
import java.util.Locale

class DateFormatter(name: String, labelId: Int) : DateTemplate(name, labelId) {
    override fun formatDate(c: Calendar?): String? {
        if (c == null) return null
        // Calendar.MONTH counts from zero, hence the added 1; Locale.US keeps ASCII digits.
        return String.format(
            Locale.US, "%d-%02d-%02d",
            c.get(Calendar.YEAR), 1 + c.get(Calendar.MONTH),
            c.get(Calendar.DATE)
        )
    }
}
