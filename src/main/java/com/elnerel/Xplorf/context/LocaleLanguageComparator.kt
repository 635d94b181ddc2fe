/*
 * Sorts locales by display language name, compared as plain strings without collation.
 */
package com.elnerel.Xplorf.context

import java.util.Comparator
import java.util.Locale

class LocaleLanguageComparator : Comparator<Locale> {
    override fun compare(a: Locale, b: Locale): Int = compareValues(a.displayLanguage, b.displayLanguage)
}
