/*
 * Parses SSA/ASS subtitle text into a timeline of cues. Header sections are read first, from the
 * initialization data or from the head of the stream given to decode, and they yield
 * PlayResX/PlayResY and a map of named styles. decode then turns each Dialogue line into a Cue,
 * using the column indices of the latest Format line. Each cue's start and end times are merged
 * into one sorted list of boundaries, with a parallel list of the cues visible from each boundary
 * to the next, and both go to SsaSubtitle. Styles and play resolution are instance state, so
 * header parsing must run before dialogue parsing.
 */
package com.selrevan.exoplayer.ssa

import android.graphics.PointF
import android.text.Layout
import com.selrevan.exoplayer.util.TextLineReader
import java.util.Locale
import java.util.regex.Pattern

@Suppress("unused")
class SsaDecoder(initializationData: List<ByteArray>?) : SubtitleDecoder {
    /**
     * Column layout taken from the initialization data; null when none was given, in which case
     * decode reads the header and a Format line from the stream itself.
     */
    private val format: Format?
    private var styles: Map<String, Style>? = null
    /**
     * Float.MIN_VALUE marks the script resolution as unset; createCue scales \pos coordinates only
     * when both PlayResX and PlayResY were read.
     */
    private var playResX = Float.MIN_VALUE
    private var playResY = Float.MIN_VALUE

    init {
        // Element 0 is parsed as the Format line and element 1 as the header text; Kotlin's
        // String(ByteArray) decodes as UTF-8.
        if (initializationData != null && initializationData.isNotEmpty()) {
            format = Format.parseFormat(String(initializationData[0]))
            parseSections(TextLineReader(initializationData[1]))
        } else {
            format = null
        }
    }

    override fun decode(bytes: ByteArray, offset: Int, length: Int, charset: String): Subtitle? {
        val reader = TextLineReader(bytes, length)
        // Without a stored layout the header precedes the events, so parseSections consumes lines
        // through the [Events] header and leaves the reader at the event lines.
        if (format == null) {
            parseSections(reader)
        }

        // times holds boundary times in microseconds in ascending order, and cues[i] holds the
        // texts shown from times[i] until times[i+1].
        val times = ArrayList<Long>()
        val cues = ArrayList<MutableList<CharSequence>>()

        var format = this.format
        var line: String?
        while (true) {
            line = reader.readLine() ?: break
            // A Format line replaces the layout for the Dialogue lines after it; Dialogue lines
            // are skipped while no layout exists.
            if (line!!.startsWith("Format:")) {
                format = Format.parseFormat(line)
            } else if (line.startsWith("Dialogue:") && format != null) {
                parseDialogue(line, format, cues, times)
            }
        }

        return SsaSubtitle(cues, times)
    }

    private class SsaSubtitle(cues: List<List<CharSequence>>, times: List<Long>) :
        TimedSubtitle(times) {
        private val cueLists: List<List<CharSequence>>

        init {
            cueLists = cues
        }

        /**
         * Index -1 yields an empty list instead of indexing cueLists.
         */
        override fun getCueText(i: Int): List<CharSequence> {
            return if (i == -1) emptyList() else cueLists[i]
        }
    }

    /**
     * Matches section headers case-insensitively and returns on [Events], so the reader sits just
     * after that header; [V4 Styles] sections are not read, so only [V4+ Styles] fills styles.
     */
    private fun parseSections(reader: TextLineReader) {
        while (true) {
            val line = reader.readLine() ?: break
            when (line.lowercase(Locale.ROOT)) {
                "[script info]" -> parseScriptInfo(reader)
                "[events]" -> return
                "[v4 styles]" -> {}
                "[v4+ styles]" -> styles = readStyleMap(reader)
            }
        }
    }

    /**
     * Reads the key: value lines of [Script Info], skipping ';' comment lines and any line that
     * does not split into exactly two parts on ':'; a value that is not a float leaves the field
     * unchanged.
     */
    private fun parseScriptInfo(reader: TextLineReader) {
        while (true) {
            val line = reader.readLine() ?: break
            val trimmedLine = line.trim()
            // When the next line begins with '[', the loop ends so that header is left for
            // parseSections.
            if (reader.bytesLeft() != 0 && reader.peekChar() == '['.code) {
                break
            } else if (trimmedLine.startsWith(";")) {
                continue
            }

            val parts = trimmedLine.split(':')

            if (parts.size != 2) {
                continue
            }

            when (parts[0].trim().lowercase(Locale.ROOT)) {
                "playresx" -> {
                    try {
                        playResX = parts[1].trim().toFloat()
                    } catch (_: NumberFormatException) { /* Do nothing. */
                    }
                }
                "playresy" -> {
                    try {
                        playResY = parts[1].trim().toFloat()
                    } catch (_: NumberFormatException) { /* Do nothing. */
                    }
                }
            }
        }
    }

    /**
     * Column positions from a Format line; style and text are -1 when those columns are absent,
     * and fieldCount limits the Dialogue split.
     */
    private class Format private constructor(
        val start: Int,
        val end: Int,
        val style: Int,
        val text: Int,
        val fieldCount: Int
    ) {
        companion object {
            fun parseFormat(formatLine: String): Format? {
                check(formatLine.startsWith("Format:"))

                // substring(7) drops "Format:". For "Format: Layer, Start, End, Style, Text" this
                // gives start 1, end 2, style 3, text 4 and fieldCount 5.
                val fields = formatLine.substring(7).split(',')
                var start = -1
                var end = -1
                var style = -1
                var text = -1

                fields.forEachIndexed { index, s ->
                    when (s.trim().lowercase(Locale.ROOT)) {
                        "start" -> start = index
                        "end" -> end = index
                        "style" -> style = index
                        "text" -> text = index
                    }
                }

                // Start and End are required, because without them no dialogue could be timed.
                return if (start != -1 && end != -1) {
                    Format(start, end, style, text, fields.size)
                } else
                    null
            }
        }
    }

    class Style private constructor(val name: String, val alignment: Alignment) {
        override fun toString(): String {
            return "$name: $alignment"
        }

        /**
         * Values follow the numeric keypad: 1 to 3 are the bottom row, 4 to 6 the middle, 7 to 9
         * the top, each left to right.
         */
        enum class Alignment(val value: Int) {
            UNKNOWN(-1),
            BOTTOM_LEFT(1),
            BOTTOM_CENTER(2),
            BOTTOM_RIGHT(3),
            MIDDLE_LEFT(4),
            MIDDLE_CENTER(5),
            MIDDLE_RIGHT(6),
            TOP_LEFT(7),
            TOP_CENTER(8),
            TOP_RIGHT(9);

            companion object {
                /**
                 * Linear search; any value outside 1 to 9 maps to UNKNOWN.
                 */
                fun fromValue(value: Int): Alignment {
                    for (alignment in values()) {
                        if (alignment.value == value)
                            return alignment
                    }
                    return UNKNOWN
                }
            }
        }

        /**
         * Only the Name column is required; alignmentIndex stays -1 when the style Format line has
         * no Alignment column.
         */
        class StyleFormat private constructor(
            val nameIndex: Int,
            val alignmentIndex: Int,
            val fieldCount: Int
        ) {
            companion object {
                fun parseStyleFormat(styleFormatLine: String): StyleFormat? {
                    val parts = styleFormatLine.substring(7).split(',')
                    var nameIndex = -1
                    var alignmentIndex = -1

                    for (i in parts.indices) {
                        when (parts[i].trim().lowercase(Locale.ROOT)) {
                            "name" -> nameIndex = i
                            "alignment" -> alignmentIndex = i
                        }
                    }

                    return if (nameIndex != -1) {
                        StyleFormat(nameIndex, alignmentIndex, parts.size)
                    } else
                        null
                }
            }
        }

        /**
         * Alignment comes from an \an tag and position from a \pos or \move tag inside the {...}
         * blocks of a dialogue text.
         */
        class OverrideTags private constructor(val alignment: Alignment, val position: PointF?) {

            companion object {
                fun stripTags(dialogueLine: String): String {
                    return bracesPattern.matcher(dialogueLine).replaceAll("")
                }

                /**
                 * Scans every {...} block in order, so a later block's \an or position replaces an
                 * earlier one, and a tag that fails to parse is ignored. Example:
                 * "{\an8}{\pos(10,20)}Hi" gives TOP_CENTER and (10, 20).
                 */
                fun parse(text: String): OverrideTags {
                    var alignment = Alignment.UNKNOWN
                    var position: PointF? = null
                    val m = bracesPattern.matcher(text)

                    while (m.find()) {
                        val tags = m.group(1) ?: break

                        try {
                            val tagPosition = parsePosition(tags)
                            if (tagPosition != null)
                                position = tagPosition
                        } catch (_: RuntimeException) { /* Do nothing. */
                        }

                        try {
                            val tagAlignment = parseAlignmentTag(tags)
                            if (tagAlignment != Alignment.UNKNOWN)
                                alignment = tagAlignment
                        } catch (_: RuntimeException) { /* Do nothing. */
                        }
                    }

                    return OverrideTags(alignment, position)
                }

                private fun parseAlignmentTag(text: String): Alignment {
                    val matcher = alignmentPattern.matcher(text)
                    return if (matcher.find()) toAlignment(matcher.group(1) ?: "") else Alignment.UNKNOWN
                }

                /**
                 * \pos takes precedence over \move in the same block. For \move the groups capture
                 * the third and fourth numbers, the destination point. Numbers must be unsigned
                 * decimals with optional spaces, so \pos(-5,10) does not match and yields null.
                 */
                private fun parsePosition(text: String): PointF? {
                    var position: PointF? = null
                    val positionMatcher = positionPattern.matcher(text)
                    val moveMatcher = movePattern.matcher(text)
                    if (positionMatcher.find()) {
                        val x = positionMatcher.group(1)?.trim()?.toFloat() ?: 0f
                        val y = positionMatcher.group(2)?.trim()?.toFloat() ?: 0f
                        position = PointF(x, y)
                    } else if (moveMatcher.find()) {
                        val x = moveMatcher.group(1)?.trim()?.toFloat() ?: 0f
                        val y = moveMatcher.group(2)?.trim()?.toFloat() ?: 0f
                        position = PointF(x, y)
                    }
                    return position
                }

                /**
                 * Captures the text between braces; a block ends at the first '}'.
                 */
                private val bracesPattern = Pattern.compile("\\{([^}]*)\\}")
                private val positionPattern =
                    Pattern.compile(String.format(Locale.ROOT, "\\\\pos\\((%1\$s),(%1\$s)\\)", "\\s*\\d+(?:\\.\\d+)?\\s*"))
                private val alignmentPattern = Pattern.compile("\\\\an(\\d+)")
                private val movePattern = Pattern.compile(String.format(Locale.ROOT,
                    "\\\\move\\(%1\$s,%1\$s,(%1\$s),(%1\$s)(?:,%1\$s,%1\$s)?\\)", "\\s*\\d+(?:\\.\\d+)?\\s*"))
            }
        }

        companion object {
            /**
             * Trims and parses an integer, and non-numeric text maps to UNKNOWN.
             */
            private fun toAlignment(about: String): Alignment {
                return try {
                    Alignment.fromValue(about.trim().toInt())
                } catch (_: NumberFormatException) {
                    Alignment.UNKNOWN
                }
            }

            /**
             * substring(6) drops "Style:". The split has no limit, so the column count must equal
             * fieldCount exactly. An alignmentIndex of -1 throws on indexing and is caught, so the
             * line yields null.
             */
            fun parseStyleLine(styleLine: String, format: StyleFormat): Style? {
                check(styleLine.startsWith("Style:"))
                val parts = styleLine.substring(6).split(',')
                if (parts.size == format.fieldCount) {
                    try {
                        val name = parts[format.nameIndex].trim()
                        val alignment = toAlignment(parts[format.alignmentIndex])
                        return Style(name, alignment)
                    } catch (_: RuntimeException) {
                    }
                }
                return null
            }
        }
    }

    /**
     * Splits with a limit of fieldCount so commas stay inside the final column. With the layout
     * above, "Dialogue: 0,0:00:01.00,0:00:02.00,Default,Hi, there" keeps "Hi, there" as the text.
     * Lines with fewer columns are ignored.
     */
    private fun parseDialogue(
        line: String,
        format: Format,
        cues: MutableList<MutableList<CharSequence>>,
        times: MutableList<Long>
    ) {
        check(line.startsWith("Dialogue:"))
        val fields = line.substring("Dialogue:".length)
            .split(',', limit = format.fieldCount)
        if (fields.size != format.fieldCount)
            return

        // -9223372036854775807L marks a timestamp that could not be parsed
        val startTime = parseTimestamp(fields[format.start])
        if (startTime == -9223372036854775807L)
            return

        val endTime = parseTimestamp(fields[format.end])
        if (endTime == -9223372036854775807L)
            return

        // Style names are trimmed before lookup; an unknown name or an absent style map gives
        // null, so alignment then depends only on override tags.
        val style = if (format.style == -1)
            null
        else
            styles?.get(fields[format.style].trim())

        val input = fields[format.text]
        val overrideTags =
            Style.OverrideTags.parse(input)
        var strippedDialogue = Style.OverrideTags.stripTags(input)
        // Replaces the literal two-character sequences \N and \n with newlines, after the brace
        // blocks are removed.
        strippedDialogue = strippedDialogue.replace("\\\\N".toRegex(), "\n")
        strippedDialogue = strippedDialogue.replace("\\\\n".toRegex(), "\n")
        val cue = createCue(strippedDialogue, style, overrideTags, playResX, playResY)
        // The start boundary must be inserted before the end one. Inserting the end copies slot
        // end-1 before the cue is added, so the new end slot does not contain the cue, and the
        // loop adds it only to the slots from start to end-1.
        val startIndex = findInsertIndex(startTime, times, cues)
        val endIndex = findInsertIndex(endTime, times, cues)
        for (cueIndex in startIndex until endIndex) {
            cues[cueIndex].add(cue)
        }
    }

    companion object {
        /**
         * Optional hours, then minutes and seconds, with a fraction after ':' or '.'.
         */
        private val timePattern = Pattern.compile("(?:(\\d+):)?(\\d+):(\\d+)[:.](\\d+)")
        /**
         * Scans times from the end and returns the index of an equal time. Otherwise it inserts
         * the time after the last smaller one, and the new slot copies its predecessor's list so
         * cues already spanning that point stay visible. Trace: A at 1s to 3s gives times [1,3]
         * and cues [[A],[]]. B at 2s to 4s then gives times [1,2,3,4] and cues [[A],[A,B],[B],[]].
         */
        private fun findInsertIndex(
            time: Long,
            times: MutableList<Long>,
            cues: MutableList<MutableList<CharSequence>>
        ): Int {
            var i = times.size
            while (--i >= 0) {
                if (times[i] == time)
                    return i
                if (times[i] < time) {
                    ++i
                    break
                }
            }
            if (i < 0)
                i = 0

            times.add(i, time)
            if (i == 0) {
                cues.add(0, ArrayList())
            } else {
                cues.add(i, ArrayList(cues[i - 1]))
            }

            return i
        }

        /**
         * Anchor 0 puts the cue near the top or left, 1 in the middle and 2 near the bottom or
         * right; any other anchor gives Float.MIN_VALUE.
         */
        private fun defaultFraction(anchor: Int): Float {
            return when (anchor) {
                1 -> 0.5f
                2 -> 0.95f
                0 -> 0.05f
                else -> Float.MIN_VALUE
            }
        }

        private fun createCue(
            text: String,
            style: Style?,
            overrides: Style.OverrideTags,
            playResX: Float,
            playResY: Float
        ): Cue {
            var alignment = Style.Alignment.UNKNOWN
            if (overrides.alignment != Style.Alignment.UNKNOWN)
                alignment = overrides.alignment
            else if (style != null)
                alignment = style.alignment

            val verticalAnchor = toVerticalAnchor(alignment)
            val horizontalAnchor = toHorizontalAnchor(alignment)

            val line: Float
            val position: Float
            if (overrides.position != null && playResX != Float.MIN_VALUE && playResY != Float.MIN_VALUE) {
                position = overrides.position.x / playResX
                line = overrides.position.y / playResY
            } else {
                position = defaultFraction(horizontalAnchor)
                line = defaultFraction(verticalAnchor)
            }

            return Cue(
                text, toTextAlignment(alignment),
                line, 0, verticalAnchor,
                position, horizontalAnchor, Float.MIN_VALUE
            )
        }

        /**
         * UNKNOWN maps to Int.MIN_VALUE, which defaultFraction turns into Float.MIN_VALUE.
         */
        private fun toVerticalAnchor(alignment: Style.Alignment): Int {
            return when (alignment) {
                Style.Alignment.TOP_CENTER, Style.Alignment.TOP_LEFT, Style.Alignment.TOP_RIGHT -> 0
                Style.Alignment.MIDDLE_CENTER, Style.Alignment.MIDDLE_LEFT, Style.Alignment.MIDDLE_RIGHT -> 1
                Style.Alignment.UNKNOWN -> Int.MIN_VALUE
                Style.Alignment.BOTTOM_CENTER, Style.Alignment.BOTTOM_LEFT, Style.Alignment.BOTTOM_RIGHT -> 2
            }
        }

        private fun toHorizontalAnchor(alignment: Style.Alignment): Int {
            return when (alignment) {
                Style.Alignment.BOTTOM_LEFT, Style.Alignment.MIDDLE_LEFT, Style.Alignment.TOP_LEFT -> 0
                Style.Alignment.BOTTOM_CENTER, Style.Alignment.MIDDLE_CENTER, Style.Alignment.TOP_CENTER -> 1
                Style.Alignment.UNKNOWN -> Int.MIN_VALUE
                Style.Alignment.BOTTOM_RIGHT, Style.Alignment.MIDDLE_RIGHT, Style.Alignment.TOP_RIGHT -> 2
            }
        }

        /**
         * The text alignment depends on the row (bottom, middle or top), not the column; UNKNOWN
         * gives null.
         */
        private fun toTextAlignment(alignment: Style.Alignment): Layout.Alignment? {
            return when (alignment) {
                Style.Alignment.BOTTOM_CENTER, Style.Alignment.BOTTOM_LEFT, Style.Alignment.BOTTOM_RIGHT -> Layout.Alignment.ALIGN_NORMAL
                Style.Alignment.MIDDLE_CENTER, Style.Alignment.MIDDLE_LEFT, Style.Alignment.MIDDLE_RIGHT -> Layout.Alignment.ALIGN_CENTER
                Style.Alignment.TOP_CENTER, Style.Alignment.TOP_LEFT, Style.Alignment.TOP_RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                Style.Alignment.UNKNOWN -> null
            }
        }


        /**
         * A Format line sets the column layout, and Style lines read before it are skipped. A
         * later style with the same name replaces the earlier one, and lines that fail to parse
         * are dropped. The loop ends when the next line starts with '['.
         */
        private fun readStyleMap(reader: TextLineReader): Map<String, Style> {
            var styleFormat: Style.StyleFormat? = null

            val styles: MutableMap<String, Style> = HashMap()
            while (true) {
                val line = reader.readLine() ?: break
                if (reader.bytesLeft() != 0 && reader.peekChar() == '['.code)
                    break

                if (line.startsWith("Format:")) {
                    styleFormat = Style.StyleFormat.parseStyleFormat(line)
                } else if (line.startsWith("Style:") && styleFormat != null) {
                    val style = Style.parseStyleLine(line, styleFormat)
                    if (style != null) {
                        styles[style.name] = style
                    }
                }
            }
            return styles
        }

        /**
         * Returns microseconds and treats the fraction as centiseconds (times 10,000). Example:
         * "0:01:02.50" gives 60,000,000 + 2,000,000 + 500,000 = 62,500,000.
         */
        private fun parseTimestamp(s: String): Long {
            val m = timePattern.matcher(s.trim())
            if (!m.matches())
                return -9223372036854775807L
            val hours = m.group(1).toLong()
            val minutes = m.group(2).toLong()
            val seconds = m.group(3).toLong()
            val millis = m.group(4).toLong()
            return hours * 60 * 60 * 1000 * 1000 +
                    minutes * 60 * 1000 * 1000 +
                    seconds * 1000 * 1000 +
                    millis * 10 * 1000
        }
    }
}
