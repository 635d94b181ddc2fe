/*
 * Builds a cast row on the given page for each call, ignoring the status argument.
 */
package com.elnerel.Xplorf.context

import android.view.ViewGroup

internal class CastViewFactory(private val page: ContextPageTmdb, private val cast: List<Person>)
    : (IterationStatus, ViewGroup) -> RowView {
    override fun invoke(s: IterationStatus, root: ViewGroup): RowView = page.CastRow(root, cast)
}
