/*
 * Orders items by the map value for each item's asEntry(). Unmapped items get -1 and go first, and
 * every item must be Selectable.
 */
package com.elnerel.Xplorf.pane

import com.elnerel.Xplorf.entry.Selectable

class OrderComparator<T>(private val order: Map<Any, Int>) : Comparator<T> {
	override fun compare(o1: T, o2: T): Int {
		val a = order[(o1 as Selectable).asEntry()] ?: -1
		val b = order[(o2 as Selectable).asEntry()] ?: -1
		return a.compareTo(b)
	}
}
