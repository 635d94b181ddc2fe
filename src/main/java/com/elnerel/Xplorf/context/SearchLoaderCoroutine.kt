/*
 * Suspend task that runs a search on the owner's TMDB client for the refine page's query as it
 * stands when run is called.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.context.ContextPageTmdb.PageRefine

internal class SearchLoaderCoroutine(val owner: ContextPageTmdb, val page: PageRefine) {
    suspend fun run() = owner.tmdb.search(page.query)
}
