/*
 * Holds a movie's info so that each call creates a title row on the page, whatever status it
 * receives.
 */
package com.elnerel.Xplorf.context

import android.view.ViewGroup
import com.elnerel.Xplorf.tmdb.TmdbApi.MovieInfoBase

internal class TitleViewFactory(private val page: ContextPageTmdb, private val info: MovieInfoBase)
    : (IterationStatus, ViewGroup) -> RowView {
    override fun invoke(s: IterationStatus, root: ViewGroup): RowView = page.TitleRow(root, info)
}
