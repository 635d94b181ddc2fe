/*
 * Two-argument callback that ignores both the view and the boolean and shows its stored result on
 * the refine page.
 */
package com.elnerel.Xplorf.context

import android.view.View
import com.elnerel.Xplorf.context.ContextPageTmdb.PageRefine
import com.elnerel.Xplorf.tmdb.TmdbApi.MovieInfoBase

internal class RefineSearchLambda(val result: MovieInfoBase, val page: PageRefine) :
    Function2<View, Boolean, Unit> {
    override fun invoke(p1: View, p2: Boolean) {
        page.showResult(result)
    }
}
