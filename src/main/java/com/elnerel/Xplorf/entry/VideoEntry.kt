package com.elnerel.Xplorf.entry

import android.media.MediaMetadataRetriever
import com.elnerel.Xplorf.ThumbnailCache
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import org.json.JSONObject

/**
 * A video file; its frame size and a thumbnail frame are read with MediaMetadataRetriever from
 * files the device can open directly.
 */
open class VideoEntry(fs: BaseFileSystem) : MediaEntry<MediaEntry.MediaInfo>(fs) {
	override fun createInfo(js: JSONObject?) = MediaInfo(js)

	override fun decodeDimensions(m: MediaInfo) {
		withRetriever { r ->
			m.width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: -1
			m.height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: -1
		}
	}

	/** A frame from the video to show as its thumbnail, or null when none can be read. */
	open fun createThumbnail(): ThumbnailCache.Thumbnail? = withRetriever { it.frameAtTime }?.let { ThumbnailCache.Thumbnail(app, it) }

	private fun <T> withRetriever(body: (MediaMetadataRetriever) -> T): T? {
		if (!fileSystem.hasDirectFileAccess(this)) return null
		val r = MediaMetadataRetriever()
		return try {
			r.setDataSource(path)
			body(r)
		} catch (e: Exception) {
			null
		} finally {
			r.release()
		}
	}
}
