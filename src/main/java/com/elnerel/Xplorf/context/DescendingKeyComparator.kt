/*
 * Orders rename history entries newest first by comparing negated timestamps, so a larger
 * timestamp sorts earlier.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageMultiRename.RenameHistory

class DescendingKeyComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        @Suppress("UNCHECKED_CAST")
        fun T.co() = -(this as RenameHistory).timestamp
        return compareValues(o1.co(), o2.co())
    }
}
