/*
 * Appends one titled recycler-view row for a list of images to dst. An empty list adds nothing, so
 * no empty row appears.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.tmdb.TmdbApi.Image
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageSize

internal class ResultRowBuilder(val page: ContextPageTmdb) {
    operator fun invoke(recs: List<Image>, title: Int, index: Int,  imageSize: ImageSize, dst: MutableList<IterationStatus>) {
        if (recs.isNotEmpty())
            dst.add(IterationStatus(title, R.layout.ctx_tmdb_recycler_view, TmdbRowFactory(page, recs, index, imageSize)))
    }
}
