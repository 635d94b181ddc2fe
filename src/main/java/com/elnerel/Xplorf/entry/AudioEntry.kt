/*
 * Represents an audio file in a pane list: it reads tag data, keeps it as JSON and shows it in a
 * list row. Metadata exposes a JSONObject through typed property delegates. loadMetadata,
 * setMetadata and copyFrom all route through fromJson, which stores the JSON and clears the parsed
 * cache. The getters then lazily rebuild that cache from the stored JSON. onViewAttached formats
 * those values into the AudioViewHolder views, and compareEntries orders entries by artist, album,
 * track and title.
 */
package com.elnerel.Xplorf.entry

import android.media.MediaMetadataRetriever
import android.view.ViewGroup
import com.selrevan.id3v2.MpegFrameReader
import com.selrevan.util.findText
import com.selrevan.util.formatTimeLength
import com.selrevan.util.setTextOrHideIfEmpty
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.pane.EntryComparator
import com.elnerel.Xplorf.pane.Pane
import com.elnerel.Xplorf.pane.PaneItemHolder
import com.elnerel.Xplorf.utils.JsonBacked
import org.json.JSONObject
import java.io.IOException

open class AudioEntry : FileEntry {
    class Metadata(js: JSONObject = JSONObject()) : JsonBacked(js) {
        var album by StringProperty()
        var artist by StringProperty()
        var title by StringProperty()
        var duration by IntProperty()
        var year by IntProperty()
        var trackIndex by IntProperty()
        var bitRate by IntProperty()

        /**
         * Null or empty input leaves trackIndex unchanged, and so does input with no leading
         * digits, such as "/12". An over-long digit run overflows toInt; the exception is printed
         * and trackIndex is not set.
         */
        fun setTrackNumber(trackNumber: String?) {
            var trNum = trackNumber
            if (trNum.isNullOrEmpty()) return

            // keep only the leading digits (e.g. "3/12" -> "3")
            val i = trNum.indexOfFirst { !it.isDigit() }
            if (i != -1)
                trNum = trNum.substring(0, i)

            if (trNum.isNotEmpty())
                try {
                    trackIndex = trNum.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
        /**
         * Blank or whitespace-only values are stored as null. A missing duration becomes -1, and a
         * missing bitrate becomes 0. A non-numeric duration or bitrate throws out of this method,
         * while a bad year is only ignored.
         */
        fun readFromFile(fullPath: String) {
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(fullPath)
            fun String.blankToNull() = trim().let { if (it.isEmpty()) null else it }

            album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?.blankToNull()
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.blankToNull()
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.blankToNull()

            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.blankToNull()?.toInt() ?: -1

            // bits per second -> kbps
            bitRate = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.blankToNull()?.toInt() ?: 0) / 1000

            val tracknum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)?.blankToNull()
            setTrackNumber(tracknum)

            try {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)?.blankToNull()?.let {
                    year = it.toInt()
                }
            } catch (_: Exception) {}
        }
    }

    constructor(fs: BaseFileSystem) : super(fs) {}
    constructor(le: ListEntry) : super(le)

    override val supportsMetadata: Boolean
        get() = true

    override val viewType: Int
        get() = LAYOUT_ID

    /**
     * Holds the persisted form of the metadata; metadata is a parsed view of it, built on demand.
     */
    private var json: JSONObject? = null
    private var metadata: Metadata? = null

    /**
     * Returns null when no JSON has been set. Otherwise the first call wraps the JSON once and
     * later calls reuse that wrapper.
     */
    private fun cachedMetadata() = metadata ?: json?.let {
        Metadata(it).also { m ->  metadata = m }
    }

    val artist2: String?
        get() = cachedMetadata()?.artist

    override fun isApk(): Boolean = false

    /**
     * Clearing the cache here stops the getters from returning values parsed from the previous
     * JSON.
     */
    override fun fromJson(obj: JSONObject?) {
        json = obj
        metadata = null
    }

    override fun toJson(): JSONObject? {
        return json
    }

    private val bitRate2: Int
        get() = cachedMetadata()?.bitRate ?: 0

    val album2: String?
        get() = cachedMetadata()?.album

    val title2: String?
        get() = cachedMetadata()?.title

    fun compareEntries(ae: AudioEntry): Int {
        val collation = EntryComparator

        var res = collation.compareNullable(artist2, ae.artist2)
        if (res == 0)
            res = collation.compareNullable(album2, ae.album2)
        if (res == 0)
            // Entries with no track number get 0, so they sort before track 1 on the same album.
            res = trackIndex2 - ae.trackIndex2
        if (res == 0)
            res = collation.compareNullable(title2, ae.title2)
        return res
    }

    val trackIndex2: Int
        get() = cachedMetadata()?.trackIndex ?: 0

    val duration2: Int
        get() = cachedMetadata()?.duration ?: -1

    /**
     * Every path that does not throw an IOException ends by storing the Metadata, even an empty
     * one, so a failed read still replaces the old values. An IOException propagates and leaves
     * the previous state untouched. Other errors are printed, and whatever fields were already
     * filled are kept.
     */
    override fun loadMetadata() {
        val metadata = Metadata()
        try {
            if (mimeType == "audio/mpeg") {
                val source = FileStreamSource()
                if (source != null) {
                    val f = MpegFrameReader(source, false)

                    metadata.apply {
                        duration = f.duration
                        bitRate = f.bitRate
                        f.tag?.let { tag ->
                            album = tag.genre
                            artist = tag.version
                            title = tag.artist
                            setTrackNumber(tag.track)
                            tag.year?.let { s ->
                                try {
                                    year = s.toInt()
                                } catch (_: NumberFormatException) {
                                }
                            }
                        }
                    }
                }
            } else if (fileSystem is MediaStoreFileSystem)
                // Files that are not MPEG are only read when they come from MediaStoreFileSystem;
                // otherwise the empty Metadata is stored.
                metadata.readFromFile(path)
        } catch (e: IOException) {
            throw e
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        fromJson(metadata.json)
        // Must follow fromJson, because fromJson nulls the cache.
        this.metadata = metadata
    }

    override fun copyFrom(leOld: ListEntry) {
        super.copyFrom(leOld)
        fromJson(leOld.toJson())
        // When the old entry is not an AudioEntry the cache stays null, and the getters rebuild it
        // from the copied JSON.
        this.metadata = (leOld as? AudioEntry)?.cachedMetadata()
    }

    override fun onViewAttached(vh: PaneItemHolder) {
        super.onViewAttached(vh)

        val avh = vh as AudioViewHolder
        avh.apply {
            line1View.text = format(artist2, album2, " - ")
            avh.line2View.setTextOrHideIfEmpty(title2)
            // A duration of -1 (unknown) or 0 leaves the view empty.
            durationView.text = if (duration2 > 0) formatTimeLength(duration2) else null
            val ti = trackIndex2
            // Track 3 shows as "3."; 0 or negative hides the view.
            trackNumberView.setTextOrHideIfEmpty(if (ti <= 0) null else "$ti.")
            val br = bitRate2
            // A bitrate of 320 shows as "320kbps"; 0 (unknown) hides the view.
            bitrateView.setTextOrHideIfEmpty(if (br == 0) null else "${br}kbps")
        }
    }

    /**
     * Same order as loadMetadata: fromJson clears the cache, then the given object becomes the
     * cache.
     */
    fun setMetadata(m: Metadata) {
        fromJson(m.json)
        metadata = m
    }

    open class AudioViewHolder(level: LevelStyle, root: ViewGroup, showPopupMenu: Boolean) : FileViewHolder(level, root, showPopupMenu) {
        val line1View = root.findText(R.id.audio_line1)
        val line2View = root.findText(R.id.audio_line2)
        val durationView = root.findText(R.id.duration)
        val trackNumberView = root.findText(R.id.track_number)
        val bitrateView = root.findText(R.id.bitrate)
    }
    companion object {
        /**
         * Registered once per process, and viewType returns this id for every audio entry.
         */
        private val LAYOUT_ID = Pane.registerViewType(FileLayout(R.layout.le_audio, AudioEntry::AudioViewHolder))

        /**
         * If both values are null the result is null. With only an album, e.g. author null and
         * album "X", the result is "X". With only an author, the result is the author alone.
         */
        private fun format(author: String?, album: String?, separator: String): String? {
            var text = author
            if (album != null) {
                if (text == null)
                    text = album
                else
                    text += " $separator $album"
            }
            return text
        }
    }
}
