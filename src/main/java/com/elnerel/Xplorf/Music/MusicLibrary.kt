package com.elnerel.Xplorf.Music

/**
 * The music library's records.
 */
object MusicLibrary {
    /**
     * An album by its title and artist, as album-art lookups take it.
     */
    class AlbumInfo {
        var album: String? = null
        var artist: String? = null
    }
}
