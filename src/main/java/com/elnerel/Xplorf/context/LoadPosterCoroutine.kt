/*
 * Suspend task that loads a micro-size poster for one list item and makes it that item's icon. If
 * the configuration cannot be loaded, it returns without changing anything. Otherwise it reads the
 * image through a blocking URL stream, then launches on the page to set the icon and call
 * notifyItemChanged. Exceptions thrown while opening or reading the URL are printed, and the icon
 * stays as it was.
 */
package com.elnerel.Xplorf.context

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import com.elnerel.Xplorf.context.ContextList.IconLabelStatusItem
import com.elnerel.Xplorf.context.ContextPageTmdb.PageRefine
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageSize
import java.net.URL

internal class LoadPosterCoroutine(
    private val owner: ContextPageTmdb,
    private val page: PageRefine,
    private val path: String,
    private val item: IconLabelStatusItem
) {

    suspend fun run() {
        val info = owner.tmdb.loadConfiguration() ?: return

        try {
            var bmp: Bitmap? = null
            URL(info.buildImageUrl(path, ImageSize.POSTER_SIZE_MICRO)).openStream().use {
                bmp = BitmapFactory.decodeStream(it)
            }

            page.launch {
                item.icon = (BitmapDrawable(page.app.resources, bmp))
                page.notifyItemChanged(item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
