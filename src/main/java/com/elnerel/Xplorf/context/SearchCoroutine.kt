/*
 * Runs the refine page's search on Dispatchers.Default and shows the outcome on the page. A
 * progress item sits at pos until the await returns or throws. A failure or an empty result adds
 * one error item. Otherwise a results divider is followed by a separator and a clickable row for
 * each result.
 */
package com.elnerel.Xplorf.context

import com.elnerel.Xplorf.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.context.ContextList.IconLabelStatusItem
import com.elnerel.Xplorf.context.ContextList.ProgressItem

internal class SearchCoroutine(private val pageRefine: ContextPageTmdb.PageRefine, private val pos: Int) {

    suspend fun invokeSuspend(scope: CoroutineScope) {
        pageRefine.addItem(ProgressItem(pageRefine.getString(R.string.searching)).apply { indeterminate = false }, pos)
        val search = scope.async(Dispatchers.Default) {
            pageRefine.search()
        }
        val result = try {
            search.await()
        } catch (e: Exception) {
            // The catch runs before the finally block, so this error item is added while the
            // progress item is still at pos.
            pageRefine.addItem(IconLabelStatusItem(pageRefine.getString(R.string.TXT_ERROR), e.messageOrClassName, R.drawable.ic_error))
            return
        } finally {
            // the progress item goes away whether the search succeeded or not
            pageRefine.removeAt(pos)
        }

        if (result.isEmpty()) {
            pageRefine.addItem(IconLabelStatusItem(pageRefine.getString(R.string.movie_not_found), iconRes = R.drawable.ic_error))
            return
        }

        pageRefine.addDivider(R.string.TXT_SEARCH_RESULTS)

        for (e in result) {
            pageRefine.addSeparator()
            // A result named Alien with year 1979 gets the label "Alien (1979)". Without a year
            // only the name shows, and a null name becomes empty.
            val atStr = e.year?.let { " ($it)" } ?: ""
            val item = IconLabelStatusItem(e.name.orEmpty() + atStr, e.overview, onClick = RefineSearchLambda(e, pageRefine))
            item.iconSize = 40 to 60
            pageRefine.addItem(item)

            // Only results with a poster path get their icon loaded.
            e.posterPath?.let {
                pageRefine.loadPoster(scope, item, it)
            }
        }
    }
}
