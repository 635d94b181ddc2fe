/*
 * Reads the EXIF metadata of the page's file inside a launched task and turns it into list items
 * on the UI thread. After parsing, it decodes the embedded thumbnail if there is one and reads the
 * GPS location. It then adds a map entry, one section per tag group and a thumbnail entry, in that
 * order. The companion object holds the groups, which decide which tags appear and in what order.
 * It also holds the lookup tables, through which formatValue turns numeric tag codes into readable
 * labels. Any exception during the read replaces the whole result with a single error text.
 */
package com.elnerel.Xplorf.context

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import com.google.android.gms.maps.model.LatLng
import com.ralrevel.FileExif
import com.selrevan.util.messageOrClassName
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.context.PageDescriptor.PageCreateParams

/**
 * The constructor is private, so pages are only made through the constructor reference held in
 * descriptor.
 */
class ContextPageExif private constructor(params: PageCreateParams) : ContextList(params) {

    /**
     * The page environment; the map entry uses it to insert a map page right after this page.
     */
    private val source = params.environment

    /**
     * Loading starts as soon as the page is built. onStart runs the whole read again each
     * time it is called.
     */
    init {
        onStart()
    }

    /**
     * The read runs inside launch, and every change to items is posted back through App.runOnUi.
     * Items are appended to the list, not replaced.
     */
    override fun onStart() {
        launch {
            try {
                // use closes the stream even when the FileExif constructor throws; the exception
                // then falls through to the catch below.
                val exif = file.openStream().use { FileExif(it) }
                // A thumbnail is decoded only when the flag is set and the bytes are non-null.
                // BitmapFactory.decodeByteArray returns null for data it cannot decode, which
                // leaves thumb null and skips the thumbnail entry.
                val thumb = if (exif.hasThumbnail) {
                    exif.thumbnail?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } else
                    null

                // The location array is read as latitude at index 0 and longitude at index 1, in
                // the order the LatLng constructor takes them.
                val loc = exif.location?.let { LatLng(it[0], it[1]) }

                App.runOnUi {
                    // The map entry is added before any group, so it heads the list when a
                    // location exists.
                    if (loc != null)
                        items += IconLabelStatusItem(
                            getString(R.string.map),
                            iconRes = R.drawable.ctx_map_location,
                        ) { _, _ ->
                            source.insertAfter(descriptor, MapPage.MapPageTemplate(loc))
                        }

                    // Groups are walked in declaration order. A tag is dropped when getTag returns
                    // null or when formatValue returns null. For example, a Flash value of "0"
                    // matches no flag entry and gives an empty string, which becomes null and
                    // hides the row.
                    groups.forEach { group ->
                        val childList = mutableListOf<NameValueItem>()
                        group.keys.forEach { key ->
                            exif.getTag(key)
                                ?.let { formatValue(key, it) }
                                ?.let { NameValueItem(key, it) }
                                ?.also { childList += it }
                        }
                        // A group with no values adds nothing, not even a divider.
                        if (childList.isNotEmpty()) {
                            // A divider separates sections but never comes before the first item.
                            if (items.isNotEmpty())
                                items += DividerItem()
                            // The title is either a string resource id (the Image group) or plain
                            // text; anything that is not an Int is shown through toString.
                            val t = (group.title as? Int)?.let { getString(it) } ?: group.title.toString()
                            // A group with showTitle set gets a "title:" text line followed by its
                            // rows inline. Otherwise the group becomes a single category entry
                            // labelled with the title and the row count, and its rows are supplied
                            // through the lambda; GPS and Others use this form.
                            if (group.showTitle) {
                                addText("$t:")
                                items.addAll(childList)
                            } else items.addCategoryItem(
                                t,
                                childList.size.toString(),
                            ) { childList }
                        }
                    }

                    // The thumbnail entry always comes last, after a divider, and its status shows
                    // the decoded pixel size, such as "160x120".
                    if (thumb != null) {
                        items += DividerItem()
                        items += IconButtonItem(
                            "Thumbnail",
                            null,
                            "${thumb.width}x${thumb.height}",
                            BitmapDrawable(thumb),
                        )
                    }
                }
            } catch (e: Exception) {
                // Failures in opening, parsing or decoding all end here, and the message, or the
                // class name when there is none, is shown as error text.
                App.runOnUi {
                    addErrorText(R.string.TXT_ERROR, e.messageOrClassName)
                }
            }
        }
    }

    companion object {
        /**
         * Ties the recycler layout, the icon and the "Exif" title to the constructor reference
         * that builds this page.
         */
        val descriptor = PageDescriptor(R.layout.context_page_recycler_view, R.drawable.op_image_details, "Exif", ::ContextPageExif)

        /**
         * title is either an Int string resource id or a String, keys lists the tag names in
         * display order, and showTitle picks between inline and category display.
         */
        private class ExifGroup(val title: Any, val keys: List<String>, val showTitle: Boolean = true)

        /**
         * A key may sit in more than one group: PixelXDimension and PixelYDimension are listed
         * both under Image and under Others, so each can show up twice.
         */
        private var groups = listOf(
            ExifGroup(R.string.image, listOf("ImageWidth", "ImageLength", "XResolution",  "YResolution",
                                                     "ResolutionUnit", "PixelXDimension", "PixelYDimension",
                                                     "ImageDescription", "ImageUniqueID", "Compression", "Orientation")),
            ExifGroup("Dates", listOf("DateTime", "DateTimeOriginal", "DateTimeDigitized")),
            ExifGroup("Camera", listOf("CameraOwnerName", "BodySerialNumber", "LensSpecification", "Model", "Make",
                                               "Flash", "FNumber", "FocalLength", "FocalLengthIn35mmFilm", "DigitalZoomRatio",
                                               "ApertureValue", "BrightnessValue",
                                               "LightSource", "Contrast", "MeteringMode", "ExposureBiasValue",
                                               "ExposureIndex", "ExposureMode", "ExposureProgram", "ExposureTime")),
            ExifGroup("GPS", listOf("GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSAltitude",
                                            "GPSAltitudeRef", "GPSDateStamp", "GPSTimeStamp"), false),
            ExifGroup("Others", listOf("Artist", "BitsPerSample", "CFAPattern", "ColorSpace", "ComponentsConfiguration",
                                               "CompressedBitsPerPixel", "Copyright", "CustomRendered", "DefaultCropSize",
                                               "DeviceSettingDescription", "DNGVersion", "ExifVersion", "FileSource",
                                               "FlashpixVersion", "FlashEnergy", "FocalPlaneResolutionUnit",
                                               "FocalPlaneXResolution", "FocalPlaneYResolution", "GainControl", "Gamma",
                                               "InteroperabilityIndex", "ISOSpeed", "ISOSpeedLatitudeyyy",
                                               "ISOSpeedLatitudezzz", "ISOSpeedRatings", "JPEGInterchangeFormat",
                                               "JPEGInterchangeFormatLength", "LensMake", "LensModel", "LensSerialNumber",
                                               "MaxApertureValue", "NewSubfileType", "OECF", "AspectFrame",
                                               "PreviewImageLength", "PreviewImageStart", "ThumbnailImage",
                                               "PhotographicSensitivity", "PhotometricInterpretation", "PixelXDimension",
                                               "PixelYDimension", "PlanarConfiguration", "PrimaryChromaticities",
                                               "RecommendedExposureIndex", "ReferenceBlackWhite", "RelatedSoundFile",
                                               "RowsPerStrip", "ISO", "JpgFromRaw", "SensorBottomBorder", "SensorLeftBorder",
                                               "SensorRightBorder", "SensorTopBorder", "SamplesPerPixel", "Saturation",
                                               "SceneCaptureType", "SceneType", "SensingMethod", "SensitivityType",
                                               "Sharpness", "ShutterSpeedValue", "Software", "SpatialFrequencyResponse",
                                               "SpectralSensitivity", "StandardOutputSensitivity", "StripByteCounts",
                                               "StripOffsets", "SubfileType", "SubjectArea", "SubjectDistance",
                                               "SubjectDistanceRange", "SubjectLocation", "SubSecTime",
                                               "SubSecTimeDigitized", "SubSecTimeOriginal", "ThumbnailImageLength",
                                               "ThumbnailImageWidth", "TransferFunction", "UserComment", "WhiteBalance",
                                               "WhitePoint", "YCbCrCoefficients", "YCbCrPositioning", "YCbCrSubSampling"),
                false)
        )

        /**
         * Despite the name, this returns every tag key of all groups, flattened in group order and
         * including repeats, not the group titles.
         */
        val groupTitles: List<String>
            get() {
                val r = mutableListOf<String>()
                groups.forEach { r.addAll(it.keys) }
                return r
            }

        /**
         * Int-keyed tables such as this one are passed as a list to the Collection overload of
         * lookupValue.
         */
        private val compressionValues = arrayOf(
            1 to "Uncompressed", 2 to "Huffman", 6 to "JPEG",
            7 to "JPEG compressed", 8 to "Deflate zip", 32773 to "Pack bits",
            34892 to "Lossy jpeg"
        )

        /**
         * Short-keyed tables go through the Array overload, which widens the keys to Int before
         * matching.
         */
        private val lightSourceValues = arrayOf(
            0.toShort() to "Unknown", 1.toShort() to "Daylight", 2.toShort() to "Fluorescent",
            3.toShort() to "Tungsten", 4.toShort() to "Flash", 9.toShort() to "Fine weather", 10.toShort() to "Cloudy weather",
            11.toShort() to "Shade", 12.toShort() to "Daylight fluorescent", 13.toShort() to "Day white fluorescent",
            14.toShort() to "Cool white fluorescent", 15.toShort() to "White fluorescent", 16.toShort() to "Warm white fluorescent",
            17.toShort() to "Standard light a", 18.toShort() to "Standard light b", 19.toShort() to "Standard light c",
            20.toShort() to "D55", 21.toShort() to "D65", 22.toShort() to "D75",
            23.toShort() to "D50", 24.toShort() to "Iso studio tungsten",
            255.toShort() to "Other"
        )

        private val orientationValues = arrayOf(
            0 to "Undefined",
            1 to "Normal",
            2 to "Flip horizontal",
            3 to "Rotate 180",
            4 to "Flip vertical",
            5 to "Transpose",
            6 to "Rotate 90",
            7 to "Transverse",
            8 to "Rotate 270"
        )

        private val contrastValues = arrayOf(
            0.toShort() to "Normal",
            1.toShort() to "Soft",
            2.toShort() to "Hard",
        )

        private val meteringModeValues = arrayOf(
            0.toShort() to "Unknown",
            1.toShort() to "Average",
            2.toShort() to "Center weight average",
            3.toShort() to "Spot",
            4.toShort() to "Multi spot",
            5.toShort() to "Pattern",
            6.toShort() to "Partial",
            255.toShort() to "Other",
        )

        private val exposureModeValues = arrayOf(
            0.toShort() to "Auto",
            1.toShort() to "Manual",
            2.toShort() to "Auto bracket",
        )

        private val exposureProgramValues = arrayOf(
            0.toShort() to "Not defined",
            1.toShort() to "Manual",
            2.toShort() to "Normal",
            3.toShort() to "Aperture priority",
            4.toShort() to "Shutter priority",
            5.toShort() to "Creative",
            6.toShort() to "Action",
            7.toShort() to "Portrait mode",
            8.toShort() to "Landscape mode",
        )

        // each entry: bit mask, expected masked value, label
        private val flashValues = arrayOf(
            Triple(1, 0x01, "fired"),
            Triple(6, 4, "return light not detected"),
            Triple(6, 6, "return light detected"),
            Triple(24, 8, "mode compulsory firing"),
            Triple(24, 0x10, "mode compulsory suppression"),
            Triple(24, 0x18, "mode auto"),
            Triple(32, 0x20, "no flash function"),
            Triple(64, 0x40, "red eye supported")
        )

        /**
         * Only codes 2 and 3 have labels, so a value of "1" is shown unchanged as "1".
         */
        private val resolutionUnitValues = arrayOf(
            2.toShort() to "Inches",
            3.toShort() to "Centimeters",
        )

        /**
         * key here is the raw tag value, not the tag name. A value that does not parse as an Int
         * returns the exception message in place of a label, and a number with no entry returns
         * the original text. For example, "7" looked up in contrastValues stays "7".
         */
        private fun lookupValue(key: String, valuesList: Collection<Pair<Int, String>>): String {
            val idx = try {
                key.toInt()
            } catch (e: Exception) {
                return e.messageOrClassName
            }
            // The first pair with a matching code wins.
            return valuesList.firstOrNull { it.first == idx }?.second ?: key
        }

        /**
         * Each call builds a new Int-keyed list from the Short pairs and delegates to the
         * Collection overload.
         */
        private fun lookupValue(key: String, valuesList: Array<out Pair<Short, String>>): String {
            fun Pair<Short, String>.toIntPair() = Pair(first.toInt(), second)
            return lookupValue(key, valuesList.map(Pair<Short, String>::toIntPair))
        }

        /**
         * The infix and binds tighter than ==, so each entry tests (value and mask) == expected,
         * and every matching label is joined with ", ". For example, 25: 25 and 1 = 1 gives
         * "fired", 25 and 24 = 24 gives "mode auto", and the other tests fail, so the result is
         * "fired, mode auto".
         */
        private fun lookupMultiValue(key: String, valuesList: Array<Triple<Int, Int, String>>): String {
            return try {
                // A value that does not parse returns the exception message, never an empty
                // string.
                val idx = key.toInt()
                valuesList.filter {
                    idx and it.first == it.second
                }.joinToString {
                    it.third
                }
            } catch (e: Exception) {
                e.messageOrClassName
            }
        }

        /**
         * Tags with no entry here are returned unchanged. Only Flash can yield null, when no flag
         * matches, and the caller then leaves the row out.
         */
        fun formatValue(key: String, value: String): String? {
            return when(key) {
                "ExposureProgram" -> lookupValue(value, exposureProgramValues)
                "ExposureMode" -> lookupValue(value, exposureModeValues)
                "Compression" -> lookupValue(value, compressionValues.toList())
                "LightSource" -> lookupValue(value, lightSourceValues)
                "ResolutionUnit" -> lookupValue(value, resolutionUnitValues)
                "Contrast" -> lookupValue(value, contrastValues)
                "MeteringMode" -> lookupValue(value, meteringModeValues)
                "Flash" -> lookupMultiValue(value, flashValues).ifEmpty { null }
                "Orientation" -> lookupValue(value, orientationValues.toList())
                else -> value
            }
        }
    }

}
