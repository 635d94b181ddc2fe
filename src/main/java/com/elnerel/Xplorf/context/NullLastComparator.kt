/*
 * Comparator that puts items with a path before items without one. For example, l without a path
 * and r with one gives 1 - 0 = 1.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.tmdb.TmdbApi.HasPath

internal object NullLastComparator : Comparator<HasPath> {

    override fun compare(l: HasPath, r: HasPath): Int =
        (if (r.path == null) 0 else 1) - (if (l.path != null) 1 else 0)
}
