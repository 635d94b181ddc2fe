package com.elnerel.Xplorf.entry

/**
 * An entry whose content the image loaders can read: thumbnails, icons and streams.
 */
interface BaseEntry {
	fun isApk(): Boolean

	/** True when the content can't be opened as a stream, so loaders skip it. */
	fun isStreamUnavailable(): Boolean = false
}
