/*
 * Renders a time template as 24-hour hours and minutes joined by an underscore, e.g. 09_05; a null
 * calendar gives null.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.DateTemplate
import java.util.Calendar
import java.util.Locale

class TimeFormatter(name: String, labelId: Int) : DateTemplate(name, labelId) {
    override fun formatDate(c: Calendar?): String? {
        if (c == null) return null
        return String.format(
            Locale.US, "%02d_%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)
        )
    }
}
