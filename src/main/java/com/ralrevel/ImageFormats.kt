package com.ralrevel

/**
 * Image formats whose EXIF data the app reads (JPEG's APP1 segment).
 */
object ImageFormats {
	private val EXIF_EXTENSIONS = setOf("jpg", "jpeg", "jpe")

	@JvmStatic
	fun isSupported(ext: String): Boolean = ext.lowercase() in EXIF_EXTENSIONS
}
