/*
 * Computed lazily once: one locale per two-letter language, sorted by display language.
 */
package com.elnerel.Xplorf.context

import java.util.Locale

val uniqueLanguageLocales: List<Locale> by lazy {
    Locale.getAvailableLocales()
        .filter { it.language.length == 2 }
        .distinctBy { it.language }
        .sortedWith(LocaleLanguageComparator())
}
