/*
 * Fills a dialog's message with EXIF details. Each group title whose value can be formatted
 * becomes a "title: value" line with the value in bold. A null ExifData shows an error text
 * instead.
 */
package com.elnerel.Xplorf.ImgViewer

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.ralrevel.ExifData
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.BaseDialog
import com.elnerel.Xplorf.context.ContextPageExif

internal class InfoTextBuilder(
    private val dialog: BaseDialog,
    private val viewer: ImageViewer, context: Context, loader: ImageViewer.Loader,
) : (ExifData?) -> Unit {
    private fun appendMetadata(d: ExifData?) {
        val tb = SpannableStringBuilder()
        if (d == null) tb.append(viewer.getString(R.string.TXT_ERROR))
        else ContextPageExif.groupTitles.forEach { grp ->
            try {
                // A title with no tag value, or whose value formats to null, adds no line.
                d.tagValue(grp)?.also { tVal ->
                    ContextPageExif.formatValue(grp, tVal)?.also {
                        tb.append(grp).append(": ")
                        // The value's start offset is recorded so that only the value gets the
                        // bold span, not the title.
                        val ofs = tb.length
                        tb.append(it)
                        tb.setSpan(StyleSpan(Typeface.BOLD), ofs, tb.length, 0)
                        tb.append('\n')
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialog.setMessage(tb)
    }

    override fun invoke(p1: ExifData?) = appendMetadata(p1)
}
