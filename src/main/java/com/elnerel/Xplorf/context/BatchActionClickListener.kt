/*
 * Click handler that collects the file path of each image in its list and passes them to the
 * person page's showCredits, with null as the second argument.
 */
package com.elnerel.Xplorf.context

import android.view.View
import com.elnerel.Xplorf.context.ContextPageTmdb.PagePerson
import com.elnerel.Xplorf.tmdb.TmdbApi.Image

internal class BatchActionClickListener(
    private val images: List<Image>,
    private val person: PagePerson
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Every image must have a filePath, because a null one throws NullPointerException here.
        val items = images.map { it.filePath!! }
        person.showCredits(items, null)
    }
}
