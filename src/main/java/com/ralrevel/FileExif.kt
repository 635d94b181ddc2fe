package com.ralrevel

import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

/** EXIF tags of an image, by tag name (ExifInterface names, such as "DateTimeOriginal"). */
interface ExifData {
    fun tagValue(name: String): String?
}

/**
 * EXIF data of an image read from a stream: tags, the embedded thumbnail and the GPS position.
 */
class FileExif(input: InputStream) : ExifData {
    private val exif = ExifInterface(input)

    val hasThumbnail: Boolean get() = exif.hasThumbnail()

    val thumbnail: ByteArray? get() = exif.thumbnail

    /** Latitude and longitude in degrees, or null when the image has no position. */
    val location: DoubleArray? get() = exif.latLong

    fun getTag(name: String): String? = exif.getAttribute(name)

    override fun tagValue(name: String): String? = getTag(name)
}
