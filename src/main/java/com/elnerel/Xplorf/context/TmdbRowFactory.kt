/*
 * Holds an image list, its index and its image size, and turns each call into a recycler row on
 * the page. The status argument goes unused.
 */
package com.elnerel.Xplorf.context

import android.view.ViewGroup
import com.elnerel.Xplorf.tmdb.TmdbApi.Image
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageSize

internal class TmdbRowFactory(private val page: ContextPageTmdb, private val recs: List<Image>, private val index: Int, private val imageSize: ImageSize)
    : (IterationStatus, ViewGroup) -> RowView {
    override fun invoke(s: IterationStatus, root: ViewGroup): RowView = page.TmdbRecyclerRow(root, recs, index, imageSize)
}
