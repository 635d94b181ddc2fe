/*
 * Supplies a fresh bold StyleSpan on each call, for use with appendWithSpan.
 */
package com.selrevan.util

import android.graphics.Typeface
import android.text.style.StyleSpan

internal object BoldSpanCreator: () -> Any {
    override fun invoke(): Any = StyleSpan(Typeface.BOLD)
}
