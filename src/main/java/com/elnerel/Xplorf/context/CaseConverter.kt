/*
 * Changes the letter case of a name fragment by a fixed mode, where mode 2 capitalizes only while
 * the shared builder is still empty, which makes it apply just to the first fragment.
 */
package com.elnerel.Xplorf.context

import android.text.SpannableStringBuilder
import java.util.Locale

internal class CaseConverter(
    private val mode: Int,
    private val builder: SpannableStringBuilder
) {
    // mode: 0 = lower case, 1 = upper case, 2 = capitalize first letter of the whole name
    fun convert(input: String): String {
        return when (mode) {
            0 -> input.lowercase(Locale.getDefault())
            1 -> input.uppercase(Locale.getDefault())
            2 -> {
                // Example: "hELLO" with an empty builder gives "Hello"; with a non-empty builder
                // it is returned unchanged.
                if (builder.isEmpty() && input.isNotEmpty()) {
                    input[0].uppercaseChar().toString() + input.substring(1)
                        .lowercase(Locale.getDefault())
                } else {
                    input
                }
            }
            else -> input
        }
    }
}
