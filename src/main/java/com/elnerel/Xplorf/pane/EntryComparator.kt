/*
 * Orders list entries for display. It tries a cascade of keys, and each step runs only while the
 * result so far is 0. The keys are sortIndex, then compareWith for entries of the same class, then
 * rules from app.settings read on every call, then numeric prefix, then name. MimeTyped pairs use
 * the media, audio and sort-mode rules, and two directories use the directory sort mode. The
 * descending setting negates the final result unless the audio or directory path cleared it, and
 * early returns are never negated.
 */
package com.elnerel.Xplorf.pane

import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.Settings2.DirSortMode
import com.elnerel.Xplorf.Settings2.ImageSortMode
import com.elnerel.Xplorf.Settings2.SortMode
import com.elnerel.Xplorf.entry.AudioEntry
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MediaEntry
import com.elnerel.Xplorf.entry.MimeTyped
import java.text.Normalizer
import kotlin.math.sign

class EntryComparator(private val app: App) : Comparator<ListEntry> {

	override fun compare(m1: ListEntry, m2: ListEntry): Int {
		val name1 = m1.displayName
		val name2 = m2.displayName
		// A higher sortIndex comes first: m1 at 2 and m2 at 0 give 0 - 2 = -2.
		var result: Int = m2.sortIndex - m1.sortIndex
		if (result != 0)
			return result

		if (m1.javaClass == m2.javaClass) {
			result = m1.compareWith(m2)
			if (result != 0)
				return result
		}

		val settings = app.settings
		var invertResult = settings.sortDescending
		with(settings) {
			if (m1 is MimeTyped && m2 is MimeTyped) {
				val mediaEntry1 = m1 as? MediaEntry<*>
				val mediaEntry2 = m2 as? MediaEntry<*>
				// If either entry is media and the image mode isn't DEFAULT, non-media entries go
				// after media ones. Media entries order by length, reversed for BY_DATE_DES.
				if ((mediaEntry1 != null || mediaEntry2 != null) && imageSortMode != ImageSortMode.DEFAULT) {
					if (mediaEntry1 == null)
						return 1
					if (mediaEntry2 == null)
						return -1
					result = (mediaEntry1.length - mediaEntry2.length).sign
					if (result != 0) {
						if (imageSortMode == ImageSortMode.BY_DATE_DES)
							result = -result
						return result
					}
				}
				var sort: Boolean = sortAudioByMetadata
				// With audio metadata sorting on, a non-audio entry goes before an audio one, and
				// two audio entries use compareEntries unaffected by descending. If neither is
				// audio, the sort mode decides.
				run {
					if (sort) {
						val audioEntry1 = m1 as? AudioEntry
						val audioEntry2 = m2 as? AudioEntry
						if (audioEntry1 == null && audioEntry2 == null) {
							sort = false
						} else if (audioEntry1 == null) {
							result = -1
							return@run
						} else if (audioEntry2 == null) {
							result = 1
							return@run
						} else {
							result = audioEntry1.compareEntries(audioEntry2)
							invertResult = false
						}
					}
				}
				if (!sort) {
					// Any other sort mode leaves the result at 0, so the name tie-breaks decide.
					when (sortMode) {
						SortMode.DATE -> result = (m1.length - m2.length).sign
						SortMode.SIZE -> result = (m1.size - m2.size).sign
						SortMode.EXT -> {
							val idx1 = name1.lastIndexOf('.')
							val idx2 = name2.lastIndexOf('.')
							// "a.txt" against "b.PDF" compares "txt" with "pdf" and is positive. A
							// name without a dot comes before one with a dot, and two without dots
							// stay tied.
							if (idx1 != -1 && idx2 != -1) {
								result = name1.substring(idx1 + 1).compareTo(name2.substring(idx2 + 1), ignoreCase = true)
							} else if (idx1 != idx2) {
								result = if (idx1 == -1) -1 else 1
							}
						}

						else -> {}
					}
				}
			} else if (m1 is DirEntry && m2 is DirEntry) {
				when (dirSortMode) {
					DirSortMode.NAME -> {
						// Int.MIN_VALUE means no numeric prefix; then whole names are compared
						// letter by letter.
						if (m1.numericPrefix == Int.MIN_VALUE || m2.numericPrefix == Int.MIN_VALUE)
							result = 0
						else
							result = m1.numericPrefix.compareTo(other = m2.numericPrefix)
						if (result == 0)
							result = compareLetters(name1, name1.length, name2, name2.length)
					}
					DirSortMode.BY_DATE_ASC -> {
						result = (m1.length - m2.length).sign
					}
					DirSortMode.BY_DATE_DES -> {
						result = (m2.length - m1.length).sign
					}
				}
				// Directory order ignores the descending setting, since BY_DATE_DES already
				// reverses itself.
				invertResult = false
			}
		}

		// An entry with a numeric prefix goes before one without: prefix 3 against none gives -1.
		if (result == 0 && (m1.numericPrefix != Int.MIN_VALUE || m2.numericPrefix != Int.MIN_VALUE)) {
			result = if (m1.numericPrefix == Int.MIN_VALUE)
				1
			else if (m2.numericPrefix == Int.MIN_VALUE)
				-1
			else
				m1.numericPrefix.compareTo(other = m2.numericPrefix)
		}

		if (result == 0) {
			// Files compare only the part before the last dot, so "notes.txt" against "Notes.md"
			// ties on "notes". The full name without case then breaks the tie.
			var idx1 = if (m1 is DirEntry) -1 else name1.lastIndexOf('.')
			if (idx1 < 0)
				idx1 = name1.length
			var idx2 = if (m2 is DirEntry) -1 else name2.lastIndexOf('.')
			if (idx2 < 0)
				idx2 = name2.length
			result = compareLetters(name1, idx1, name2, idx2)
			if (result == 0) {
				result = name1.compareTo(name2, ignoreCase = true)
			}
		}
		if (invertResult)
			result = -result

		return result
	}

	companion object {
		/** Compares the first [e1] / [e2] chars case-insensitively, ignoring combining diacritical marks. */
		private fun compareLetters(s1: String, e1: Int, s2: String, e2: Int): Int {
			// NFD splits accented letters into a base letter plus marks in U+0300 to U+036F, so
			// "é" compares as "e".
			val n1 = Normalizer.normalize(s1.subSequence(0, e1), Normalizer.Form.NFD)
			val n2 = Normalizer.normalize(s2.subSequence(0, e2), Normalizer.Form.NFD)
			val len1 = n1.length
			val len2 = n2.length
			var i1 = 0
			var i2 = 0
			while (i1 < len1 && i2 < len2) {
				val c1 = n1[i1]
				val c2 = n2[i2]
				// skip marks following the base letter
				while (++i1 < len1 && isDiacritic(n1[i1])) {}
				while (++i2 < len2 && isDiacritic(n2[i2])) {}
				// Compared as upper then lower case, so letters that differ only in case count as
				// equal; the lower-case difference is returned.
				if (c1 != c2) {
					val u1 = Character.toUpperCase(c1)
					val u2 = Character.toUpperCase(c2)
					if (u1 != u2) {
						val l1 = Character.toLowerCase(u1)
						val l2 = Character.toLowerCase(u2)
						if (l1 != l2)
							return l1 - l2
					}
				}
			}
			// When one name runs out first, it goes first: "ab" against "abc" gives -1.
			return if (i1 < len1) 1 else if (i2 < len2) -1 else 0
		}

		private fun isDiacritic(c: Char): Boolean = c in '\u0300'..'\u036f'

		fun compareNullable(s1: String?, s2: String?): Int {
			// Null sorts before any string, and two nulls are equal.
			if (s1 == s2)
				return 0
			if (s1 == null)
				return -1
			if (s2 == null)
				return 1

			return s1.compareTo(s2)
		}
	}
}
