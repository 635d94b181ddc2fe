/*
 * Builds the viewer's image source from the opened file's folder. The folder is listed on the IO
 * dispatcher, keeping image MIME types plus the opened file by name. The entries are sorted with
 * the app's name comparator, and the source starts at the opened file. If that file is not in the
 * listing, the viewer shows a message and finishes.
 */
package com.elnerel.Xplorf.ImgViewer

import com.selrevan.util.afterLastSlash
import com.selrevan.util.getParentPath
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.EntryFilter
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem2
import com.elnerel.Xplorf.PaneManager
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.pane.PaneImageSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitCursorCoroutine(
    private val viewer: ImageViewer,
    private val path: String,
) {
    internal suspend fun run() {
        val fs = LocalFileSystem2.fileSystemFor(path)
        val fName = afterLastSlash(path)

        // list the parent folder's images (plus the opened file itself) in the background
        val entries = withContext(Dispatchers.IO) {
            DirEntry(fs).let {
                // A path with no parent lists the root folder "/".
                it.setPath(getParentPath(path) ?: "/")
                val listFilter = run {
                    val pm = PaneManager(viewer.app)
                    pm.setListingFilter(object : EntryFilter(pm.app) {
                        // The name check keeps the opened file in the listing even when its MIME
                        // type is not an image.
                        override fun accepts(le: ListEntry): Boolean =
                            ImageViewer.isImageMimeType(le.mimeType) || le.name2 == fName
                    })
                    pm
                }
                val usedListing = BaseFileSystem.DirListing(it, null, listFilter.listingFilter, false, true)
                fs.listChildren(usedListing)
            }
            .apply { sortWith(viewer.app.nameComparator) }
        }

        // Matching uses the name only, so opening /a/b.jpg looks for the entry named b.jpg; if
        // several match, the first in sorted order wins.
        val initialIndex = entries.indexOfFirst { it.name2 == fName }
        if (initialIndex == -1) {
            App.showMessage(viewer.app, "Can't find image: $path", false)
            viewer.finish()
            return
        }
        PaneImageSource(viewer.app, entries).also {
            it.currentIndex = initialIndex
            viewer.imageSource = it
        }
        // The image is drawn now only if the root view has already been laid out with a nonzero
        // width.
        if (viewer.rootView.width > 0) viewer.updateImage()
    }
}
