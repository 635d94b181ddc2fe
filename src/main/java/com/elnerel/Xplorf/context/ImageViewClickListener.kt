/*
 * Click handler that opens one image at original size in the app's ImageViewer. It builds the URL
 * from the config and path, puts the title in as an extra and starts the activity through the
 * page's browser.
 */
package com.elnerel.Xplorf.context

import android.content.Intent
import android.net.Uri
import android.view.View
import com.elnerel.Xplorf.ImgViewer.ImageViewer
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageConfig
import com.elnerel.Xplorf.tmdb.TmdbApi.ImageSize

internal class ImageViewClickListener(
    private val config: ImageConfig,
    private val page: ContextPageTmdb,
    private val path: String,
    private val title: String
) : View.OnClickListener {

    override fun onClick(v: View) {
        val br = page.pane.browser
        val intent = Intent(Intent.ACTION_VIEW)
            .setClass(page.app, ImageViewer::class.java)
            .setData(Uri.parse(config.buildImageUrl(path, ImageSize.ORIGINAL_SIZE)))
            .putExtra("title", title)
        br.startActivity(intent)
    }
}
