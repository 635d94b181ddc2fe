package com.elnerel.Xplorf.Music

import android.graphics.Bitmap
import com.elnerel.Xplorf.App
import com.selrevan.util.Cancelable

object AlbumArt {
    /**
     * Finds the cover of an album in the background: the cached one, else one fetched from the
     * net unless skipDownload. onResult gets null when none is found.
     */
    fun find(app: App, info: MusicLibrary.AlbumInfo, skipDownload: Boolean, scaleToScreen: Boolean,
             onResult: (Bitmap?) -> Unit): Cancelable {
        val md = MusicPlaybackController.TrackInfo().apply {
            album = info.album
            artist = info.artist
            skipArtDownload = skipDownload
        }
        return AlbumArtCache.downloadAlbumArt(app, md, true, scaleToScreen, onResult)
    }
}
